/*
 * Base activity that starts one of two main layouts by mode number and can remember the choice as
 * an int preference under cfg_mode.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

abstract class LoaderBaseActivity extends Activity
{
	/*******************
     * Local methods:
	 ******************/
	
    // Saves the preferred mode.
	protected static final void saveMode(final Context context, final int modeId)
	{
		Preferences.setInt(context, "cfg_mode", modeId);
	}
	
	protected final boolean launchMode(
		final int modeId,
		final boolean save)
	{
		try
		{
    		final Intent nextAct;
    		Class<?> nextClazz = null;
    		
    		// 1 = tabs layout, 2 = flat layout.
    		if (modeId != 1 && modeId != 2) return false;
    		
    		// Values other than 1 and 2 were rejected above, so one case always sets nextClazz.
    		switch (modeId)
    		{
    			case 1:
    				nextClazz = A_AmbientAbTabsMain.class;
    				break;
    			case 2:
    				nextClazz = A_AmbientAbFlatMain.class;
    				break;
    		}
    		
    		// Start next Activity
    		nextAct = new Intent(this, nextClazz);
    		startActivity(nextAct);
    		
    		// Save preference
    		if (save)
    		{
        		// The mode is saved only after startActivity returns, so a launch that throws
        		// leaves the stored mode unchanged.
        		saveMode(this, modeId);
    		}
    		return true;
		}
		
		catch (final Throwable th)
		{
			// Any failure, including a failed startActivity, turns into false.
			return false;
		}
	}
	
	/*******************
	 * Base methods:
	 ******************/
	
	@Override
	protected void onCreate(final Bundle state)
	{
		super.onCreate(state);
	}
}

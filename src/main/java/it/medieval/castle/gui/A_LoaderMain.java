package it.medieval.castle.gui;

import android.content.Intent;
import android.os.Bundle;

public final class A_LoaderMain extends LoaderBaseActivity {
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get user preferred mode of operation, if any
		final int mode = Preferences.getInt(this, "cfg_mode");
		
		// Try to launch with selected mode
		if (!launchMode(mode, false)) {
			// Otherwise show the available modes to the user
			startActivity(new Intent(this, A_LoaderUser.class));			
		}		

		// Finish the loader activity
		finish();
	}
}

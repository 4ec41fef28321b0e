package it.medieval.castle.gui;

import android.content.DialogInterface;

/**
 * Tabs dialog click listener class.
 */

final class AmbientTabsClickListener 
	implements DialogInterface.OnClickListener 
{
/*- Public members. --------------------------------------------------------*/
	
	final A_AmbientAbTabsMain main;
	
/*- Public constructors. ---------------------------------------------------*/
		
	AmbientTabsClickListener(final A_AmbientAbTabsMain main) 
	{
		this.main = main;
	}

/*- Public methods. --------------------------------------------------------*/
		
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, int which) 
	{
		try {
			// Any failure, including no ambient for the key, is swallowed. The clicked button is
			// ignored.
			A_Ambient.findByKey(this.main.getAmbient()).finishWithCleanup();
		}
		catch(final Throwable th) {
			// Do nothing.
		}
	}
}

/*
 * Dialog click handler that, for any button, looks up the ambient whose key the owning select
 * screen reports and calls finishAndDetach on it.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

/**
 * Select dialog click listener class.
 */

final class AmbientSelectClickListener 
	implements DialogInterface.OnClickListener 
{
/*- Members. ---------------------------------------------------------------*/
	
	final A_AmbientSelect owner;
	
/*- Public constructors. ---------------------------------------------------*/
	
	AmbientSelectClickListener(final A_AmbientSelect owner) 
	{
		// The owner is kept so that getAmbient is read at click time, not at construction.
		this.owner = owner;
	}
	
/*- Public methods. --------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(final DialogInterface dialog, final int which) 
	{
		A_Ambient.findByKey(this.owner.getAmbient()).finishAndDetach();
	}
}

package it.medieval.castle.gui;

import it.medieval.BaseLicenseCallback;

/**
 * License check callback.
 */

final class LicenseCheckCallback
	extends BaseLicenseCallback
{
/*- Members. ---------------------------------------------------------------*/
	
	final A_License activity;
	
/*- Public constructors. ---------------------------------------------------*/
	
	LicenseCheckCallback(final A_License activity)
	{
		this.activity = activity;
	}

/*- Public methods. --------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see it.medieval.BaseLicenseCallback#onLicensed()
	 */
	
	@Override
	public final void onLicensed() 
	{
		// Do nothing.
	}

	/* (non-Javadoc)
	 * @see it.medieval.BaseLicenseCallback#onNotLicensed()
	 */
	
	@Override
	public final void onNotLicensed() 
	{
		// An unlicensed result finishes the activity. A licensed result does nothing.
		this.activity.onFinish();
	}
}

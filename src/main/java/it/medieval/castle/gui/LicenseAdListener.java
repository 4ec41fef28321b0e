/*
 * Listener given to the license screen's ad view; when callback a fires, it shows the view unless
 * the activity is finishing.
 */
package it.medieval.castle.gui;

import android.view.View;

import com.google.android.gms.ads.a_2;

/**
 * Ad listener class.
 */

final class LicenseAdListener 
	extends a_2 
{
/*- Public members. --------------------------------------------------------*/
	
	final A_License activity;
	
/*- Public constructors. ---------------------------------------------------*/
	
	LicenseAdListener(final A_License license) 
	{
		this.activity = license;
	}

/*- Public methods. --------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see com.google.android.gms.ads.a_2#a()
	 */
	
	@Override
	public final void a() 
	{
		// adView can still be null here if the earlier lookup failed.
		if(this.activity.adView != null && this.activity.isFinishing() == false)
			this.activity.adView.setVisibility(View.VISIBLE);
		
		// The superclass handler still runs after the visibility change.
		super.a();
	}
}

/*
 * Looks up the license screen's ad view by the activity's pendingCode id and stores it on the
 * activity. If the activity is still alive, it attaches a LicenseAdListener and passes a freshly
 * built c_2 result to the view.
 */
package it.medieval.castle.gui;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.c_2;

/**
 * Ad runnable class.
 */

final class LicenseAdRunnable 
	implements Runnable 
{
/*- Members. ---------------------------------------------------------------*/
	
	final A_License activity;
	
/*- Public constructors. ---------------------------------------------------*/
	
	LicenseAdRunnable(final A_License license) 
	{
		this.activity = license;
	}

/*- Public methods. --------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{					
		// Any failure is swallowed, including a found view that is not an AdView.
		try {
			// Initialize ad.
			
			this.activity.adView = (AdView)this.activity.findViewById(this.activity.pendingCode);
			if(this.activity.adView != null && this.activity.isFinishing() == false) 
			{
				this.activity.adView.a(new LicenseAdListener(this.activity));
				this.activity.adView.a(new c_2().a());
			}
		}
		catch(final Throwable th) {
			// Do nothing.
		}	
	}
}

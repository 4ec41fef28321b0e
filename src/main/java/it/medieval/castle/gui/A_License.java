/*
 * Binds to an external licence service by explicit component name, and pauses, resumes and
 * destroys an AdView along with the activity. bindLicense first stores the request code in the
 * package-visible pendingCode field. A successful bind sets bound, and only then does onDestroy
 * unbind. Any failure, including a refused bind, posts a LicenseAdRunnable to the UI thread.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdView;

public class A_License extends Activity {

	private boolean bound;
	private LicenseServiceConnection connection;
	int pendingCode;
	
	AdView adView;

	private final void notifyBindFailed() {
		runOnUiThread(new LicenseAdRunnable(this));
	}

	protected final synchronized void bindLicense(final int code) {
		pendingCode = code;
		
		try {
			final Intent serviceIntent = new Intent();
			final ComponentName component =
					new ComponentName("it.medieval.license", "it.medieval.license.ALicense");
			serviceIntent.setComponent(component);
			
			if (bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
				bound = true;
			} else {
				// A refused bind is thrown into the catch block, so it takes the same failure path
				// as an exception from bindService.
				throw new Exception("Bad man! (bind)");
			}

		} catch (final Throwable t) {
			notifyBindFailed();
		}
	}

	/**
	 * Ends the activity when the licence service refuses.
	 */
	final void onFinish() {
		finish();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connection = new LicenseServiceConnection(this);		
	}
	
	@Override
	protected void onDestroy() {
	    if (bound) {
	        unbindService(connection);
	    }
	    if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}	
}

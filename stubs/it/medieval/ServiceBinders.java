package it.medieval;

import android.os.IBinder;

/**
 * Stand-in for the client of the separate licence app (not rebuilt here). It always refuses: every
 * callback that is set is answered with onNotLicensed.
 */
public final class ServiceBinders {

	private ServiceBinders() {
	}

	public static ServiceBinders fromBinder(final IBinder binder) {
		return new ServiceBinders();
	}

	public void setCallback(final BaseLicenseCallback callback) {
		callback.onNotLicensed();
	}
}

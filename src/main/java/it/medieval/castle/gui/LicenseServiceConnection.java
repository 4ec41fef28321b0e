/*
 * On binding, registers a LicenseCheckCallback with the license service so that a not-licensed
 * answer ends the activity; disconnection is ignored.
 */
package it.medieval.castle.gui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import it.medieval.ServiceBinders;

/**
 * Service connection class.
 */

final class LicenseServiceConnection 
	implements ServiceConnection 
{
/*- Public members. --------------------------------------------------------*/
	
	final A_License activity;
	
/*- Public constructors. ---------------------------------------------------*/
	
	LicenseServiceConnection(final A_License activity) 
	{
		this.activity = activity;
	}
	
/*- Public methods. --------------------------------------------------------*/
	
	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) 
	{
		try {
			ServiceBinders.fromBinder(service).setCallback(new LicenseCheckCallback(this.activity));
		}
		catch(final Throwable th) {
			// A failure to obtain the service interface or to register the callback also ends the
			// activity, the same outcome as a not-licensed answer.
			this.activity.onFinish();
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		// Do nothing.
	}
}

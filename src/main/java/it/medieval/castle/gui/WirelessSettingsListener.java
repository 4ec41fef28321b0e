/*
 * Dialog click handler that opens the system wireless settings screen from the given activity,
 * whichever button was pressed.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class WirelessSettingsListener implements DialogInterface.OnClickListener
{
	private final Activity activity;
	
	WirelessSettingsListener(final Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(
		final DialogInterface dialog,
		final int which)
	{
		activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}
}

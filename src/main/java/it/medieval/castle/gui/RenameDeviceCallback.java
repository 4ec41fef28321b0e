/*
 * Receives the result of the rename dialog. When the text changed, it is trimmed and set as the
 * device name, and blank input passes null. A successful rename refreshes the device's entry in
 * DeviceCache using the fragment's shared localDevice. Any exception shows a toast labelled with
 * the name the dialog started with.
 */
package it.medieval.castle.gui;

import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.dialog.InputResultListener;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

final class RenameDeviceCallback implements InputResultListener
{
    final DeviceListFragment fragment;
    
    private final RemoteDevice device;
    private final String deviceName;
    
    RenameDeviceCallback(final DeviceListFragment frag, final RemoteDevice device, final String name)
    {
        this.fragment = frag;
        this.device = device;
        this.deviceName = name;
    }
    
    @Override
    public final void onInputResult(final String content, final boolean unchanged, final int input)
    {
        // Unchanged input does nothing, so reopening and confirming the same text causes no device
        // or cache call.
        if (!unchanged)
        {
            try
            {
                final String temp = content.trim();

                // A false return from setName leaves the cache as it is and shows no toast.
                if (device.setName(temp.isEmpty() ? null : temp))
                    DeviceCache.getInstance().updateDevice(this.fragment.localDevice, device, null, null);
            }
            catch (final Throwable ex)
            {
                Toasts.showToast(this.fragment.getPage().getAmbientView(), deviceName, ThrowableMessages.describe(ex), 2130837697);
            }
        }
    }
}

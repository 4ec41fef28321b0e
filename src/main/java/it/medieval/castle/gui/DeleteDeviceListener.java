/*
 * Handles the click that confirms deleting a device. It builds the device's three derived UUIDs
 * and passes them to the fragment's worker as a connection-delete operation. It ignores which
 * button was pressed, because the fragment attaches it only to the confirm dialog's neutral
 * button.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.ArrayList;
import java.util.UUID;

final class DeleteDeviceListener implements android.content.DialogInterface.OnClickListener
{
    final DeviceListFragment fragment;
    
    private final RemoteDevice device;
    
    DeleteDeviceListener(final DeviceListFragment frag, final RemoteDevice dev)
    {
        this.fragment = frag;
        this.device = dev;    
    }
    
    @Override
    public final void onClick(final DialogInterface inter, final int which)
    {
        final ArrayList<UUID> uuids = DeviceListFragment.getDeviceUuids(device);
        
        // getDeviceUuids always returns a new list, so the null check never fails here. If any one
        // UUID lookup gave null, the whole delete is skipped rather than sending a partial list.
        if ((uuids != null) && !uuids.contains(null))
        {
            final TypedPreferences prefs = new TypedPreferences();

            prefs.put("uuid_list", uuids);
                        
            this.fragment.executeWorker(OperationType.OP_DATA_CONN_DELETE, prefs);
        }
    }
}

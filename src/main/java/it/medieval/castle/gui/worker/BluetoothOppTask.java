/*
 * Object Push variant of the Bluetooth connect task: once the client is ready it checks that it is
 * a GenericConnection and stores it in the task parameters under "bt_client". When the result is a
 * retained success, it starts a Bluetooth send operation with those same parameters and records
 * the device in the device cache.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.obex.bluetooth.GenericConnection;
import it.medieval.castle.obex.bluetooth.ObexConnection;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

final class BluetoothOppTask extends BluetoothConnectTask {
    BluetoothOppTask(Page[] target, BatchCallback callback, OperationType type, TypedPreferences extras, boolean retain) {
        super(target, callback, type, extras, retain);
    }

    @Override
    protected final Throwable onClientReady(ObexConnection _client) {
        GenericConnection client;
        try {
            // The other two profiles produce other client classes, which fail the task here.
            if (_client instanceof GenericConnection) {
                client = (GenericConnection) _client;
            }
            else {
                throw new Exception("Client is not of OPP type.");
            }

            if (params != null) {
                params.put("bt_client", client);
            }
        }
        catch (Throwable t) {
            return t;
        }
        return null;
    }

    @Override
    protected final void onFinished(Throwable error) {
        // super.onFinished runs first, so isPrepared has already run before isSuccessRetain is
        // checked; the send operation receives params, which carries the client stored above.
        super.onFinished(error);
        if (isSuccessRetain(error)) {
            startOperation(OperationType.OP_SEND_BLUETOOTH, params);
            DeviceCache.getInstance().addDevice(1, remoteDevice);
        }
    }

    @Override
    protected final void isPrepared() {
        setRetainFragment(true);
    }
}

/*
 * Connects to a remote Bluetooth device in the background over one of three accepted profile
 * codes, advancing a shared step counter and publishing progress after each stage. The stages are
 * reading the device class and name, opening a socket for the profile's service UUID, and
 * connecting an OBEX client of the matching class over that socket. Subclasses get the ready
 * client through onClientReady and react to success through isPrepared. The socket and client are
 * kept in atomic references until the task finishes. On failure or error both are released, and
 * the last step counter value selects the error message.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.bluetooth.BluetoothAdapterApi;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.bluetooth.BluetoothSocket;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.obex.bluetooth.FileOperations;
import it.medieval.castle.obex.bluetooth.FtpBrowser;
import it.medieval.castle.obex.bluetooth.GenericConnection;
import it.medieval.castle.obex.bluetooth.ObexConnection;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Connect to a remote Bluetooth device with given profile.
 * 
 * Input value(s): device, profile
 */
abstract class BluetoothConnectTask extends WorkerTask2 {
    /**
     * Progress map republished after each stage; it holds the device details when they could be
     * read, and the current stage under "state".
     */
    private final TypedPreferences resultMap;
    /**
     * Index of the last stage announced, starting at -1 so the first incrementAndGet yields 0;
     * onFinished uses it to pick the error message, so a failure before any stage (bad parameters)
     * shows none.
     */
    private final AtomicInteger stepIndex;
    /**
     * Hold the connected client and socket between runInBackground and the finish/error callbacks;
     * disableRetain empties them with getAndSet(null), so each is released at most once even if
     * both callbacks run.
     */
    private final AtomicReference<Object> clientRef, socketRef;
    protected final RemoteDevice remoteDevice;
    protected final int profileCode;

    BluetoothConnectTask(Page[] target, BatchCallback callback, OperationType type, TypedPreferences extras, boolean retain) {
        super(target, callback, type, extras, retain);
        this.resultMap = new TypedPreferences();
        this.stepIndex = new AtomicInteger(-1);
        this.clientRef = new AtomicReference<Object>();
        this.socketRef = new AtomicReference<Object>();

        // Parameters come from the extras under "r_dev" and "bt_profile"; with no params the
        // device is null and runInBackground rejects the task.
        this.remoteDevice = (params == null) ? null : (RemoteDevice) params.get("r_dev");
        this.profileCode = (params != null) ? params.getInt("bt_profile") : 0;
    }

    /**
     * Disconnects the client before closing the socket beneath it; each step swallows any
     * Throwable, so a failing disconnect still lets the socket close.
     */
    private final void disableRetain() {
        try {
            ObexConnection client = (ObexConnection) clientRef.getAndSet(null);
            if ((client != null) && (client.isConnected())) {
                client.disconnect();
            }
        }
        catch (Throwable t) {
        }

        try {
            BluetoothSocket socket = (BluetoothSocket) socketRef.getAndSet(null);
            if ((socket != null) && (socket.isOpen())) {
                socket.close();
            }
        }
        catch (Throwable t) {
        }
    }

    @Override
    public final BaseFragment createFragment(Page page) {
        if (containsTarget(page)) {
            return DeviceUpdateFragment.newInstance(taskId, page, getPendingProgress(page));
        }
        return null;
    }

    @Override
    protected final Throwable runInBackground(Void... async) {
        Throwable error = super.runInBackground(async);
        if (remoteDevice == null) {
            return new Exception("Invalid Bluetooth remote device given (parameter).");
        }
        // Only these three codes have a client class in the switch below; any other value, e.g.
        // 0x1234, ends the task with "Invalid profile number given (0x1234)".
        if ((profileCode != 4358) && (profileCode != 4357) && (profileCode != 4399)) {
            return new Exception("Invalid profile number given (0x" + Integer.toHexString(profileCode) + ")");
        }

        // If either read throws, the map is cleared so no half-filled details (and no
        // device_update flag) are published; the task itself continues.
        try {
            resultMap.put("device_cod", remoteDevice.readDeviceClass(true).getRaw());
            resultMap.put("device_name", remoteDevice.readName(true));

            resultMap.put("device_update", true);
        }
        catch (Throwable t) {
            resultMap.clear();
        }

        resultMap.put("state", stepIndex.incrementAndGet());
        publishPartial(resultMap, true);

        // Each stage checks isReusable(); when it reports true the task ends here with no error,
        // and anything opened so far stays in the references.
        if (isReusable()) {
            return null;
        }

        try {
            BluetoothAdapterApi driver = BluetoothManager.getDriver();
            // 16-bit profile UUID placed on the Bluetooth base UUID
            long mostSigBits = ((short) (profileCode & 0xffff) & 0xffffL) << 32 | 0x1000L;
            BluetoothSocket socket = driver.openSocket(remoteDevice, new UUID(mostSigBits, -9223371485494954757L));
            socket.connect();

            // Stored only after connect succeeds, so a failed connect leaves nothing for
            // disableRetain to close.
            socketRef.set(socket);
        }
        catch (Throwable t) {
            return t;
        }

        resultMap.put("state", stepIndex.incrementAndGet());
        publishPartial(resultMap, true);

        if (isReusable()) {
            return null;
        }

        try {
            // All cases connect over the same socket; only the client class differs by profile,
            // and onClientReady later receives it as an ObexConnection.
            switch (profileCode) {
                case 4358: { // OBEX File Transfer
                    FileOperations client = new FileOperations();
                    client.connect((BluetoothSocket) socketRef.get());
                    clientRef.set(client);
                    break;
                }

                case 4357: { // OBEX Object Push
                    GenericConnection client = new GenericConnection();
                    client.connect((BluetoothSocket) socketRef.get());
                    clientRef.set(client);
                    break;
                }

                case 4399: { // Phonebook Access
                    FtpBrowser client = new FtpBrowser();
                    client.connect((BluetoothSocket) socketRef.get());
                    clientRef.set(client);
                    break;
                }
            }
        }
        catch (Throwable t) {
            return t;
        }

        resultMap.put("state", stepIndex.incrementAndGet());
        publishPartial(resultMap, true);

        if (isReusable()) {
            return null;
        }

        // An error returned by the subclass is reported with the message for stage 2, the last
        // value the counter was advanced to.
        error = onClientReady((ObexConnection) clientRef.get());
        if (error != null) {
            return error;
        }

        return null;
    }

    protected abstract Throwable onClientReady(ObexConnection client);

    @Override
    protected void onFinished(Throwable error) {
        // On success the subclass's isPrepared runs and the socket and client stay open.
        if (error == null) {
            isPrepared();
        }
        else {
            // Release before notifying. Since stepIndex holds the last stage announced, a socket
            // failure (counter 0) uses the first message and a client connect failure (counter 1)
            // the second.
            disableRetain();
            int msgid = -1;

            // message for the step that failed
            switch (stepIndex.get()) {
                case 0: msgid = 2131297121; break;
                case 1: msgid = 2131297122; break;
                case 2: msgid = 2131297123; break;
                case 3: msgid = 2131297124; break;
                case 4: msgid = 2131297125; break;
            }

            if (msgid != -1) {
                showErrorNotice(msgid, error);
            }
        }
        super.onFinished(error);
    }

    protected abstract void isPrepared();

    @Override
    protected final void onError(Throwable error) {
        // Releases the socket and client before showing a fixed notice and running the base error
        // handling.
        disableRetain();
        showNotice(2131297056, 2130837749);
        super.onError(error);
    }
}

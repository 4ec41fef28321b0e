/*
 * Turns a connected Bluetooth client into a browsable file system on the target page, for each of
 * the three accepted profile codes. It builds an aggregator root for a UUID derived from the
 * device and profile code, inserts a profile-specific child at index 0, and either attaches the
 * root or hands it to the page as a result. On a retained success, a file refresh flagged
 * "initial" is started and the device is added to the device cache. isPrepared also clears the
 * first target's ambient.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.obex.bluetooth.FileOperations;
import it.medieval.castle.obex.bluetooth.FtpBrowser;
import it.medieval.castle.obex.bluetooth.GenericConnection;
import it.medieval.castle.obex.bluetooth.ObexConnection;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.bluetooth.obex.ftp.FtpFileSystem;
import it.medieval.castle.bluetooth.opp.OppRoot;
import it.medieval.castle.bluetooth.pbap.PbapDevice;
import it.medieval.castle.gui.Preferences;
import it.medieval.castle.gui.ambient.BluetoothPage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.devices.DeviceUuids;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.viewsettings.PbapSettingsReset;
import it.medieval.castle.gui.viewsettings.SortPreferences;

import java.util.UUID;

final class BluetoothPbapTask extends BluetoothConnectTask {
    /**
     * Read once at construction from the "cfg_pbap_vcard" preference, defaulting to "0", and
     * passed only to the phonebook child.
     */
    private final int vcardMode;

    BluetoothPbapTask(Page[] target, BatchCallback callback, OperationType type, TypedPreferences extras, boolean retain) {
        super(target, callback, type, extras, retain);
        this.vcardMode = Preferences.getParsedInt(getFirstAmbient(), "cfg_pbap_vcard", "0");
    }

    @Override
    protected final Throwable onClientReady(ObexConnection client) {
        try {
            // This UUID keys the result root and the known-connection check for the phonebook
            // profile.
            final UUID uuid = DeviceUuids.uuidOf(remoteDevice, profileCode);
            // targetInfo must be a BluetoothPage; otherwise the ClassCastException is caught and
            // returned as the task error.
            final BluetoothPage page = (BluetoothPage) targetInfo;
            final AggregatorFileSystem fsroot = BluetoothPage.createBookResult(getFirstAmbient(), uuid);

            page.setProtocol(profileCode);
            page.setConnection(remoteDevice);

            switch (profileCode) {
                case 4358: { // OBEX File Transfer
                    final FtpFileSystem child = new FtpFileSystem(fsroot, (FileOperations) client);
                    // Index 0 places the device child ahead of any children the root already
                    // holds.
                    fsroot.children.add(0, child);
                    page.attachFileSystem(fsroot);
                    break;
                }

                case 4357: { // OBEX Object Push
                    final OppRoot child = new OppRoot(fsroot, (GenericConnection) client);
                    fsroot.children.add(0, child);
                    // Unlike the other two profiles, the root and child go to setResult instead of
                    // attachFileSystem.
                    page.setResult(fsroot, child);
                    break;
                }

                case 4399: { // Phonebook Access
                    // Stored phonebook settings are reset only for a UUID that SortPreferences
                    // does not know yet, so a reconnect to a known device keeps them.
                    if (SortPreferences.isConnectionKnown(getFirstAmbient(), uuid) == false) {
                        PbapSettingsReset.resetPbap(uuid);
                    }
                    final PbapDevice child = new PbapDevice(fsroot, (FtpBrowser) client, vcardMode);
                    fsroot.children.add(0, child);
                    page.attachFileSystem(fsroot);
                    break;
                }
            }
        }
        catch (Throwable t) {
            return t;
        }
        return null;
    }

    @Override
    protected final void onFinished(Throwable error) {
        super.onFinished(error);
        if (isSuccessRetain(error)) {
            final TypedPreferences args = new TypedPreferences();
            args.put("initial", true);
            startOperation(OperationType.OP_FILE_REFRESH, args);
            DeviceCache.getInstance().addDevice(1, remoteDevice);
        }
    }

    @Override
    protected final void isPrepared() {
        setRetainFragment(true);
        // Only the first target's ambient is cleared, after the fragment is marked to be retained.
        clearAmbient(targets[0]);
    }
}

/*
 * Device list page for sending to a Bluetooth device: clicking a device row, or the device named
 * by the page's parms on a fresh start, runs the OP_SEND_CONNECT_BT worker with profile 4357 and
 * the activity's intent. On a fresh start it opens that device, starts discovery when the device
 * cache is empty, or turns the local adapter on and records that in turnedOnByApp. onDestroy turns
 * the adapter off again only when this page turned it on and is leaving for good. Two checkable
 * menu items flip mimeEnabled and aextEnabled in the SendOptions stored under "bluetooth", saving
 * them on each flip and in onSaveInstanceState.
 */
package it.medieval.castle.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.sendoptions.SendOptions;
import it.medieval.castle.gui.worker.OperationType;


public final class BluetoothSettingsFragment extends DeviceListFragment {


    public static final BluetoothSettingsFragment newInstance(Page page) {

        BluetoothSettingsFragment frag = new BluetoothSettingsFragment();

        frag.setArguments(buildPageArguments(page));

        return frag;
    }

    /**
     * Returns the worker's result, so a click counts as handled only when the send connection
     * started on the current page.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

        if (view != null) {

            Object obj = view.getTag();

            if ((obj instanceof RemoteDevice)) {

                return getDeviceTypeId((RemoteDevice) obj);
            }
        }

        return false;
    }

    @Override
    public void onProgress(int state, int code) {

        super.onProgress(state, code);

        // When state is 2 and the shared DeviceCache is empty, a discovery starts.
        if (state == 2) {

            DeviceCache cache = DeviceCache.getInstance();

            if (cache.isEmpty()) {

                startDiscovery();
            }
        }
    }

    @Override
    public void showPageHelp(Menu menu, MenuInflater inflater) {

        super.showPageHelp(menu, inflater);

        // Ids 49 and 50 are matched in onMenuItemClick. Their check marks come from settings, so
        // onActivityCreated must have loaded it before this runs.
        enableItem = menu.add(0, 49, 0, 2131297017);
        enableItem.setIcon(2130837719);
        enableItem.setChecked(settings.mimeEnabled);
        enableItem.setCheckable(true);

        pairItem = menu.add(0, 50, 0, 2131297018);
        pairItem.setIcon(2130837700);
        pairItem.setChecked(settings.aextEnabled);
        pairItem.setCheckable(true);
    }

    @Override
    protected boolean supportsPairing() {

        // This page offers no pairing.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle args) {

        super.onActivityCreated(args);

        // A non-null bundle means the fragment is being recreated: the saved flag is restored and
        // the start-up actions below are skipped.
        boolean loaded = (args != null);

        // Settings are loaded again on every creation, including recreation.
        settings = SendOptions.load(getActivity(), "bluetooth");


        if (loaded) {

            turnedOnByApp = args.getBoolean("state_turned", false);
        }

        // Only on a fresh start: open the page's device or turn Bluetooth on.
        if ((localDevice != null) && BluetoothManager.isInitialized() && !loaded) {

            try {

                if (localDevice.isEnabled()) {

                    // The page parms are used as a device address for findDevice; a device that is
                    // not found starts nothing.
                    String path = getPage().getParms();

                    if (path != null) {

                        RemoteDevice rdev = findDevice(path);

                        if (rdev != null) {

                            getDeviceTypeId(rdev);
                        }

                    } else if (DeviceCache.getInstance().isEmpty()) {

                        startDiscovery();
                    }

                } else {

                    // The result of setEnabled is stored, so turnedOnByApp is true only when this
                    // call reported turning the adapter on.
                    turnedOnByApp = localDevice.setEnabled(true);
                }

            } catch (Throwable ex) {

            }
        }
    }

    @Override
    public void onDestroy() {

        if ((localDevice != null) && BluetoothManager.isInitialized()) {

            try {

                // Turn Bluetooth back off if this page turned it on and is going away.
                if (turnedOnByApp && localDevice.isEnabled() && (isRemoving() || getActivity().isFinishing())) {

                    localDevice.setEnabled(false);
                }

            } catch (Throwable ex) {

            }
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Carries turnedOnByApp across recreation, so a later onDestroy can still switch Bluetooth
        // off.
        outState.putBoolean("state_turned", turnedOnByApp);

        SendOptions.save(getActivity(), "bluetooth", settings);

    }

    @Override
    public void onDismiss(PopupMenu menu) {

        // Drops the item references when the popup closes.
        enableItem = null;
        pairItem = null;

        super.onDismiss(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        if (item.getItemId() == 49) {

            // The new value is the opposite of the current check mark, and the save result becomes
            // the click result.
            settings.mimeEnabled = (!item.isChecked());

            return SendOptions.save(getActivity(), "bluetooth", settings);
        }

        if (item.getItemId() == 50) {

            settings.aextEnabled = (!item.isChecked());

            return SendOptions.save(getActivity(), "bluetooth", settings);
        }

        return super.onMenuItemClick(item);
    }

    /**
     * Runs only on the current page, with fixed profile 4357 and the launching intent; returns
     * whether the worker started.
     */
    private final boolean getDeviceTypeId(RemoteDevice rdev) {

        if (isCurrentPage()) {


            TypedPreferences parms = new TypedPreferences();

            parms.put("r_dev", rdev);
            parms.put("bt_profile", 4357);
            parms.put("send_intent", getActivity().getIntent());

            if (executeWorker(OperationType.OP_SEND_CONNECT_BT, parms)) {

                return true;
            }
        }

        return false;
    }

    private MenuItem enableItem = null;
    private MenuItem pairItem = null;

    private SendOptions settings = null;

    /**
     * True only when this page switched the adapter on; it decides whether onDestroy switches it
     * off.
     */
    private boolean turnedOnByApp = false;

}

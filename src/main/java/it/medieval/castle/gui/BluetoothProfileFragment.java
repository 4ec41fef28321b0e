/*
 * Shows the inherited Bluetooth device list and, through a ViewAnimator, a second screen where the
 * chosen device is combined with one of three profile rows. Clicking a device row stores it in
 * selectedDevice and switches the animator to child 1, with the device's name and icon as a
 * header. Clicking a profile row then runs the OP_FILE_CONNECT_BT worker with that device and the
 * row's profile id. clearSelection switches back to child 0 and drops the device; it runs when a
 * scan starts, when discovery is blocked and after a worker starts. The device address and the
 * displayed child are saved in the state bundle and restored in onCreateView.
 */
package it.medieval.castle.gui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.drag.FileListDragHandler;
import it.medieval.castle.gui.filename.ItemDescriptions;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.ArrayList;
import java.util.HashMap;


public final class BluetoothProfileFragment extends DeviceListFragment implements AdapterView.OnItemClickListener {


    /**
     * Stores the page in the argument bundle through buildPageArguments; onCreateView reads that
     * bundle when there is no saved state.
     */
    public static final BluetoothProfileFragment newInstance(Page page) {

        BluetoothProfileFragment frag = new BluetoothProfileFragment();

        frag.setArguments(buildPageArguments(page));

        return frag;
    }

    /**
     * Returns true only when it had to leave the profile screen, after resetting to the device
     * list; on the device list it returns false.
     */
    @Override
    protected boolean isDiscoveryBlocked() {

        if (animator.getDisplayedChild() != 0) {

            clearSelection();

            return true;
        }

        return false;
    }

    /**
     * Only a row whose tag is a RemoteDevice opens the profile screen, and only while this is the
     * current page; any other click returns false, so the list treats it as unhandled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

        if (view != null) {

            Object obj = view.getTag();

            if ((obj instanceof RemoteDevice) && isCurrentPage()) {

                getDeviceTypeId((RemoteDevice) obj);

                return true;
            }

        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView av, View v, int pos, long id) {


        // A profile click needs a selected device; without one the view goes back to the device
        // list and nothing connects.
        if (selectedDevice == null) {

            clearSelection();

            return;
        }


        if (isCurrentPage()) {

            // Each adapter item is one of the HashMaps built in onCreateView; its "prof" entry is
            // the profile id handed to the worker.
            Object item = av.getAdapter().getItem(pos);

            if (item instanceof HashMap) {

                @SuppressWarnings("unchecked")
                HashMap<String, Object> prof = (HashMap<String, Object>) item;


                if (prof.containsKey("prof")) {

                    TypedPreferences parms = new TypedPreferences();

                    parms.put("r_dev", selectedDevice);
                    parms.put("bt_profile", prof.get("prof"));

                    // The selection is cleared only when executeWorker reports a start, so a
                    // refused start leaves the profile screen open for another try.
                    if (executeWorker(OperationType.OP_FILE_CONNECT_BT, parms)) {

                        clearSelection();
                    }
                }
            }
        }
    }

    @Override
    protected boolean supportsPairing() {

        return true;
    }

    @Override
    protected int getLayoutResId() {
        return 2130903095;
    }

    @Override
    protected void onScanStarted() {

        // A new scan drops the chosen device and returns the view to the device list.
        clearSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // Saved state comes first; on first creation the argument bundle is read instead, and the
        // state_ keys below are used only if it holds them.
        Bundle args = savedInstanceState;

        if (args == null) {

            args = getArguments();
        }

        listView = (ListView) view.findViewById(R.id.list_bt_profile);
        animator = (ViewAnimator) view.findViewById(R.id.selector_selected);

        imageView = (ImageView) view.findViewById(R.id.selector_image);
        textView = (TextView) view.findViewById(R.id.selector_text);


        Resources res = getResources();

        // Each entry: display name, icon and the Bluetooth profile id to connect with.
        HashMap<String, Object> map1 = new HashMap<String, Object>();

        map1.put("name", res.getString(2131296284));
        map1.put("icon", Integer.valueOf(2130837646));
        map1.put("prof", Integer.valueOf(4358));

        HashMap<String, Object> map2 = new HashMap<String, Object>();

        map2.put("name", res.getString(2131296285));
        map2.put("icon", Integer.valueOf(2130837647));
        map2.put("prof", Integer.valueOf(4357));

        HashMap<String, Object> map3 = new HashMap<String, Object>();

        map3.put("name", res.getString(2131296286));
        map3.put("icon", Integer.valueOf(2130837648));
        map3.put("prof", Integer.valueOf(4399));

        // Row order follows this list; onItemClick reads the profile back from the adapter item,
        // so the row position itself is never mapped to a profile.
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

        list.add(map1);
        list.add(map2);
        list.add(map3);


        SimpleAdapter adapter = null;

        // Only the "name" and "icon" keys are bound to views; "prof" stays in each map for
        // onItemClick.
        adapter = new SimpleAdapter(
                getActivity(),
                list,
                2130903139,
                new String[]{"name", "icon"},
                new int[]{R.id.filename_item_name, R.id.filename_item_icon});


        listView.setAdapter(adapter);

        itemDesc = new ItemDescriptions(getActivity());


        if (args != null) {

            // Both keys are written together by onSaveInstanceState. The device is looked up by
            // its saved address, and the profile screen is reopened, without the first-view
            // animation, only when child 1 was showing.
            if (args.containsKey("state_switcher")
                    && args.containsKey("state_selected")) {

                try {

                    selectedDevice = findDevice(args.getString("state_selected"));

                    if (args.getInt("state_switcher") == 1) {

                        animator.setAnimateFirstView(false);

                        // If findDevice returned null, getDeviceTypeId does nothing and the device
                        // list stays visible.
                        getDeviceTypeId(selectedDevice);
                    }

                } catch (Throwable ex) {

                }
            }
        }

        listView.setOnItemClickListener(this);


        ExpandableListView expand = getExpandableList();
        // Drag events on the device list go to a FileListDragHandler for this page.
        expand.setOnDragListener(new FileListDragHandler(getPage()));

        return view;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // State is saved only while a device is chosen; without state_selected, a restore shows
        // the device list.
        if (selectedDevice != null) {

            try {


                outState.putString("state_selected", selectedDevice.getAddress());


                // Saves 0 or 1; onCreateView reopens the profile screen only for 1.
                outState.putInt("state_switcher", animator.getDisplayedChild());

            } catch (Throwable ex) {

            }
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Switches to the profile screen for dev and fills its header; a null device changes nothing.
     */
    private final void getDeviceTypeId(RemoteDevice dev) {

        if (dev != null) {


            if (animator.getDisplayedChild() != 1) {

                animator.setDisplayedChild(1);
            }


            if (selectedDevice != dev) {

                selectedDevice = dev;
            }

            // The header is blanked first, so a failure while reading the name or icon leaves it
            // empty instead of showing the previous device.
            textView.setText("");
            imageView.setImageDrawable(null);

            try {

                textView.setText(selectedDevice.readName(true));
                imageView.setImageDrawable(itemDesc.getIcon(selectedDevice.getDeviceClass()));

            } catch (Throwable ex) {

            }
        }
    }

    /**
     * Returns to the device list and forgets the device; calling it when child 0 is already shown
     * only clears the field.
     */
    private final void clearSelection() {

        if (animator.getDisplayedChild() != 0) {

            animator.setDisplayedChild(0);
        }

        selectedDevice = null;
    }

    private ListView listView = null;
    private ViewAnimator animator = null;

    private ImageView imageView = null;
    private TextView textView = null;

    private ItemDescriptions itemDesc = null;

    /**
     * Set by getDeviceTypeId and by restore, cleared by clearSelection; onItemClick refuses to
     * connect while it is null.
     */
    private RemoteDevice selectedDevice = null;

}

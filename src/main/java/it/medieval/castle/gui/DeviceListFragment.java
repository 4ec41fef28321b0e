/*
 * Shows the cached Bluetooth devices in a filterable expandable list and drives the local adapter
 * from the action bar: enable or disable, scan mode, and starting or stopping discovery. onCreate
 * stores the driver in localDevice, which the view, the menu and the listener classes in this
 * package all share. onCreateView registers the fragment for adapter and progress callbacks and
 * attaches the list adapter to DeviceCache; onDestroyView undoes both. Adapter callbacks update
 * DeviceCache and invalidate the menu, and onPrepareOptionsMenu then recomputes every item from
 * fresh adapter reads. Long clicks build a context menu through MenuRequest; onItemSelected2
 * handles the item ids 17 and 33 to 37 that onMenuRequested adds, using the same packed list
 * position.
 */
package it.medieval.castle.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.AdapterListener;
import it.medieval.castle.bluetooth.BluetoothAdapterApi;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.bluetooth.ProgressListener;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.devices.DeviceListAdapter;
import it.medieval.castle.gui.devices.DeviceUuids;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.InputDialogBuilder;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.filename.ItemDescriptions;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.gui.widget.MenuCallback;
import it.medieval.castle.gui.widget.MenuRequest;

import java.util.ArrayList;
import java.util.UUID;

public abstract class DeviceListFragment extends CheckableGroupFragment implements android.widget.AdapterView.OnItemLongClickListener, android.widget.ExpandableListView.OnChildClickListener, android.widget.ExpandableListView.OnGroupCollapseListener, ProgressListener, AdapterListener, MenuCallback
{
    /**
     * Stays null when BluetoothManager is not initialized or getDriver fails. Most uses wrap their
     * calls in catch-Throwable, so a null here just produces each method's fallback value.
     */
    protected BluetoothAdapterApi localDevice;

    private FrameLayout rootView;
    private ExpandableListView deviceList;
    private DeviceListAdapter adapter;
    private FrameLayout progressView;

    private MenuItem enableItem;
    private MenuItem scanModeItem;
    private MenuItem scanItem;
    private MenuItem stopItem;
    	   	
    /**
     * Decides whether onMenuRequested adds the delete item (id 37) to a device's context menu.
     */
    protected abstract boolean supportsPairing();
    
    /**
     * Inflated as a FrameLayout in onCreateView. The layout must contain progressLayout as a
     * FrameLayout and deviceList as an ExpandableListView, or the casts there fail.
     */
    protected int getLayoutResId() { return(2130903093); }

    @Override
    protected final ExpandableListView getExpandableList() { return(deviceList); }

    @Override
    protected final FilterableExpandableAdapter getGroupAdapter() { return(adapter); }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	
    	// Runs after the parent has finished its setup; without an initialized manager, the
    	// fragment is disabled.
    	if (!BluetoothManager.isInitialized())
    	    setEnabled(false);
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
    	// Must be read before super.onCreate. A null bundle marks a fresh creation, and error
    	// dialogs are shown only then, so they do not reappear when the fragment is restored.
    	final boolean real = (savedInstanceState == null);
    	
    	super.onCreate(savedInstanceState);
    	    	
    	if (real)
        {
            if (!BluetoothManager.isInitialized() && BluetoothManager.hasError())
                MessageDialog.showDialog(getActivity(), 2131297112, 2131297113, ThrowableMessages.describeMessage(BluetoothManager.getLastError()));
        }

        if (BluetoothManager.isInitialized())
        {
            try
            {
                this.localDevice = BluetoothManager.getDriver();
                
                // A null driver is turned into an exception so it shares the error dialog with a
                // getDriver that throws. localDevice is null in both cases.
                if (this.localDevice == null)
                    throw new Exception("getLocalDevice returned null.");
            }
            catch (Throwable ex)
            {
                if (real)
                    MessageDialog.showDialog(getActivity(), 2131297114, 2131297115, ThrowableMessages.describeMessage(ex));
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Items are created only while this page is current. Otherwise the fields stay null, and
        // the identity checks in onOptionsItemSelected and the null checks in onPrepareOptionsMenu
        // both skip them.
        if (isCurrentPage())
        {
            this.scanItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, 2131296925);
            
            this.scanItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            this.scanItem.setIcon(2130837770);

            this.stopItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, 2131296926);
            
            this.stopItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            this.stopItem.setIcon(2130837732);

            // The order values NONE, NONE+1 and NONE+2 place scan and stop first, then scan mode,
            // then enable.
            this.scanModeItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE + 1, 2131296923);

            this.scanModeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            this.enableItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE + 2, 2131296924);

            this.enableItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {    	
    	super.onCreateView(inflater, container, savedInstanceState);

        this.rootView = (FrameLayout)inflater.inflate(getLayoutResId(), container, false);
                
        this.progressView = (FrameLayout)this.rootView.findViewById(R.id.progressLayout);

        this.deviceList = (ExpandableListView)this.rootView.findViewById(R.id.deviceList);

        // The parent's saved checked state seeds the adapter. The adapter then listens to
        // DeviceCache until onDestroyView removes it.
        this.adapter = new DeviceListAdapter(container.getContext(), loadCheckedState());
        DeviceCache.getInstance().addListener(this.adapter);

        this.deviceList.setAdapter(this.adapter);
        // Group expansion is restored only after the adapter is attached, because the list needs
        // its groups before it can expand any.
        restoreGroupState(savedInstanceState);

        this.deviceList.setOnChildClickListener(this);
        this.deviceList.setOnItemLongClickListener(this);
        this.deviceList.setOnGroupCollapseListener(this);

        if (BluetoothManager.isInitialized())
        {
            // Two separate try blocks, so a failure while registering for progress still lets
            // adapter registration and the overlay setup run.
            try
            {
                this.localDevice.addProgressListener(this);
                // The whole view tree is enabled only while the connection state is 2; onProgress
                // keeps this in step afterwards.
                ViewEnabler.setViewEnabled(this.rootView, this.localDevice.getConnectionState() == 2);
            }
            catch (Throwable ignored)
            {            
            }
            
            try
            {
                this.localDevice.addAdapterListener(this);
                // The overlay is shown at once if a discovery is already running when the view is
                // built.
                this.progressView.setVisibility(this.localDevice.isDiscovering() ? View.VISIBLE : View.GONE);
            }
            catch (Throwable ignored)
            {            
            }
        }
    	
		return(this.rootView);
    }
    
    @Override
    public final void onDestroyOptionsMenu()
    {
    	this.scanItem = null;
    	this.stopItem = null;
    	this.scanModeItem = null;
    	this.enableItem = null;
    	
    	super.onDestroyOptionsMenu();
    }

    @Override
    public final void onDestroyView()
    {
        // Adapter listeners are removed only under the same condition used when adding them. The
        // list adapter is always detached from DeviceCache.
        if (BluetoothManager.isInitialized() && this.localDevice != null)
        {
            this.localDevice.removeAdapterListener(this);
            this.localDevice.removeProgressListener(this);
        }

        DeviceCache.getInstance().removeListener(this.adapter);
    	
    	super.onDestroyView();
    }

    @Override
    public final void onGroupCollapse(int groupPosition)
    {
        // The group of scanned devices always stays expanded
        if (adapter.toSourceIndex(groupPosition) == 3)
            deviceList.expandGroup(groupPosition);
    }

    @Override
    public final boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        // The row's packed position is handed on as the last parameter. onMenuRequested casts it
        // to Long and reads it as a packed position.
        return(MenuRequest.show(this, "pagebluetooth", null, Long.valueOf(deviceList.getExpandableListPosition(position))));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
    	if (isCurrentPage())
    	{
    	    if (item == this.enableItem)
    	    {
    	        // Keeps -1 when getConnectionState throws, which leads to the last, handler-less
    	        // dialog below.
    	        int state = -1;

    	        try
    	        {
    	            state = this.localDevice.getConnectionState();
    	        }
    	        catch (Throwable ignored)
    	        {    	        
    	        }

    	        // One handler serves both dialogs. ToggleEnableListener derives the target state
    	        // from the pressed button: positive means disable, neutral means enable.
    	        final ToggleEnableListener handler = new ToggleEnableListener(this);

    	        // State 2 offers only a positive action button and state 0 only a neutral one. Any
    	        // other state, including -1, shows a plain message with no buttons object.
    	        if (state == 2)
    	        {
                    final DialogButtons buttons = new DialogButtons();

                    buttons.setNegativeButton(2131296504, null);
    	            buttons.setPositiveButton(2131296509, handler);

    	            MessageDialog.showDialog(getActivity(), 2131297026, 2131297028, 2130837760, buttons);
    	        }
    	        else
    	        {
    	            if (state == 0)
    	            {
                        final DialogButtons buttons = new DialogButtons();

                        buttons.setNegativeButton(2131296504, null);
    	                buttons.setNeutralButton(2131296508, handler);

                        MessageDialog.showDialog(getActivity(), 2131297029, 2131297031, 2130837764, buttons);
    	            }
    	            else
    	            {
    	                MessageDialog.showDialog(getActivity(), 2131297032, 2131297033, 2130837696, null);
    	            }
    	        }
    	        
    	        return(true);
    	    }

    	    if (item == this.scanModeItem)
    	    {
                // Keeps -1 when getScanMode throws, which leads to the chooser branch.
                int mode = -1;

                try
    	        {
    	            mode = this.localDevice.getScanMode();
    	        }
    	        catch (Throwable ignored)
    	        {    	        
    	        }

                final ScanModeListener handler = new ScanModeListener(this);

                // Outside mode 3, a single-choice list with row 0 preselected lets the user pick.
                // In mode 3, a plain confirm dialog appears instead. ScanModeListener reads the
                // checked row when the dialog has a list.
                if (mode != 3)
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setSingleChoiceItems(2131492867, 0, null);
                    builder.setIcon(2130837769);
                    builder.setTitle(2131296923);
                    builder.setNegativeButton(2131296504, null);
                    builder.setPositiveButton(2131297038, handler);
                    builder.show();
                }
                else
                {
                    final DialogButtons buttons = new DialogButtons();

                    buttons.setNegativeButton(2131296504);
                    buttons.setPositiveButton(2131297039, handler);

                    MessageDialog.showDialog(getActivity(), 2131296923, 2131297040, 2130837767, buttons);
                }

                return(true);
    	    }
    	    
    	    if (item == this.scanItem)
            {
                // The item is disabled at once to block repeated taps. The next
                // onPrepareOptionsMenu, triggered by an adapter callback invalidating the menu,
                // recomputes its real state.
                disableMenuItem(item);
                startDiscovery();

                return(true);
            }

    	    if (item == this.stopItem)
            {
                disableMenuItem(item);
                cancelDiscovery();

                return(true);
            }
        }

        return(super.onOptionsItemSelected(item));
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu)
    {
        if (isCurrentPage())
        {
            final Page page = getPage();
            // busy is true while the page's task is running. It blocks the scan controls but not
            // the enable toggle.
            final boolean busy = (page != null) && page.getState().isRunningNow();
            final boolean initialized = BluetoothManager.isInitialized();
            boolean discovering = false;
            int mode = -1;
            int adapterState = -1;

            // All three reads share one try. If an earlier call throws, the later values keep
            // their defaults; for example, a null localDevice leaves discovering false, mode -1
            // and adapterState -1.
            try
            {
                discovering = this.localDevice.isDiscovering();
                mode = this.localDevice.getScanMode();
                adapterState = this.localDevice.getConnectionState();
            }
            catch (Throwable ignored)
            {
            }

            if (this.enableItem != null)
            {
                // Enabled whenever the manager is initialized, regardless of busy or adapter
                // state. Its icon distinguishes state 2, state 0 and any other value.
                this.enableItem.setEnabled(initialized);

                switch (adapterState)
                {
                    case 2:
                    {
                        this.enableItem.setIcon(2130837763);

                        break;
                    }

                    case 0:
                    {
                        this.enableItem.setIcon(2130837759);

                        break;
                    }

                    default:
                    {
                        this.enableItem.setIcon(2130837761);

                        break;
                    }
                }
            }

            // Example: not busy, initialized, adapterState 2 and discovering true. That gives
            // online true, scan hidden and disabled, and stop visible and enabled. With
            // adapterState -1, all three items are disabled.
            final boolean online = !busy && initialized && (adapterState == 2);

            if (this.scanItem != null)
            {
                // isDiscovering decides which of scan and stop is shown; exactly one is ever visible.
                this.scanItem.setEnabled(!discovering && online);
                this.scanItem.setVisible(!discovering);
            }

            if (this.stopItem != null)
            {
                this.stopItem.setEnabled(discovering && online);
                this.stopItem.setVisible(discovering);
            }

            if (this.scanModeItem != null)
            {
                this.scanModeItem.setEnabled(online);

                // The scan-mode icon has one form for mode 3 and another for every other mode,
                // including the -1 fallback.
                if (mode == 3)
                    this.scanModeItem.setIcon(2130837768);
                else
                    this.scanModeItem.setIcon(2130837766);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        saveGroupState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onProgress(final int state, final int discoveryState)
    {
        // Any progress change can alter which menu items apply, so the menu is invalidated before
        // anything else.
        getActivity().invalidateOptionsMenu();

        if (state == 2)
        {
            // In state 2, the scanned devices in the cache are refilled from the adapter and the
            // view is re-enabled. Any other state disables the whole view.
            DeviceCache.fillScanned(this.localDevice);

            ViewEnabler.setViewEnabled(this.rootView, true);

            // Jump to discovered

            if (!this.deviceList.expandGroup(this.adapter.indexOfVisibleTwo()))
                this.adapter.notifyDataSetChanged();
        }
        else
        {
            ViewEnabler.setViewEnabled(this.rootView, false);
        }
    }

    @Override
    public final void onDiscoveryStarted()
    {
        getActivity().invalidateOptionsMenu();

        this.progressView.setVisibility(View.VISIBLE);

        DeviceCache.getInstance().clearFound();
    }
    
    @Override
    public final void onDiscoveryFinished(final boolean cancelled)
    {
        // If isEnabled throws, the adapter is treated as disabled and only the failure toast is
        // shown.
        boolean enabled = false;

        try
        {
            enabled = this.localDevice.isEnabled();
        }
        catch (Throwable ignored)
        {
        }

        if (enabled)
        {
            final int count = DeviceCache.getInstance().getCount(3);
            final String message;

            // A zero count uses a fixed string. Otherwise a plural resource is formatted with the
            // count; for example, a count of 5 selects the plural form for 5 and inserts 5.
            if (count == 0)
                message = getResources().getString(2131297046);
            else
                message = getResources().getQuantityString(2131558412, count, Integer.valueOf(count));

            // The count message is the same either way; a cancelled scan and a completed scan get
            // different titles and icons.
            if (cancelled)
                Toasts.showToast(getActivity(), getPage(), 2131297044, message, 2130837749);
            else
                Toasts.showToast(getActivity(), getPage(), 2131297043, message, 2130837710);
        }
        else
        {
            Toasts.showToast(getActivity(), getPage(), 2131297045, 2130837697);
        }

        // Whatever the outcome, the overlay is hidden and the menu invalidated, so scan replaces
        // stop again.
        this.progressView.setVisibility(View.GONE);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public final void onDone()
    {
        getActivity().invalidateOptionsMenu();
    }
    
    @Override
    public final void onDeviceDiscovered(RemoteDevice device)
    {
        // Discovered devices go to source group 3, the group that onGroupCollapse keeps expanded.
        DeviceCache.getInstance().addDevice(3, device);
    }

    private final void cancelDiscovery()
    {
        try
        {
            // A false return is turned into an exception, so both kinds of failure produce the
            // same toast.
            if (!this.localDevice.cancelDiscovery())
                throw new Exception("cancelDiscovery returned false.");
        }
        catch (Throwable ex)
        {
            Toasts.showToast(getActivity(), getPage(), 2131297120, ThrowableMessages.describeMessage(ex), 2130837697);
        }
    }

    protected final void startDiscovery()
    {
        try
        {
            // onScanStarted runs only after startDiscovery reports true. Failures here show a
            // dialog, where a failed cancel shows only a toast.
            if (!this.localDevice.startDiscovery())
                throw new Exception("startDiscovery returned false.");

            onScanStarted();
        }
        catch (Throwable ex)
        {
            MessageDialog.showDialog(getActivity(), 2131297118, 2131297119, ThrowableMessages.describeMessage(ex));
        }
    }

    /**
     * Hook for subclasses, called right after discovery starts successfully; empty by default.
     */
    protected void onScanStarted()
    {
    }

    /**
     * True only when initialized, enabled and not discovering. Any exception, such as a null
     * localDevice, yields false.
     */
    protected final boolean canStartDiscovery()
    {
        boolean result = false;

        try
        {
            if (BluetoothManager.isInitialized())
                result = this.localDevice.isEnabled() && !this.localDevice.isDiscovering();
        }
        catch (Throwable ignored)
        {
        }

        return(result);
    }

    /**
     * Returning true makes isReadOnly always report read-only. The default never blocks.
     */
    protected boolean isDiscoveryBlocked()
    {
        return(false);
    }
    
    @Override
    protected final int getItemCount()
    {
        return(4);
    }
    
    /**
     * False (writable) only when super allows it, discovery is not blocked and isDiscovering is false.
     * If isDiscovering throws, the result is still false.
     */
    @Override
    public final boolean isReadOnly(final boolean force)
    {
        boolean result = true;

        if (!super.isReadOnly(force) && !isDiscoveryBlocked())
        {
            // A running discovery is stopped and consumes the request
            try
            {
                if (this.localDevice.isDiscovering())
                {
                    cancelDiscovery();

                    return(result);
                }
            }
            catch (Throwable ignored)
            {
            }

            result = false;
        }

        return(result);
    }

    protected final RemoteDevice findDevice(final String address)
    {
        RemoteDevice result = null;

        try
        {
            // Returns null instead of throwing when localDevice is null or the lookup fails.
            result = this.localDevice.getRemoteDevice(address);
        }
        catch (Throwable ignored)
        {
        }

        return(result);
    }

    @Override
    public final void onItemSelected2(final Object param0, final Object param1, final Object param2)
    {
    	// param2 must be a Long packed position and param0 an Integer item id. A null or
    	// differently typed argument throws here.
    	final Long lp = (Long)param2;
        final int positionType = ExpandableListView.getPackedPositionType(lp.longValue());
        final int groupPosition = ExpandableListView.getPackedPositionGroup(lp.longValue());
        final int childPosition = ExpandableListView.getPackedPositionChild(lp.longValue());

        // Group selected
        if ((positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) && (groupPosition != -1))
        {
            switch ((Integer)param0)
            {
                case 17:
                {
                    // Converted to a source index because the adapter maps visible group positions
                    // to source groups.
                    toggleGroup(adapter.toSourceIndex(groupPosition), false);

                    break;
                }
            }
        }

        // Item selected
        if ((positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) && (groupPosition != -1) && (childPosition != -1))
        {
            switch ((Integer)param0)
            {
                case 33:
                {
                    // Each child case looks the device up again and does nothing if the row no
                    // longer maps to one.
                    final RemoteDevice device = adapter.getDevice(groupPosition, childPosition);

                    if (device != null)
                    {
                        // The current display name becomes the default text, the starting text and
                        // the callback's label for error toasts. Empty input is allowed so that
                        // the custom name can be cleared.
                        final String defaultName = getDeviceDisplayName(device);
                        final RenameDeviceCallback callback = new RenameDeviceCallback(this, device, defaultName);
                        final InputDialogBuilder inputBuilder = new InputDialogBuilder(getActivity());

                        inputBuilder.setTitle(2131297057);
                        inputBuilder.setIcon(getDeviceTypeId(device));

                        inputBuilder.setHint(2131297059);
                        inputBuilder.setListener(callback);
                        inputBuilder.setAllowEmpty(true);
                        inputBuilder.setDefaultText(defaultName);
                        inputBuilder.setText(defaultName);

                        inputBuilder.show(null, 0);
                    }

                    break;
                }

                case 34:
                {
                    final RemoteDevice device = adapter.getDevice(groupPosition, childPosition);

                    // Ids 34 and 35 add the device to, or remove it from, source group 0, and id
                    // 36 removes it from group 2. onMenuRequested offers only the ones that fit
                    // the row's group.
                    if (device != null)
                        DeviceCache.getInstance().addDevice(0, device);

                    break;
                }

                case 35:
                {
                    final RemoteDevice device = adapter.getDevice(groupPosition, childPosition);

                    if (device != null)
                        DeviceCache.getInstance().removeDevice(0, device);

                    break;
                }

                case 36:
                {
                    final RemoteDevice device = adapter.getDevice(groupPosition, childPosition);

                    if (device != null)
                        DeviceCache.getInstance().removeDevice(2, device);

                    break;
                }

                case 37:
                {
                    final RemoteDevice device = adapter.getDevice(groupPosition, childPosition);

                    if (device != null)
                    {
                        // Deletion runs only from the neutral button of the confirm dialog; the
                        // negative button has no listener.
                        final DeleteDeviceListener deleteListener = new DeleteDeviceListener(this, device);
                        final DialogButtons buttons = new DialogButtons();

                        buttons.setNegativeButton(2131296484, null);
                        buttons.setNeutralButton(2131296485, deleteListener);

                        MessageDialog.showDialog(getActivity(), getDeviceDisplayName(device), 2131297060, buttons);
                    }

                    break;
                }
            }
        }
    }

    @Override
    public final boolean onMenuRequested(final MenuRequest request, final Object param0, final Object param1)
    {
        boolean success = true;

        // param1 is the Long packed position that onItemLongClick passed on. A value of any other
        // type throws here.
        final Long lp = (Long)param1;
        final int positionType = ExpandableListView.getPackedPositionType(lp.longValue());
        final int groupPosition = ExpandableListView.getPackedPositionGroup(lp.longValue());
        final int childPosition = ExpandableListView.getPackedPositionChild(lp.longValue());
        final int sourceGroup;

        // Group selected
        if ((positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) && (groupPosition != -1))
        {
            // Group rows offer only id 17, which onItemSelected2 turns into toggleGroup on the
            // source index.
            request.addItem(17, 2130837540, 2131296995, 2131297001);
            request.setSubtitle(adapter.getLabel(groupPosition));
            request.setIcon(adapter.getChildIndex(groupPosition));
        }
        else
        {
            // Item selected
            if ((positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) && (groupPosition != -1) && (childPosition != -1))
            {
                final RemoteDevice device = adapter.getDevice(groupPosition, childPosition);

                // Add supported items
                if (device != null)
                {
                    request.setSubtitle(getDeviceDisplayName(device));
                    request.setIcon(getDeviceTypeId(device));

                    sourceGroup = adapter.toSourceIndex(groupPosition);

                    request.addItem(33, 2130837548, 2131296996, 2131297002);

                    // Rows in source group 0 get remove (35), and every other group gets add (34);
                    // group 2 rows also get 36. Example: a device in group 2 shows items 33, 34
                    // and 36, plus 37 if supportsPairing is true.
                    if (sourceGroup == 0)
                        request.addItem(35, 2130837536, 2131296999, 2131297005);
                    else
                        request.addItem(34, 2130837535, 2131296998, 2131297004);

                    if (sourceGroup == 2)
                        request.addItem(36, 2130837539, 2131296997, 2131297003);

                    if (supportsPairing())
                    {
                        // active becomes true as soon as any of the device's UUIDs is a known
                        // connection. Only when none is, item 37 is added with an extra string
                        // resource argument; otherwise that argument is null.
                        ArrayList<UUID> uuids = getDeviceUuids(device);
                        boolean active = false;

                        if (uuids != null)
                        {
                            for (UUID uuid : uuids)
                            {
                                if (SortPreferences.isConnectionKnown(getActivity(), uuid))
                                {
                                    active = true;
                                    break;
                                }
                            }
                        }

                        request.addItem(37, 2130837537, 2131297000, 2131297006, active ? null : Integer.valueOf(2131297058));
                    }
                }
                else
                {
                    // Returning false reports that no menu applies: either the child row has no
                    // device, or the position is neither a valid group nor a valid child.
                    success = false;
                }
            }
            else
            {
                success = false;
            }
        }

        return(success);
    }

    /**
     * Falls back to iconResourceFor(null) when getDeviceClass throws.
     */
    private static int getDeviceTypeId(final RemoteDevice device)
    {
        int iconId;

        try
        {
            iconId = ItemDescriptions.iconResourceFor(device.getDeviceClass());
        }
        catch (Throwable ignored)
        {
            iconId = ItemDescriptions.iconResourceFor(null);
        }

        return(iconId);
    }

    /**
     * Uses the device's name first, then its address when the name is null. If either call throws,
     * a fixed resource string is used instead.
     */
    private final String getDeviceDisplayName(final RemoteDevice device)
    {
        String name;

        try
        {
            name = device.readName(true);

            if (name == null)
                name = device.getAddress();
        }
        catch (Throwable ignored)
        {
            name = getResources().getString(2131296514);
        }

        return(name);
    }

    /**
     * Always returns a new three-element list. Entries are whatever DeviceUuids.uuidOf yields and
     * may be null, which DeleteDeviceListener checks before deleting.
     */
    static final ArrayList<UUID> getDeviceUuids(final RemoteDevice device)
    {
        final ArrayList<UUID> result = new ArrayList<UUID>();

        result.add(DeviceUuids.uuidOf(device, 4399));
        result.add(DeviceUuids.uuidOf(device, 4357));
        result.add(DeviceUuids.uuidOf(device, 4358));

        return(result);
    }
}

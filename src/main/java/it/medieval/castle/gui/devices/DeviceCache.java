package it.medieval.castle.gui.devices;

import android.content.Context;
import android.content.SharedPreferences;

import it.medieval.castle.bluetooth.BluetoothAdapterApi;
import it.medieval.castle.bluetooth.DeviceClass;
import it.medieval.castle.bluetooth.RemoteDevice;

import java.util.UUID;
import java.util.Vector;

/**
 * A global device cache. This cache stores four lists: <br />
 * - Bonded devices (0).<br />
 * - Remembered devices (1).<br />
 * - (Connected + bonded) devices reported by the adapter (2).<br />
 * - Found devices (3).<br /><br />
 * The first two lists are saved to and loaded from the application settings,
 * together with the addresses of the hidden devices.<br />
 * Devices whose address is hidden aren't added to list 2 when it gets refreshed.<br /><br />
 * 
 * Instances of {@link DeviceListAdapter} can be added to this cache
 * as listeners, so that each time a cache operation is performed,
 * the data set of those adapters is automatically refreshed.<br />
 * An invalid list index selects the found devices list (3).
 */
public final class DeviceCache {

    /**
     * Fixed number of lists. The constructor, listFor, updateDevice and isEmpty all take valid
     * indices as 0 to 3.
     */
    private final static int MAX_VALUES_COUNT = 4;
    
    /**
     * Created lazily by getInstance and never reset, so every caller shares the same lists.
     */
    private static DeviceCache instance = null;
    /**
     * Static, not per instance. It gates both load (runs once) and save (does nothing before a
     * load).
     */
    private static boolean loaded = false;
    
    /**
     * Raw vectors: lists 0 to 3 hold RemoteDevice items, and callers cast on read.
     */
    private final Vector[] values = new Vector[MAX_VALUES_COUNT];
    private final Vector     listeners;
    /**
     * Holds address strings, not RemoteDevice objects, so checks compare getAddress() against it.
     */
    private final Vector     hidden;
    
    // ***********************************************************************
    // CONSTRUCTOR & FACTORY
    // ***********************************************************************
    
    /**
     * No object of this class can be directly instantiated
     * outside this class itself.
     */
    private DeviceCache () {
        
        // Create the values' data sets
        for (int i=0; i < MAX_VALUES_COUNT;++i) {
            // Every slot gets a list, so listFor never returns null for an index from 0 to 3.
            this.values[i] = new Vector ();
        }
        this.listeners = new Vector ();
        this.hidden    = new Vector ();
    }
    
    /**
     * Gets an instance of the cache object.<br />
     * Multiple instances of this class must not be used at the same time.
     * @return an instance of this class.
     */
    public static final synchronized DeviceCache getInstance () {
        
        // If the instance is NULL
        if (DeviceCache.instance == null) {
            
            // Create a new instance
            DeviceCache.instance = new DeviceCache ();
        }
        
        // Return the instance
        return DeviceCache.instance;
    }
    
    /**
     * Saves the device cache.<br /><br />
     * 
     * If the cache was never loaded, this method does nothing.<br />
     * Otherwise, devices in the first two lists and the hidden
     * device addresses get saved inside the
     * {@link SharedPreferences} framework.<br />
     * Devices in the other two lists won't get saved.<br /><br />
     * 
     * The current implementation of this method
     * doesn't provide any error or acknowledgment.
     * @param context a {@link Context} object, used to access
     * the application settings.
     */
    public final static synchronized void save (final Context context) {
        
        Vector registered;
        StringBuilder    builder;
        SharedPreferences.Editor editor;
        
        // If the cache was loaded
        if (DeviceCache.loaded) {
        
            // Get the shared preferences' editor
            editor = context.getSharedPreferences ("db_devices", Context.MODE_PRIVATE).edit ();
            // Wipes every stored key first. Without it, a list shorter than the saved one would
            // leave old records at higher indices, and readDevices would load them back.
            editor.clear ();
            
            // Save the paired devices
            DeviceCache.writeDevices (editor, "book_", DeviceCache.getInstance ().listFor (0));
            
            // Save the remembered devices
            DeviceCache.writeDevices (editor, "last_", DeviceCache.getInstance ().listFor (1));
            
            // Get the cache of hidden device addresses
            registered = DeviceCache.getInstance ().hidden;
            // An empty hidden set removes the key rather than storing an empty string.
            if ((registered != null) && (registered.isEmpty () == false)) {
                
                // Append all registered MAC addresses
                builder = new StringBuilder ();
                // Iterates over a copy of the vector, not the live one.
                for (final String address : (Vector<String>) registered.clone ()) {
            
                    // Append a space and the MAC address
                    if (builder.length () > 0) builder.append (' ');
                    // Addresses are joined by single spaces, e.g. "00:11:22:33:44:55
                    // 66:77:88:99:AA:BB". load splits on one space to get them back.
                    builder.append (address);
                }
            
                // Put the string to the preferences
                try  { editor.putString ("cache_hide", builder.toString ()); }
                catch (final Throwable th) { /* Who cares */ }
            }
            else {
                
                // Ensure the value isn't already put
                try  { editor.remove ("cache_hide"); }
                catch (final Throwable th) { /* Who cares */ }
            }
            
            // Apply the preferences change
            editor.apply ();
        }
    }
    
    /**
     * Loads the paired and remembered device lists and the hidden device
     * addresses from the application settings, then refreshes the list
     * of connected and bonded devices from the given adapter.<br /> 
     * Only the first call with a valid adapter has any effect.<br /><br />
     * 
     * The current implementation of this method doesn't provide any error
     * or acknowledgment.
     * @param context a {@link Context} object, used to access the application settings.
     * @param adapter a {@link BluetoothAdapterApi} object representing the Bluetooth subsystem.
     */
    public final static synchronized void load (final Context context, final BluetoothAdapterApi adapter) {
        
        String   stored;
        String[] hidden;
        Vector registered;
        SharedPreferences repository;
        
        // If the cache should be loaded
        if ((adapter != null) && (DeviceCache.loaded == false)) {
            
            // Get the repository
            repository = context.getSharedPreferences ("db_devices", Context.MODE_PRIVATE);
            
            // Load the cache from pairing list
            DeviceCache.readDevices (repository, "book_", adapter, DeviceCache.getInstance ().listFor (0));
            
            // Load the cache from remember list
            DeviceCache.readDevices (repository, "last_", adapter, DeviceCache.getInstance ().listFor (1));
            
            // Load the cache of hidden MAC addresses
            registered = DeviceCache.getInstance ().hidden;
            // A missing key yields null and leaves the hidden set as it is.
            stored     = repository.getString ("cache_hide", null);
            if (stored != null) {
                hidden = stored.split (" ");
                if (hidden != null) {
                    // Duplicate stored addresses are added only once.
                    for (final String address : hidden) {
                        
                        // If the string is valid and isn't in the list yet
                        if ((address != null) && (registered.contains (address) == false)) {
                            
                            // Append the string
                            registered.add (address);
                        }
                    }
                }
            }
            
            // Fill the list of connected and bonded devices
            DeviceCache.fillScanned (adapter);
            
            // Mark the cache as loaded
            DeviceCache.loaded = true;
        }
    }
    
    // ***********************************************************************
    // HELPER METHODS
    // ***********************************************************************
    
    /**
     * This method writes the given set of devices to the given editor.
     * @param editor a {@link SharedPreferences.Editor} object.
     * @param prefix a {@link String} prefix for each saved data field.
     * @param devices a {@link Vector} of {@link RemoteDevice} objects.
     */
    private final static void writeDevices (final SharedPreferences.Editor editor,
            final String prefix, final Vector devices) {
        
        String mac;
        String name;
        int    actual;
        int    code;
        
        // For each device
        actual = 0;
        // Only devices with a non-null address are written. A device whose getAddress throws is
        // skipped.
        for (final RemoteDevice device : (Vector<RemoteDevice>) devices) {
            try {
                
                // Get the device's address and name
                mac     = device.getAddress ();
                // A name that can't be read is stored as null instead of dropping the device.
                name    = null; try { name = device.readName        (true); } catch (final Throwable th) { /* ENABLED */ }
            }
            catch (final Throwable th) {
                
                // Skip this device
                continue;
            }
            
            // Same value used elsewhere in this package as the empty device class. It is kept when
            // readDeviceClass fails.
            code = -16777216;
            try {
                
                // Get the raw device class, if it can be retrieved
                try { code = device.readDeviceClass (true).getRaw (); } catch (final Throwable th) { /* ENABLED */ }
                
                // If the MAC address is valid
                if (mac != null) {
                    
                    // Write the record to the repository
                    editor.putString (prefix + "mac_" + actual, mac);
                    // Records are written under prefix + field + index, e.g. "book_mac_0",
                    // "book_nam_0", "book_cod_0".
                    editor.putString (prefix + "nam_" + actual, name);
                    // actual grows only after a record is written, so indices stay contiguous from
                    // 0. With three devices where the second has no address, records 0 and 1 are
                    // written. readDevices relies on this, because it stops at the first missing
                    // index.
                    editor.putInt    (prefix + "cod_" + actual, code);
                    
                    // Increase actual index
                    ++actual;
                }
            }
            catch (final Throwable th) {
                
                // ENABLED: who cares.
            }
        }
    }
    
    /**
     * This method reads paired and remembered devices from the given repository.
     * @param repository a valid {@link SharedPreferences} repository.
     * @param prefix a {@link String} prefix for each saved data field.
     * @param adapter a valid {@link BluetoothAdapterApi} object.
     * @param devices a valid {@link Vector} object, with {@link RemoteDevice} items.
     */
    private final static void readDevices (final SharedPreferences repository,
            final String prefix, final BluetoothAdapterApi adapter, final Vector devices) {
        
        // Data buffers
        String macAddress;
        String name;
        int    deviceClass;
        RemoteDevice device;
        
        // Cycle all records
        int i = 0;
        // Ends at the first index with no stored address. Records past a gap are never read.
        while (true) {
            macAddress  = repository.getString (prefix + "mac_" + i, null);
            name        = repository.getString (prefix + "nam_" + i, null);
            // A missing class entry reads as 0, not the empty-class value written by writeDevices.
            deviceClass = repository.getInt    (prefix + "cod_" + i, 0);
            
            // If a null address has been found, break the loop
            if (macAddress == null) break;

            // A record that createDevice rejects is skipped, but i still advances, so later
            // records are read.
            try {
                
                // Load the remote device from the database
                device = adapter.createDevice (macAddress, name, deviceClass);
                
                // If the device can be added to the list
                if (devices.contains (device) == false) {
                    
                    // Append the device to the list
                    devices.add (device);
                }
            }
            catch (final Throwable th) {
                
                // ENABLED: who cares
            }
            
            // Increase cursor
            ++i;
        }
    }
    
    /**
     * Refreshes list 2.<br />
     * This method clears and fills that list with the connected
     * and paired device arrays returned by the given adapter, if any.<br />
     * Connected devices will be inserted at the top of the list.
     * Hidden devices are skipped.
     * 
     * If the given adapter can't disclose any array of paired
     * and connected devices, no device will be added to the list. 
     * @param adapter a {@link BluetoothAdapterApi} object representing the Bluetooth subsystem.
     */
    public final static void fillScanned (final BluetoothAdapterApi adapter) {
        
        // If the adapter is valid and the related list isn't
        if ((adapter != null)
        && (DeviceCache.getInstance ().listFor (2) != null)) {
            
            // Clear the list
            DeviceCache.getInstance ().listFor (2).clear ();
            
            // Get first all connected devices and then all bonded devices
            RemoteDevice[] devices;
            // Pass 0 reads connected devices and pass 1 reads bonded ones, so connected devices
            // come first. If one pass throws, only that pass is lost.
            for (int i=0; i <= 1; ++i) {
                try {
                    devices = (i == 0 ? adapter.getConnectedDevices () : adapter.getBondedDevices ());
                    if (devices != null) {
                        for (final RemoteDevice device : devices) {
                            if (device != null) {
                                // A device that is both connected and bonded keeps its earlier,
                                // connected position.
                                if (DeviceCache.getInstance ().listFor (2).contains (device) == false) {
                                    if (DeviceCache.isHidden (device) == false) {
                                        // Listeners aren't notified here. Callers that need a
                                        // redraw must trigger it.
                                        DeviceCache.getInstance ().listFor (2).add (device);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (final Throwable th) { /* IGNORED */ }
            }
        }
    }
    
    /**
     * Checks if the given device has been marked as 'hidden',
     * that is if it's registered as one that shouldn't be automatically
     * added to the scanned items list.
     * @param device a {@link RemoteDevice} to check.
     * @return true if the device with the given MAC address is hidden, false otherwise.
     */
    private final static boolean isHidden (final RemoteDevice device) {
        
        // Any exception, e.g. from getAddress, counts as not hidden, so the device gets listed.
        boolean flag = false;
        
        // If the device can be checked against the cache
        try {
            
            // Check the device's MAC address against the 'hidden' devices list
            flag = DeviceCache.getInstance ().hidden.contains (device.getAddress ());
        }
        
        // ENABLED: who cares, just exit
        catch (final Throwable th) { /* ENABLED */ }
        
        // Return the result
        return flag;
    }
    
    /**
     * Gets the list with the given index.
     * @param index generally one of the class's list indices.
     * @return a {@link Vector} object, with {@link RemoteDevice} objects.
     * If the index isn't valid, the found devices list (3) is returned.
     */
    private final Vector listFor (final int index) {
        // Out-of-range indices fall back to the found list: listFor(-1) and listFor(4) both return
        // values[3].
        return ((index >= 0) && (index < DeviceCache.MAX_VALUES_COUNT)
                ? this.values [index] 
                : this.values [3]);
    }
    
    /**
     * Notifies all listeners of a data set change in this cache.
     */
    private final void notifyListeners () {
        
        // Same lock as addListener and removeListener, so the listener vector isn't changed by
        // them during this loop.
        synchronized (this.listeners) {
            for (final DeviceListAdapter adapter : (Vector<DeviceListAdapter>) this.listeners) {
                
                // Notify any listener logged on
                adapter.notifyDataSetChanged ();
            }
        }
    }
    
    // ***********************************************************************
    // PUBLIC METHODS
    // ***********************************************************************
    
    /**
     * Gets the items in the given list.<br /> 
     * @return an integer value, indicating the total number of devices
     * in the given list. If an invalid list index is given, the
     * found devices list is counted.
     */
    public final int getCount (final int list) {
        // An invalid list index counts the found list (3).
        return (this.listFor (list).size ());
    }
    
    /**
     * Gets the Nth item in the given list.<br />
     * @param list one of the class's list indices.
     * @param index the zero-based numeric index of the desired device to get from the list.
     * @return a {@link RemoteDevice} object, or null if any error occurs.
     */
    public final RemoteDevice getDevice (final int list, final int index) {
        
        RemoteDevice device = null;
        // An index out of range makes elementAt throw, and that is caught, so null is returned.
        try     { device = (RemoteDevice) this.listFor (list).elementAt (index); }
        catch (final Throwable th) { /* NULL */                       }
        return  device;
    }
    
    /**
     * Adds a device to a given list, if it isn't there yet.<br /><br />
     * 
     * If the given list is the bonded (0) or remembered (1) list,
     * the device also gets 'unhidden', that is its address
     * gets removed from the hidden devices list, if present.<br /><br />
     * 
     * If the given device is valid, notifies of the
     * changes any {@link DeviceListAdapter} logged as listener. 
     * @param list a valid list index, typically one of the class's list indices.
     * @param device a {@link RemoteDevice} object.
     */
    public final void addDevice (final int list, final RemoteDevice device) {
        
        // A null device does nothing. Otherwise listeners are notified even when the device was
        // already present. Adding to list 0 or 1 also unhides the address, so fillScanned will
        // list it again.
        Vector registered;
        
        // If the device is valid
        if (device != null) {
            
            // Get the list
            registered = this.listFor (list);
            
            // If the device can be registered
            if (registered.contains (device) == false) {

                // Register the device
                registered.addElement (device);
            }

            // If the device is added to the bonded or remembered list
            if ((list == 1)
            ||  (list == 0)) {

                // Unhide the device
                try {

                    // Remove the MAC address from the hidden devices list
                    this.hidden.remove (device.getAddress ());
                }

                // ENABLED: who cares, just exit
                catch (final Throwable th) { /* ENABLED */ }
            }

            // Notify all the listeners
            this.notifyListeners ();
        }
    }
    
    /**
     * Adds the given listener as a listener of data set
     * changes to this device cache.<br />
     * Each time this device cache gets new data or
     * data gets removed, any {@link DeviceListAdapter}
     * logged here gets notified of the change.
     * @param listener an instance of {@link DeviceListAdapter}. 
     */
    public final void addListener (final DeviceListAdapter listener) {
        
        // If the listener can be considered valid
        if (listener != null) {
            
            // Add the listener
            synchronized (this.listeners) {
                // Adding a listener twice keeps one entry, so it is notified once per change.
                if (this.listeners.contains (listener) == false) {
                    this.listeners.add (listener);
                }
            }
        }
    }
    
    /**
     * Updates the information related to a given device.<br />
     * If a device with the same derived UUID is found in any list,
     * the adapter creates the device again with the device's MAC address,
     * the given name and class, and the listeners get notified.<br /><br />
     * 
     * In any other case, the return value will be false.
     * @param adapter a {@link BluetoothAdapterApi} object.
     * @param device an existing {@link RemoteDevice} object.
     * @param newName a {@link String}, the new device name.
     * @param newClass a {@link DeviceClass} object, or null for an empty class.
     * @return true if the device has been updated, false otherwise.
     */
    public final boolean updateDevice (final BluetoothAdapterApi adapter, final RemoteDevice device,
            final String newName, final DeviceClass newClass) {
        
        // Found by address-derived UUID (channel 0), so a different object with the same address
        // still matches. An address with no UUID returns false.
        RemoteDevice instance = null;
        
        // If the device should be updated
        if ((adapter != null) && (device != null)) {
            
            // Search for an existing instance of that device, matching by derived UUID
            final UUID uuid = DeviceUuids.uuidOf (device, 0);
            if (uuid != null) {
                search:
                for (int i = 0; i < MAX_VALUES_COUNT; ++i) {
                    // Scans lists 0 to 3 in order and stops at the first match.
                    for (final Object item : this.values [i]) {
                        if (uuid.equals (DeviceUuids.uuidOf ((RemoteDevice) item, 0))) {
                            instance = (RemoteDevice) item;
                            break search;
                        }
                    }
                }
            }
            
            // If the device can be updated
            if (instance != null) {
                // Returns true and notifies only if createDevice doesn't throw. Its result is not
                // stored in any list here.
                try {
                    
                    // Create a new instance - which overwrites the existing one
                    adapter.createDevice (device.getAddress (), newName,
                            (newClass != null ? newClass.getRaw () : -16777216));
                    
                    // Notify all the listeners
                    this.notifyListeners ();
                    
                    // Return TRUE
                    return true;
                }
                catch (final Throwable th) { /* IGNORED */ }
            }
        }

        // In any other case, return no change
        return false;
    }
    
    /**
     * Removes a given device from a given list.<br /><br />
     * 
     * If the given list is the scanned items list (2),
     * the device also gets 'hidden', which means that
     * its address gets added to the hidden devices list.
     * This hidden devices list gets saved to the repository
     * each time the cache gets saved.<br /><br />
     * 
     * This means that a removed device won't appear again in that list
     * unless it gets unhidden by adding it to the bonded
     * or remembered list.
     * 
     * @param list a valid list index, typically one of the class's list indices.
     * @param device a {@link RemoteDevice} object.
     */
    public final void removeDevice (final int list, final RemoteDevice device) {
        
        // Listeners are notified only when the device was actually in the list. Hiding adds no
        // notification.
        String address;
        Vector registered;
        int    index;
        
        // If the device is valid
        if (device != null) {
        
            // Get the list
            registered = this.listFor (list);
            
            // Remove the device from the list
            index = registered.indexOf (device);
            if (index != -1) {

                // Remove the device
                registered.remove (index);

                // Notify any listener
                this.notifyListeners ();
            }
            
            // If the device is removed from the scanned devices list
            if (list == 2) {
                // The address is hidden even if the device wasn't in list 2. It takes effect on
                // the next fillScanned and is kept by save.
                try {

                    // Hide the device
                    address = device.getAddress ();
                    // Each address is hidden at most once.
                    if (this.hidden.contains (address) == false) {

                        // Hide the device
                        this.hidden.add (address);
                    }
                }

                // ENABLED: who cares, just exit
                catch (final Throwable th) { /* ENABLED */ }
            }
        }
    }
    
    /**
     * Removes the given listener.<br /><br />
     * 
     * If the given listener is known to this cache,
     * this method removes it from the inner list of
     * event listeners.
     * @param listener an instance of {@link DeviceListAdapter}.
     */
    public final void removeListener (final DeviceListAdapter listener) {
        
        // If the listener can be considered valid
        if (listener != null) {
            
            // Remove the listener
            synchronized (this.listeners) {
                // Removing an unknown listener does nothing.
                this.listeners.remove (listener);
            }
        }
    }

    /**
     * Checks whether all the lists of this cache are empty.
     * @return true if every list is empty, false otherwise.
     */
    public final boolean isEmpty () {
        
        Vector list;
        boolean empty = true;
        
        // Check every list
        for (int i = 0; i < MAX_VALUES_COUNT; ++i) {
            
            // If the list is valid
            if ((list = this.listFor (i)) != null) {
                // True only when all four lists are empty, including the unsaved lists 2 and 3.
                if (list.isEmpty () == false) {
                    
                    // Not empty
                    empty = false;
                }
            }
        }
        
        // Return a verdict
        return empty;
    }
    
    /**
     * Empties the found devices list and forces any 
     * listener to update to the new data.
     */
    public final void clearFound () {
        
        // Empty the found devices list
        this.listFor (3).removeAllElements ();
        
        // Notify all listeners
        this.notifyListeners ();
    }
}

/*
 * Wraps a platform Bluetooth device object, reached only through BluetoothDeviceReflector, and
 * keeps an in-memory name, class value and signal strength for it. A name lookup prefers an alias
 * stored in the reflector's preferences under the device address, then falls back to the cached
 * name or the name read from the device. CallbackReceiver creates instances through getOrAddDevice
 * and finds them with equals, which matches by address. It merges later broadcast data into them
 * with updateFields and setCachedName, and locks the instance around its cached-name check.
 */
package it.medieval.castle.bluetooth2;

import android.content.SharedPreferences;
import android.graphics.Color;

import it.medieval.castle.bluetooth.BluetoothDeviceInfo;
import it.medieval.castle.bluetooth.DeviceClass;
import it.medieval.castle.bluetooth.RemoteDevice;

final class RemoteDeviceImpl implements RemoteDevice
{
    //--------------------------------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------------------------------

    private final Object device ;
    /**
     * Null means the name is unknown; updateFields fills it only in that case, so a later
     * broadcast name never overwrites a known one.
     */
    private String       name   ;
    /**
     * Color.BLACK serves as the "unknown class" marker in readDeviceClass and updateFields.
     */
    private int          color  ;
    /**
     * -1 means unknown; updateFields keeps the previous value when given -1.
     */
    private int          signal ;

    //--------------------------------------------------------------------------------------------------
    // CLASS CONSTRUCTOR
    //--------------------------------------------------------------------------------------------------

    RemoteDeviceImpl(final String address, final String name, final int deviceClass, final int signal) { this(BluetoothAdapterApi.get().getRemoteDevice(address), name, deviceClass, signal); }
    RemoteDeviceImpl(final Object bluetoothDevice, final String deviceName, final int deviceClass, final int signal)
    {
        if (bluetoothDevice == null) throw new NullPointerException("bt_api->version2->al_RemoteDevice->constructor) Input bluetoothDevice instance is null.");
        // The class must match the reflector's device class exactly, so a subclass instance is
        // rejected as well.
        if (bluetoothDevice.getClass() != BluetoothDeviceReflector.getInstance().deviceClass) throw new IllegalArgumentException("bt_api->version2->al_RemoteDevice->constructor) Input bluetoothDevice instance is not a BluetoothDevice type.");
        //
        device     = bluetoothDevice;
        name       = deviceName;
        color      = deviceClass;
        this.signal= signal;
    }

    //--------------------------------------------------------------------------------------------------
    // PUBLIC INTERFACE (RemoteDevice)
    //--------------------------------------------------------------------------------------------------

    /**
     * Get device address.
     *
     * @return                  device address
     */
    @Override
    public final String getAddress()
    {
        return BluetoothDeviceReflector.getInstance().getAddress(device);
    }

    /**
     * Store (or, if null, remove) a user alias for this device in the preferences.
     * If the preferences cannot be written, the alias is kept in memory only.
     *
     * @return                  false only if the in-memory name was already the given alias
     */
    @Override
    public final synchronized boolean setName(final String alias)
    {
        boolean result;
        //
        try
        {
            // Any failure while obtaining or filling the editor, such as missing preferences,
            // falls to the in-memory path below.
            final SharedPreferences.Editor editor = BluetoothDeviceReflector.getInstance().preferences.edit();
            //
            if (alias != null) editor.putString(getAddress(), alias);
            else editor.remove(getAddress());
            editor.apply();
            // True whenever the preferences write is issued, even if the alias is unchanged; name
            // itself is left as is because readName returns the stored alias first.
            result = true;
        }
        catch (final Throwable thr)
        {
            // Compares with the cached name, e.g. name "Phone" and alias "Phone" gives false; name
            // "Phone" and alias null clears the name and gives true.
            final String current = name;
            //
            if ((alias == null && current == null) || (alias != null && current != null && alias.equals(current)))
                result = false;
            else
            {
                name   = alias;
                result = true;
            }
        }
        //
        return result;
    }

    /**
     * Get device class, read again from the device.
     *
     * @return                  the device class
     */
    @Override
    public final synchronized DeviceClass getDeviceClass() { return readDeviceClass(false); }
    @Override
    public final synchronized DeviceClass readDeviceClass(final boolean cached)
    {
        // A cached request with a known class skips the device query entirely.
        if (cached && color != Color.BLACK) return new DeviceClass(color);
        else
        {
            final int deviceClass = BluetoothDeviceReflector.getInstance().getDeviceClass(device);
            // A BLACK reading never replaces a known value, e.g. a stored 0x5A020C survives a
            // failed read and is returned.
            if (deviceClass != Color.BLACK) color = deviceClass;
            return new DeviceClass(color);
        }
    }

    final synchronized void updateFields(final String deviceName, final int deviceClass, final int signal)
    {
        if (name == null)
            name = deviceName;
        // Class and signal are overwritten only by real values, so a lookup through getDevice,
        // which passes BLACK and -1, changes nothing here.
        if (deviceClass != Color.BLACK)
            color = deviceClass;
        if (signal != -1)
            this.signal = signal;
    }

    /**
     * Get the device name: a stored alias if any, otherwise the name read from the device.
     *
     * @return                  the device name, or null if unknown
     */
    @Override
    public final synchronized String getName() { return readName(false); }
    @Override
    public final synchronized String readName(final boolean cached)
    {
        String result;
        //
        try
        {
            // The stored alias wins even when cached is true; errors reading preferences are
            // ignored.
            result = BluetoothDeviceReflector.getInstance().preferences.getString(getAddress(), null);
            if (result != null) return result;
        }
        catch (final Throwable thr) { }
        //
        if (cached && name != null) return name;
        // A null from the device keeps the previous name, so the method can still return a cached
        // or broadcast name.
        if ((result = BluetoothDeviceReflector.getInstance().getName(device)) != null) name = result;
        return name;
    }

    /**
     * Replace the in-memory device name.
     *
     * @param newName           the new name
     */
    final void setCachedName(final String newName)
    {
        // Not synchronized itself; CallbackReceiver calls it while holding this instance's lock.
        name = newName;
    }

    /**
     * Get the bond state of the device.
     *
     * @return                  the bond state
     */
    @Override
    public final int getBondState()
    {
        return BluetoothDeviceReflector.getInstance().getBondState(device);
    }

    /**
     * Get platform instance for later use.
     *
     * @return                  platform instance
     */
    final Object getNativeDevice()
    {
        return device;
    }

    //--------------------------------------------------------------------------------------------------
    // OVERRIDE (Object)
    //--------------------------------------------------------------------------------------------------

    @Override
    public final boolean equals(final Object object)
    {
        boolean result = false;
        //
        if (object == this) result = true;
        else if (object != null)
        {
            try
            {
                // Addresses compare case-insensitively, so "aa:bb:cc:dd:ee:ff" matches
                // "AA:BB:CC:DD:EE:FF"; any exception leaves result false.
                if      (object instanceof String)               result = getAddress().equalsIgnoreCase(((String) object));
                else if (object instanceof BluetoothDeviceInfo)  result = getAddress().equalsIgnoreCase(((BluetoothDeviceInfo) object).getAddress());
                else if (object.getClass() == BluetoothDeviceReflector.getInstance().deviceClass) result = getAddress().equalsIgnoreCase(BluetoothDeviceReflector.getInstance().getAddress(object));
            }
            catch (final Throwable thr) { }
        }
        //
        return result;
    }

    final String getCachedName()
    {
        return name;
    }

    @Override
    public final int hashCode()
    {
        // Derived only from the native device object, offset by 105.
        int hash = (device != null ? device.hashCode() : 0);
        hash += 105;
        return hash;
    }
}

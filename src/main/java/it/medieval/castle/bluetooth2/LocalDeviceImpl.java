package it.medieval.castle.bluetooth2;

import android.graphics.Color;

import it.medieval.castle.bluetooth.AdapterListener;
import it.medieval.castle.bluetooth.BluetoothSocket;
import it.medieval.castle.bluetooth.DeviceClass;
import it.medieval.castle.bluetooth.DeviceListener;
import it.medieval.castle.bluetooth.MacAddressValidator;
import it.medieval.castle.bluetooth.ProgressListener;
import it.medieval.castle.bluetooth.RemoteDevice;

import java.util.Set;
import java.util.UUID;

/**
 * The local Bluetooth device, as a singleton. Adapter operations are forwarded to the adapter helper,
 * listeners and known devices are handled by the callback receiver, which must be registered first.
 */

final class LocalDeviceImpl implements it.medieval.castle.bluetooth.BluetoothAdapterApi
{
    //--------------------------------------------------------------------------------------------------
    // SINGLETON MEMBERS
    //--------------------------------------------------------------------------------------------------

    // we just provide one instance of this adapter for our devices
    private static LocalDeviceImpl inst  = null;

    //--------------------------------------------------------------------------------------------------
    // SINGLETON MANAGMENT
    //--------------------------------------------------------------------------------------------------

    /** Disallow construction */
    private LocalDeviceImpl() { }

    //--------------------------------------------------------------------------------------------------
    // PRIVATE UTILITIES
    //--------------------------------------------------------------------------------------------------

    /**
     * Get or create the RemoteDevice for the given address.
     *
     * @param address       the 48 bit MAC address in the form of a string value
     * @param name          the device friendly name
     * @param deviceClass   the class of service and device value in the form of an integer
     *
     * @exception           NullPointerException if the address is null
     * @exception           Exception if the address format is invalid
     */
    private static RemoteDevice createRemoteDevice(final String address, final String name, final int deviceClass)
    {
        // The receiver must be registered first, otherwise getInstance returns null and this
        // throws NullPointerException. An invalid address raises a checked Exception, which is
        // rethrown undeclared.
        try
        {
            if (address == null) throw new NullPointerException("bt_api->version2->al_LocalDevice->createRemoteDevice) Given Bluetooth address is null!");
            if (!MacAddressValidator.isValidMacAddress(address)) throw new Exception("bt_api->version2->al_LocalDevice->createRemoteDevice) Invalid Bluetooth address format given (" + address + ").");
            return CallbackReceiver.getInstance().getOrAddDevice(address, name, deviceClass, -1);
        }
        catch (final Throwable thr) { throw sneakyThrow(thr); }
    }

    // rethrows any throwable as it is, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thr) throws T
    {
        // The unchecked cast to T is erased, so the throwable passes through unchanged. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thr;
    }

    //--------------------------------------------------------------------------------------------------
    // PUBLIC STATIC UTILITIES
    //--------------------------------------------------------------------------------------------------

    /**
     * Get the singleton instance, creating it on first use.
     */
    public static final synchronized LocalDeviceImpl getInstance()
    {
        // The instance is created lazily under the class lock, so two threads cannot create two
        // instances.
        return (inst == null ? inst = new LocalDeviceImpl() : inst);
    }

    //--------------------------------------------------------------------------------------------------
    // PUBLIC FIELDS ACCESS
    //--------------------------------------------------------------------------------------------------

    /**
     * Get or create a remote device with the specified MAC address.
     *
     * @param macAddress    the MAC address of the remote device
     * @param deviceName    the friendly name of the Bluetooth device or null if none
     * @param deviceClass   the device class value
     *
     * @return              the requested remote device
     */
    @Override
    public final RemoteDevice createDevice(final String macAddress, final String deviceName, final int deviceClass)
    {
        return createRemoteDevice(macAddress, deviceName, deviceClass);
    }

    /**
     * Create a socket to the given remote device for the given service UUID.
     *
     * @return                      a socket instance to be used for I/O streams
     */
    @Override
    public final BluetoothSocket openSocket(final RemoteDevice remote, final UUID uuid)
    {
        // remote must be a RemoteDeviceImpl; any other RemoteDevice fails the cast. The returned
        // socket is not connected yet, and ConnectionImpl.connect performs it.
        return new ConnectionImpl(BluetoothDeviceReflector.getInstance().createInsecureSocketToServiceRecord(((RemoteDeviceImpl) remote).getNativeDevice(), uuid));
    }

    /**
     * Get the Bluetooth hardware address of the local Bluetooth device.
     *
     * @return                  the Bluetooth hardware address as a string
     */
    @Override
    public final String getAddress()
    {
        return BluetoothAdapterApi.get().getAddress();
    }

    /**
     * @param listener          the new listener to be added
     */
    @Override
    public final void addProgressListener(final ProgressListener listener)
    {
        // Like every listener method here, this needs the receiver to be registered, or it throws
        // NullPointerException.
        CallbackReceiver.getInstance().addStatusListener(listener);
    }

    /**
     * @param listener          the new listener to be added
     */
    @Override
    public final void addDeviceListener(final DeviceListener listener)
    {
        CallbackReceiver.getInstance().addDeviceListener(listener);
    }

    /**
     * @param listener          the new listener to be added
     */
    @Override
    public final void addAdapterListener(final AdapterListener listener)
    {
        CallbackReceiver.getInstance().addConnectionListener(listener);
    }

    /**
     * Set the scan mode of the adapter.
     *
     * @param profile           the requested mode
     */
    @Override
    public final boolean isProfileSupported(final int profile)
    {
        return BluetoothAdapterApi.get().setScanMode(profile);
    }

    /**
     * @param deviceName        the new local device name
     */
    @Override
    public final boolean setName(final String deviceName)
    {
        return BluetoothAdapterApi.get().setName(deviceName);
    }

    /**
     * Enable or disable the adapter.
     *
     * @param enabled           true to enable, false to disable
     */
    @Override
    public final boolean setEnabled(final boolean enabled)
    {
        return (enabled ? BluetoothAdapterApi.get().enable() : BluetoothAdapterApi.get().disable());
    }

    /**
     * @return                      a device class holding the default (black) value
     */
    @Override
    public final DeviceClass getDeviceClass()
    {
        // BLACK is the value this package uses for an unknown class.
        return new DeviceClass(Color.BLACK);
    }

    /**
     * Get an existing RemoteDeviceImpl or create one if the given address is valid.
     * If the given address is invalid or null it will raise an exception.
     *
     * @param macAddress       the device MAC or BT-ADDR address
     * @return                 the remote device for the given MAC address
     */
    @Override
    public final RemoteDevice getRemoteDevice(final String macAddress)
    {
        // BLACK as the class leaves the class of an existing device untouched.
        return createRemoteDevice(macAddress, null, Color.BLACK);
    }

    /**
     * @param listener          the ProgressListener instance to be removed
     */
    @Override
    public final void removeProgressListener(final ProgressListener listener)
    {
        CallbackReceiver.getInstance().removeStatusListener(listener);
    }

    /**
     * @param listener          the DeviceListener instance to be removed
     */
    @Override
    public final void removeDeviceListener(final DeviceListener listener)
    {
        CallbackReceiver.getInstance().removeDeviceListener(listener);
    }

    /**
     * @param listener          the AdapterListener instance to be removed
     */
    @Override
    public final void removeAdapterListener(final AdapterListener listener)
    {
        CallbackReceiver.getInstance().removeConnectionListener(listener);
    }

    /**
     * Make the adapter discoverable for the given time.
     *
     * @param profile           the discoverable time in seconds
     */
    @Override
    public final boolean isProfileConnected(final int profile)
    {
        return BluetoothAdapterApi.get().setDiscoverable(profile);
    }

    /**
     * Get the friendly Bluetooth name of the local Bluetooth device.
     *
     * @return                  the local Bluetooth device name
     */
    @Override
    public final String getName()
    {
        return BluetoothAdapterApi.get().getName();
    }

    /**
     * Get the current state of the local Bluetooth adapter.
     */
    @Override
    public final int getConnectionState()
    {
        return BluetoothAdapterApi.get().getState();
    }

    /**
     * Get the current Bluetooth scan mode of the local Bluetooth adapter.
     */
    @Override
    public final int getScanMode()
    {
        return BluetoothAdapterApi.get().getScanMode();
    }

    /**
     * Start a device discovery; on success the discovery is marked as running and the adapter
     * listeners are notified.
     */
    @Override
    public final synchronized boolean startDiscovery()
    {
        // The cancelled lock pairs with the one in cancelDiscovery. A start or cancel and the flag
        // update that follows it cannot interleave with the other.
        final CallbackReceiver receiver = CallbackReceiver.getInstance();
        boolean                result   = false;
        //
        synchronized (receiver.cancelled)
        {
            if ((result = BluetoothAdapterApi.get().startDiscovery()) == true)
            {
                // Listeners are told right away instead of waiting for the broadcast. Because
                // discovering is then set, the started broadcast does not notify them a second
                // time.
                receiver.cancelled.set(false);
                receiver.notifyDiscoveryStarted();
            }
        }
        return result;
    }

    /**
     * Cancel a running device discovery, flagging it as cancelled on success.
     */
    @Override
    public final boolean cancelDiscovery()
    {
        final CallbackReceiver receiver = CallbackReceiver.getInstance();
        boolean                result   = false;
        //
        synchronized (receiver.cancelled)
        {
            // On a successful cancel, cancelled becomes true. The discovery finished broadcast
            // passes this value to onDiscoveryFinished.
            if ((result = BluetoothAdapterApi.get().cancelDiscovery()) == true)
                receiver.cancelled.set(true);
        }
        return result;
    }

    /**
     * Check whether the local Bluetooth adapter is enabled.
     */
    @Override
    public final boolean isEnabled()
    {
        return BluetoothAdapterApi.get().isEnabled();
    }

    /**
     * Check whether enabling the adapter has been requested.
     */
    @Override
    public final boolean isEnableRequested()
    {
        return BluetoothAdapterApi.get().isEnableRequested();
    }

    /**
     * Check whether a device discovery is running.
     *
     * @return                  true if a discovery was notified as started or the adapter reports one
     */
    @Override
    public final boolean isDiscovering()
    {
        // discovering covers the time between the start notice and the finished broadcast. The
        // adapter check covers a discovery the receiver has not seen.
        return (CallbackReceiver.getInstance().discovering.get() || BluetoothAdapterApi.get().isDiscovering());
    }

    /**
     * Get all the devices known to the callback receiver.
     *
     * @return                  an array of the known RemoteDevice instances
     */
    @Override
    public final RemoteDevice[] getBondedDevices()
    {
        return CallbackReceiver.getInstance().getDevices();
    }

    /**
     * Get the devices bonded to this Bluetooth Adapter.
     *
     * @return                  an array of the bonded RemoteDevice instances
     */
    @Override
    public final RemoteDevice[] getConnectedDevices()
    {
        // Each bonded device is also added to the receiver's known list through getDevice. The
        // array follows the set's iteration order.
        final Set list = BluetoothAdapterApi.get().getBondedDevices();
        int            i = 0;
        //
        RemoteDevice[] devices = new RemoteDevice[list.size()];
        //
        for (final Object dev : list)
            devices[i++] = CallbackReceiver.getInstance().getDevice(dev);
        //
        return devices;
    }
}

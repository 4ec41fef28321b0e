package it.medieval.castle.bluetooth2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;

import it.medieval.castle.bluetooth.AdapterListener;
import it.medieval.castle.bluetooth.DeviceClass;
import it.medieval.castle.bluetooth.DeviceListener;
import it.medieval.castle.bluetooth.ProgressListener;
import it.medieval.castle.bluetooth.RemoteDevice;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

//--------------------------------------------------------------------------------------------------
// CALLBACK RECEIVER
//--------------------------------------------------------------------------------------------------

final class CallbackReceiver extends BroadcastReceiver
{
    //--------------------------------------------------------------------------------------------------
    // MEMBERS
    //--------------------------------------------------------------------------------------------------

    // the receiver singleton
    private static CallbackReceiver inst = null;

    // filter of notifications this receiver will be listening to
    private final IntentFilter  filter;

    // the list of known devices
    private final Vector        devices;

    // the vector object of registered listeners
    private final Vector        statusListeners;
    /**
     * Each listener list is guarded by its own monitor. The add and remove methods lock the same
     * vector the notification loops hold, so a change made from another thread waits until the
     * current broadcast has been delivered.
     */
    private final Vector        deviceListeners;
    private final Vector        connectionListeners;

    // state of the adapter
    final AtomicBoolean cancelled;
    /**
     * cancelled is written by LocalDeviceImpl (false after a successful start, true after a
     * successful cancel) and reported on discovery finished. discovering is set once per
     * discovery by notifyDiscoveryStarted and cleared by the discovery finished broadcast.
     */
    final AtomicBoolean discovering;
    private int         lastState;
    private int         lastMode;
    private String      lastName;

    //--------------------------------------------------------------------------------------------------
    // CLASS CONSTRUCTOR AND INITIALIZATION
    //--------------------------------------------------------------------------------------------------

    private CallbackReceiver()
    {
        final BluetoothConstants constants = BluetoothConstants.get();
        //
        filter = new IntentFilter();
        // onReceive handles only the actions added here; any action left out of the filter never
        // reaches it through this registration.
        filter.addAction(constants.actionStateChanged);
        filter.addAction(constants.actionScanModeChanged);
        filter.addAction(constants.actionLocalNameChanged);
        filter.addAction(constants.actionDiscoveryStarted);
        filter.addAction(constants.actionFound);
        filter.addAction(constants.actionDiscoveryFinished);
        filter.addAction(constants.actionNameChanged);
        filter.addAction(constants.actionPairingRequest);
        filter.addAction(constants.actionPairingCancel);
        filter.addAction(constants.actionBondStateChanged);
        filter.addAction(constants.actionAclConnected);
        filter.addAction(constants.actionAclDisconnected);
        filter.addAction(constants.actionAclDisconnectRequested);
        if (constants.actionDisappeared != null) filter.addAction(constants.actionDisappeared);
        filter.addAction(constants.actionClassChanged);
        //
        devices             = new Vector();
        statusListeners     = new Vector();
        deviceListeners     = new Vector();
        connectionListeners = new Vector();
        //
        cancelled           = new AtomicBoolean();
        discovering         = new AtomicBoolean();
        // Integer.MAX_VALUE makes the first state or mode broadcast count as a change, unless it
        // maps to that same value. A null lastName makes the first name count as a change.
        lastState           = Integer.MAX_VALUE;
        lastMode            = Integer.MAX_VALUE;
        lastName            = null;
    }

    //--------------------------------------------------------------------------------------------------
    // SINGLETON MANAGEMENT
    //--------------------------------------------------------------------------------------------------

    /**
     * Register the receiver singleton on the application context of the given context.
     * If the receiver is already registered, registration will be ignored.
     *
     * @param context           a context whose application context the receiver is bound to
     */
    public static final synchronized void register(final Context context)
    {
        // Only the first call creates and registers the receiver. Later calls are ignored, even
        // with a null context.
        if (inst == null)
        {
            if (context == null) throw new NullPointerException("bt_api->version2->al_Callback->register) Context is null!");
            inst = new CallbackReceiver();
            // Registering on the application context ties the receiver to the application rather
            // than to the caller's own lifetime.
            context.getApplicationContext().registerReceiver(inst, inst.filter);
        }
    }

    /**
     * Check whether the receiver was registered previously.
     *
     * @return                  true if the Receiver was registered, otherwise it will return false
     */
    public static final synchronized boolean isRegistered()
    {
        return (inst != null);
    }

    /**
     * Get the receiver which has been registered previously.
     * If the Receiver has not been registered yet it will just return null.
     *
     * @return                  the receiver singleton, or null if it was not registered yet
     */
    public static final synchronized CallbackReceiver getInstance()
    {
        return inst;
    }

    /**
     * Look for a device matching given Object instance and returns it, or null if no valid match
     * was found in the internally managed devices list.
     *
     * @param bluetoothDevice           an instance of either a String or a BluetoothDevice
     * @return                          the matching device, or null otherwise
     */
    private final RemoteDeviceImpl findDevice(final Object bluetoothDevice)
    {
        RemoteDeviceImpl device;
        //
        synchronized (devices)
        {
            // Matching goes through RemoteDeviceImpl.equals, which compares addresses without
            // regard to case. A String address, a BluetoothDeviceInfo or a platform device object
            // all find the same entry. The lock is reentrant, so callers that already hold it can
            // use this.
            for (final Object scan : devices)
                if ((device = (RemoteDeviceImpl) scan) != null && device.equals(bluetoothDevice))
                    return device;
        }
        //
        return null;
    }

    /**
     * Unregister the receiver singleton from the application context of the given context.
     * If the receiver is not registered, this method does nothing.
     *
     * @param context           a context whose application context the receiver is unregistered from
     */
    public static final synchronized void unregister(final Context context)
    {
        if (inst != null)
        {
            if (context == null) throw new NullPointerException("bt_api->version2->al_Callback->unregister) Context is null!");
            context.getApplicationContext().unregisterReceiver(inst);
            inst = null;
        }
    }

    //--------------------------------------------------------------------------------------------------
    // PRIVATE UTILITIES
    //--------------------------------------------------------------------------------------------------

    /**
     * Extract the device class value from the given BluetoothClass instance.
     *
     * @param bluetoothClass    an instance of BluetoothClass
     * @return                  the device class value, or black if it cannot be read
     */
    private static final int colorOf(final Object bluetoothClass)
    {
        // Any failure, including a null class extra, yields Color.BLACK. Elsewhere BLACK means the
        // class is unknown, so it never overwrites a known class.
        try { return BluetoothClassApi.get().getDeviceClass(bluetoothClass); } catch (final Throwable thr) { }
        return Color.BLACK;
    }

    //--------------------------------------------------------------------------------------------------
    // DEVICES MANAGEMENT
    //--------------------------------------------------------------------------------------------------

    /**
     * Get a RemoteDevice matching given instance of BluetoothDevice. If the device was not detected
     * as yet, it will be added to devices list and returned.
     *
     * @param bluetoothDevice           device instance to be checked or added
     * @return                          the requested device instance
     */
    final RemoteDeviceImpl getDevice(final Object bluetoothDevice)
    {
        // A null name, BLACK and -1 are the "no information" values that updateFields skips, so an
        // existing device keeps its fields.
        return getOrAddDevice(bluetoothDevice, null, Color.BLACK, -1);
    }

    /**
     * Get a RemoteDevice matching given instance of BluetoothDevice. If the device was not detected
     * as yet, it will be added to devices list and returned, otherwise its fields are updated.
     *
     * @param bluetoothDevice           device instance (or address string) to be checked or added
     * @param name                      name to be used, or null if none
     * @param color                     device class value
     * @param rssi                      signal strength, or -1 if unknown
     * @return                          the requested device instance
     */
    final RemoteDeviceImpl getOrAddDevice(final Object bluetoothDevice, final String name, final int color, final int rssi)
    {
        RemoteDeviceImpl dev;
        //
        synchronized (devices)
        {
            // The lookup and the add run under one lock, so two broadcasts for the same device
            // cannot create two entries.
            dev = findDevice(bluetoothDevice);
            if (dev == null)
            {
                // A String goes through the address constructor, which resolves the platform
                // device from the adapter. An invalid object makes the constructor throw, and
                // nothing is added.
                if (bluetoothDevice instanceof String)
                    devices.add(dev = new RemoteDeviceImpl((String) bluetoothDevice, name, color, rssi));
                else
                    devices.add(dev = new RemoteDeviceImpl(bluetoothDevice, name, color, rssi));
            }
            else dev.updateFields(name, color, rssi);
        }
        //
        return dev;
    }

    //--------------------------------------------------------------------------------------------------
    // LISTENERS
    //--------------------------------------------------------------------------------------------------

    /**
     * Add a listener, unless it is null or already registered.
     *
     * @param listener          the new listener to be added
     */
    public final void addStatusListener(final ProgressListener listener)
    {
        // contains relies on the listener's equals. A duplicate or null listener is ignored, so
        // each listener is called at most once per event.
        if (listener != null)
            synchronized (statusListeners)
            {
                if (!statusListeners.contains(listener))
                    statusListeners.add(listener);
            }
    }

    /**
     * Add a listener, unless it is null or already registered.
     *
     * @param listener          the new listener to be added
     */
    public final void addDeviceListener(final DeviceListener listener)
    {
        if (listener != null)
            synchronized (deviceListeners)
            {
                if (!deviceListeners.contains(listener))
                    deviceListeners.add(listener);
            }
    }

    /**
     * Add a listener, unless it is null or already registered.
     *
     * @param listener          the new listener to be added
     */
    public final void addConnectionListener(final AdapterListener listener)
    {
        if (listener != null)
            synchronized (connectionListeners)
            {
                if (!connectionListeners.contains(listener))
                    connectionListeners.add(listener);
            }
    }

    /**
     * Remove a registered listener. If the listener was not registered, nothing happens.
     *
     * @param listener          the listener to remove
     */
    public final void removeStatusListener(final ProgressListener listener)
    {
        if (listener != null)
            synchronized (statusListeners)
            {
                // Vector.remove drops only the first match. Because the add methods refuse
                // duplicates, one call removes the listener completely.
                statusListeners.remove(listener);
            }
    }

    /**
     * Remove a registered listener. If the listener was not registered, nothing happens.
     *
     * @param listener          the listener to remove
     */
    public final void removeDeviceListener(final DeviceListener listener)
    {
        if (listener != null)
            synchronized (deviceListeners)
            {
                deviceListeners.remove(listener);
            }
    }

    /**
     * Remove a registered listener. If the listener was not registered, nothing happens.
     *
     * @param listener          the listener to remove
     */
    public final void removeConnectionListener(final AdapterListener listener)
    {
        if (listener != null)
            synchronized (connectionListeners)
            {
                connectionListeners.remove(listener);
            }
    }

    //--------------------------------------------------------------------------------------------------
    // EXTERNAL INVOKE
    //--------------------------------------------------------------------------------------------------

    /**
     * Mark discovery as running and notify the adapter listeners; this happens only once until the
     * flag is cleared again when discovery finishes.
     */
    final void notifyDiscoveryStarted()
    {
        // compareAndSet lets only one caller notify per discovery, whether the call comes from
        // LocalDeviceImpl or from the started broadcast. The flag stays set until the discovery
        // finished broadcast.
        if (discovering.compareAndSet(false, true))
        {
            synchronized (connectionListeners)
            {
                // Listener exceptions are swallowed so that one failing listener does not stop the
                // rest. A listener must not add or remove adapter listeners from inside this
                // callback: the same thread holds the lock and the iteration would fail on its
                // next step.
                for (final AdapterListener listener : (Vector<AdapterListener>) connectionListeners)
                    if (listener != null)
                        try { listener.onDiscoveryStarted(); } catch (final Throwable thr) { }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // ACCESSORS
    //--------------------------------------------------------------------------------------------------

    /**
     * Get all the devices known to this receiver.
     *
     * @return                  an array of the known RemoteDevice instances
     */
    final RemoteDevice[] getDevices()
    {
        synchronized (devices)
        {
            // The array is sized and filled under the same lock, so the count always matches. It
            // is a snapshot, and devices added later do not appear in it.
            final RemoteDevice[] list = new RemoteDevice[devices.size()];
            int                  index = 0;
            //
            for (final Object scan : devices)
                list[index++] = (RemoteDeviceImpl) scan;
            //
            return list;
        }
    }

    //--------------------------------------------------------------------------------------------------
    // BROADCAST RECEIVER
    //--------------------------------------------------------------------------------------------------

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        // paranoid validation checks!
        if (intent == null) return;
        // A broadcast with no intent, no action or no constants is ignored without error.
        final String                     action  = intent.getAction();
        if (action == null) return;
        final BluetoothConstants      constants = BluetoothConstants.get();
        if (constants == null) return;

        int                                                   integer;
        int                                                   integer2;
        short                                                 sinteger;
        String                                                string;
        RemoteDeviceImpl                                     device;
        Object                                                object;
        Object                                                object2;
        DeviceClass                                           devClass;

        if      (action.equals(constants.actionStateChanged))
        {
            // A missing extra falls back to adapterError before it is mapped to a state code.
            integer  = constants.toStateCode(intent.getIntExtra(constants.extraState, constants.adapterError));
            integer2 = constants.toStateCode(intent.getIntExtra(constants.extraPreviousState, constants.adapterError));
            //
            // state code 0 clears the pending enable request
            if (integer == 0)
                BluetoothAdapterApi.get().enableRequested.set(false);
            //
            synchronized (statusListeners)
            {
                // Only a change of state notifies. lastState is read and written under the
                // statusListeners lock, so concurrent broadcasts cannot both see the same old
                // value.
                if (lastState != integer)
                {
                    lastState = integer;
                    //
                    for (final Object listener : statusListeners)
                        if (listener != null)
                            try { ((ProgressListener) listener).onProgress(integer, integer2); } catch (final Throwable thr) { }
                }
            }
        }

        else if (action.equals(constants.actionScanModeChanged))
        {
            // A missing extra falls back to stateError before it is mapped to a scan mode code.
            integer  = constants.toScanModeCode(intent.getIntExtra(constants.extraScanMode, constants.stateError));
            integer2 = constants.toScanModeCode(intent.getIntExtra(constants.extraPreviousScanMode, constants.stateError));
            //
            synchronized (statusListeners)
            {
                // A repeated scan mode does not notify the listeners again.
                if (lastMode != integer)
                {
                    lastMode = integer;
                    //
                    for (final Object listener : statusListeners)
                        if (listener != null)
                            try { ((ProgressListener) listener).onDone(); } catch (final Throwable thr) { }
                }
            }
        }

        else if (action.equals(constants.actionLocalNameChanged))
        {
            string = intent.getStringExtra(constants.extraLocalName);
            synchronized (statusListeners)
            {
                // A null lastName always counts as a change, so the first name received is always
                // stored.
                if (lastName == null || !lastName.equals(string))
                {
                    lastName = string;
                    //
                    for (final Object listener : statusListeners) { }
                }
            }
        }

        else if (action.equals(constants.actionDiscoveryStarted))
        {
            // discovery started, whoever requested it
            notifyDiscoveryStarted();
        }

        else if (action.equals(constants.actionFound))
        {
            // An rssi of -1 stands for "unknown"; updateFields then keeps any signal already
            // stored. The short is widened to int.
            string  = intent.getStringExtra(constants.extraName);
            object2 = intent.getParcelableExtra(constants.extraClass);
            object  = intent.getParcelableExtra(constants.extraDevice);
            sinteger = intent.getShortExtra(constants.extraRssi, (short) -1);
            // A found broadcast without a device extra is dropped.
            if (object == null) return;
            //
            try
            {
                // The broadcast's name and class fill in a new device. An existing device keeps
                // its non-null name, and keeps its class when the class reads as BLACK.
                device = getOrAddDevice(object, string, colorOf(object2), sinteger);
                //
                synchronized (connectionListeners)
                {
                    for (final Object listener : connectionListeners)
                        if (listener != null)
                            try { ((AdapterListener) listener).onDeviceDiscovered(device); } catch (final Throwable thr) { }
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionDiscoveryFinished))
        {
            // take current state and clear the flag so a next discovery start will be notified again
            boolean state = cancelled.get();
            // The cancelled flag is read before discovering is cleared. Clearing discovering lets
            // the next discovery start notify again.
            discovering.set(false);
            //
            synchronized (connectionListeners)
            {
                for (final Object listener : connectionListeners)
                    if (listener != null)
                        try { ((AdapterListener) listener).onDiscoveryFinished(state); } catch (final Throwable thr) { }
            }
        }

        else if (action.equals(constants.actionNameChanged))
        {
            object  = intent.getParcelableExtra(constants.extraDevice);
            string  = intent.getStringExtra(constants.extraName);
            // Name changes for devices not yet known are ignored; unlike the other branches, this
            // one does not add the device.
            if (object == null || string == null || (device = findDevice(object)) == null)
                return;
            //
            synchronized (device)
            {
                // The cached name is compared under the device lock. An unchanged name returns
                // early, so listeners hear only real changes.
                if ((object = device.getCachedName()) == null || !((String) object).equals(string))
                    device.setCachedName(string);
                else return;
            }
            //
            synchronized (deviceListeners)
            {
                // Listeners are called after the device lock is released.
                for (final Object listener : deviceListeners)
                    if (listener != null)
                        try { ((DeviceListener) listener).onNameChanged(device, string); } catch (final Throwable thr) { }
            }
        }

        else if (action.equals(constants.actionPairingRequest))
        {
            object  = intent.getParcelableExtra(constants.extraDevice);
            integer = constants.toPairingVariantCode(intent.getIntExtra(constants.extraPairingVariant, constants.pairingVariantPin));
            integer = intent.getIntExtra(constants.extraPasskey, Integer.MIN_VALUE);
            if (object == null) return;
            //
            try
            {
                device = getDevice(object);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null);
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionPairingCancel))
        {
            object = intent.getParcelableExtra(constants.extraDevice);
            if (object == null) return;
            //
            try
            {
                device = getDevice(object);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null);
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionBondStateChanged))
        {
            integer  = constants.toBondStateCode(intent.getIntExtra(constants.extraBondState, constants.deviceError));
            integer2 = constants.toBondStateCode(intent.getIntExtra(constants.extraPreviousBondState, constants.deviceError));
            integer  = intent.getIntExtra(constants.extraReason, 0);
            object   = intent.getParcelableExtra(constants.extraDevice);
            if (object == null) return;
            //
            try
            {
                // getDevice adds the device to the known list if it was not there yet.
                device = getDevice(object);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null)
                            try { ((DeviceListener) listener).onDeviceFound(device); } catch (final Throwable thr) { }
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionAclConnected))
        {
            object = intent.getParcelableExtra(constants.extraDevice);
            if (object == null) return;
            //
            try
            {
                device = getDevice(object);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null);
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionAclDisconnected))
        {
            object = intent.getParcelableExtra(constants.extraDevice);
            if (object == null) return;
            //
            try
            {
                device = getDevice(object);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null)
                            try { ((DeviceListener) listener).onDeviceBonded(device); } catch (final Throwable thr) { }
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionAclDisconnectRequested))
        {
            object = intent.getParcelableExtra(constants.extraDevice);
            if (object == null) return;
            //
            try
            {
                device = getDevice(object);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null)
                            try { ((DeviceListener) listener).onDeviceRemoved(device); } catch (final Throwable thr) { }
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionDisappeared))
        {
            object = intent.getParcelableExtra(constants.extraDevice);
            if (object == null) return;
            //
            try
            {
                device = getDevice(object);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null);
                }
            }
            catch (final Throwable thr) { }
        }

        else if (action.equals(constants.actionClassChanged))
        {
            object  = intent.getParcelableExtra(constants.extraDevice);
            object2 = intent.getParcelableExtra(constants.extraClass);
            if (object == null) return;
            //
            devClass  = new DeviceClass(integer = colorOf(object2));
            try
            {
                device    = getOrAddDevice(object, null, integer, -1);
                //
                synchronized (deviceListeners)
                {
                    for (final Object listener : deviceListeners)
                        if (listener != null)
                            try { ((DeviceListener) listener).onDeviceClassChanged(device, devClass); } catch (final Throwable thr) { }
                }
            }
            catch (final Throwable thr) { }
        }
    }
}

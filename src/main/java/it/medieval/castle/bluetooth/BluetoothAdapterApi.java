package it.medieval.castle.bluetooth;

import java.util.UUID;

/**
 * Contains the interface to a generic Bluetooth device: it allows the client to connect
 * to remote devices, to discover other devices in range and to check the status of the
 * current device
 */
public interface BluetoothAdapterApi extends BluetoothDeviceInfo {

	/**
	 * Attach the given device listener to this adapter
	 * 
	 * @param listener the listener to attach
	 */
	void addDeviceListener(DeviceListener listener);
	
	/**
	 * Removes the given device listener from this adapter
	 * 
	 * @param listener the listener to detach
	 */
	void removeDeviceListener(DeviceListener listener);
	
	/**
	 * Attach the given progress listener to this adapter
	 * 
	 * @param listener the listener to attach
	 */
	void addProgressListener(ProgressListener listener);
	
	/**
	 * Removes the given progress listener from this adapter
	 * 
	 * @param listener the listener to detach
	 */
	void removeProgressListener(ProgressListener listener);
	
	/**
	 * Attach the given adapter listener to this adapter
	 * 
	 * @param listener the listener to attach
	 */
	void addAdapterListener(AdapterListener listener);
	
	/**
	 * Removes the given adapter listener from this adapter
	 * 
	 * @param listener the listener to detach
	 */
	void removeAdapterListener(AdapterListener listener);
	
	/**
	 * @return the current connection state
	 */
	int getConnectionState();
	
	/**
	 * Enables or disables the adapter
	 * 
	 * @param enabled {@code true} to enable the local adapter, {@code false} to disable it
	 * @return {@code true} if the operation succeeded
	 */
	boolean setEnabled(boolean enabled);
	
	/**
	 * @return {@code true} if a device discovery is running
	 */
	boolean isDiscovering();
	
	/**
	 * Creates a new remote device to be used as a parameter for {@link #openSocket(RemoteDevice, UUID)} 
	 * method.
	 * 
	 * @param address the address of the remote device to setup (MAC resource string)
	 * @param name a display name for the device
	 * @param deviceClass the class of the newly created device descriptor
	 * @return the newly created {@link RemoteDevice} instance
	 */
	RemoteDevice createDevice(String address, 
							  String name, 
							  int deviceClass);
	
	/**
	 * @return the device corresponding to the given Bluetooth hardware address
	 */
	RemoteDevice getRemoteDevice(String address);
	
	/**
	 * Opens a Bluetooth socket corresponding to the device and the service UUID.
	 * 
	 * @param device the device descriptor to setup the connection to
	 * @param uuid the service's UUID to try the connection to
	 * @return the newly opened {@link BluetoothSocket} instance
	 */
	BluetoothSocket openSocket(RemoteDevice device, UUID uuid);
	
	/**
	 * @return an array with all the currently bonded devices
	 */
	RemoteDevice[] getBondedDevices();
	
	/**
	 * @return an array with all the currently connected devices
	 */
	RemoteDevice[] getConnectedDevices();
		
	/**
	 * Check if the given profile is connected or not
	 * 
	 * @param profile the identifier of the profile
	 * @return {@code true} if the given profile ID is connected
	 */
	boolean isProfileConnected(int profile);
	
	/**
	 * Check if the given profile is supported
	 * 
	 * @param profile the identifier of the profile
	 * @return {@code true} if the given profile ID is supported
	 */
	boolean isProfileSupported(int profile);
		
	/**
	 * @return {@code true} if enabling the adapter has been requested
	 */
	boolean isEnableRequested();
	
	/**
	 * Starts a device discovery.
	 * 
	 * @return {@code true} if the discovery started
	 */
	boolean startDiscovery();
	
	/**
	 * Cancels a running device discovery.
	 * 
	 * @return {@code true} if the discovery was cancelled
	 */
	boolean cancelDiscovery();
	
	/**
	 * @return {@code true} if the Bluetooth system is in ENABLED state
	 */
	boolean isEnabled();
	
	/**
	 * @return the current scan mode of the local device
	 */
	int getScanMode();
}

package it.medieval.castle.bluetooth;

/**
 * Gets notified of events regarding remote Bluetooth devices
 */
public interface DeviceListener {

	/**
	 * Fired when a new remote Bluetooth is found
	 * 
	 * @param device the device descriptor of the newly found device
	 */
	void onDeviceFound(RemoteDevice device);
	
	/**
	 * Fired when a device name has been resolved
	 * 
	 * @param device the device whose name has changed
	 * @param newName the new name of the device
	 */
	void onNameChanged(RemoteDevice device, String newName);
	
	/**
	 * Fired when the device class of an object has been reported to be
	 * somewhat changed compared to the old attributes
	 * 
	 * @param device the object whose class has changed
	 * @param clazz the new device class descriptor object
	 */
	void onDeviceClassChanged(RemoteDevice device, DeviceClass clazz);
	
	/**
	 * Fired when a particular device has been bonded to local device
	 * 
	 * @param device the device that has been bonded
	 */
	void onDeviceBonded(RemoteDevice device);
	
	/**
	 * Fired when a particular device has been removed
	 * 
	 * @param device the device that has been removed
	 */
	void onDeviceRemoved(RemoteDevice device);
}

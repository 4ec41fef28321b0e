package it.medieval.castle.bluetooth;

/**
 * It represents the interface to a Bluetooth device which provides information
 * regarding its hardware configuration
 */
public interface BluetoothDeviceInfo {
	
	/**
	 * @return the Bluetooth hardware address of the device
	 */
	String getAddress();
	
	/**
	 * @return the identity/class of the bluetooth device
	 */
	DeviceClass getDeviceClass();
	
	/**
	 * @return the name of the device
	 */
	String getName();
	
	/**
	 * Check if an UUID is listed in a device's service records
	 * 
	 * @param uuid the service's UUID to check
	 * @return {@code true} if the given UUID was present on the remote device's service records 
	 */
	boolean hasUuid(String uuid);
	
}

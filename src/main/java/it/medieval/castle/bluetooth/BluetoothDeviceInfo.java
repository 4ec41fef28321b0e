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
	 * Set the name of the device (a user alias for a remote device)
	 * 
	 * @param name the new name
	 * @return {@code true} if the name was changed
	 */
	boolean setName(String name);
	
}

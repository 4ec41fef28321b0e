package it.medieval.castle.bluetooth;

/**
 * The interface representing a remote Bluetooth device
 */
public interface RemoteDevice extends BluetoothDeviceInfo {

	/**
	 * Read the name of the remote device.
	 *
	 * @param cacheValue {@code true} if querying a cached name value is acceptable
	 * @return the name
	 */
	String readName(boolean cacheValue);
	
	/**
	 * Read the device class of the remote device. 
	 *
	 * @param cacheValue {@code true} if querying a cached class is acceptable
	 * @return the class
	 */
	DeviceClass readDeviceClass(boolean cacheValue);
	
	/**
	 * @return the pairing (bond) state of the remote device
	 */
	int getBondState();
}

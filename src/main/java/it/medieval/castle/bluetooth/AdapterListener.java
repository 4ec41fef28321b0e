package it.medieval.castle.bluetooth;

/**
 * Gets notified of events regarding the local Bluetooth adapter
 */
public interface AdapterListener {
	
	/**
	 * Fired when the Bluetooth radio is turned from ON to OFF and vice versa
	 * 
	 * @param powered {@code true} if the device is powered
	 */
	void onPowerChanged(boolean powered);
	
	/**
	 * Fired when a connection to a remote device has been opened
	 * 
	 * @param device the device for which a connection has been established
	 */
	void onDeviceConnected(RemoteDevice device);
	
	/**
	 * Fired when the scanning for remote devices has been terminated
	 */
	void onScanFinished();
}

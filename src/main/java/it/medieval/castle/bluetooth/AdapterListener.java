package it.medieval.castle.bluetooth;

/**
 * Gets notified of events regarding the local Bluetooth adapter
 */
public interface AdapterListener {
	
	/**
	 * Fired when the device discovery has finished
	 * 
	 * @param cancelled {@code true} if the discovery was cancelled
	 */
	void onDiscoveryFinished(boolean cancelled);
	
	/**
	 * Fired when a remote device has been found by the discovery
	 * 
	 * @param device the device found
	 */
	void onDeviceDiscovered(RemoteDevice device);
	
	/**
	 * Fired when a device discovery has started
	 */
	void onDiscoveryStarted();
}

package it.medieval.castle.bluetooth;

import java.io.Closeable;

/**
 * A closeable Bluetooth channel
 */
public interface BluetoothChannel extends Closeable {
	
}

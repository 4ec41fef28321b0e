package it.medieval.castle.bluetooth;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Defines an interface to a {@link BluetoothChannel} which provides input and
 * output streams for read and write data to remote entity.
 */
public interface BluetoothSocket extends BluetoothChannel {
	
	/**
	 * @return the InputStream of this socket
	 */
	InputStream getInputStream();
	
	/**
	 * @return the OutputStream of this socket
	 */
	OutputStream getOutputStream();
	
	/**
	 * @return {@code true} if this socket is connected
	 */
	boolean isConnected();
		
	/**
	 * @return {@code true} if this socket is secured
	 */
	boolean isSecure();
}

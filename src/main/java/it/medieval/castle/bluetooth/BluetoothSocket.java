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
	 * Connects the socket and marks it as open.
	 * 
	 * @return {@code true}
	 */
	boolean connect();
		
	/**
	 * @return {@code true} if this socket is open
	 */
	boolean isOpen();
}

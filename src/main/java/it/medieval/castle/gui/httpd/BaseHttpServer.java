/*
 * Opens a listening socket on the loopback address, on a port the system picks, and starts a
 * daemon listener thread that hands each accepted connection to a ConnectionHandler. Subclasses
 * supply serve, which builds a Response from the parsed request, and sendResponse, which writes
 * it.
 */
package it.medieval.castle.gui.httpd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

abstract class BaseHttpServer {
	final ServerSocket serverSocket;
	private final int port;
	private final Thread listenerThread;

	public BaseHttpServer() throws IOException {
		final InetAddress address = InetAddress.getByName("127.0.0.1");
		
		// Any free port, default backlog
		this.serverSocket = new ServerSocket(0, 0, address);
		this.port = this.serverSocket.getLocalPort();
		
		this.listenerThread = new Thread(new ListenerLoop(this));
		this.listenerThread.setDaemon(true);
		this.listenerThread.start();
	}
	
	protected abstract Response serve(final Socket socket, final String uri, final String method, final Properties header);
	
	protected abstract void sendResponse(final Response response);
	
	
	/**
	 * Closing the socket makes accept in ListenerLoop throw, which ends its loop so the join
	 * returns. Interruption of the calling thread is swallowed.
	 */
	protected final void shutdown() {
		try {
			this.serverSocket.close();
			this.listenerThread.join();
		} catch (IOException | InterruptedException ex) {
			// Nothing to do
		}
	}
	
	protected final String getRootUrl() {
		return "http://127.0.0.1:" + Integer.toString(port) + "/";
	}
}

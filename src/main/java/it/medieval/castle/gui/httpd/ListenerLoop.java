/*
 * Accepts connections until the server socket is closed, starting a ConnectionHandler per
 * connection. The IOException that accept throws on a closed socket is what ends the loop.
 */
package it.medieval.castle.gui.httpd;

import java.io.IOException;

final class ListenerLoop implements Runnable {
	final BaseHttpServer server;
	
	ListenerLoop(final BaseHttpServer server) {
		this.server = server;
	}
	
	@Override
	public final void run() {
		try {
			for (;;) {
				new ConnectionHandler(this.server, this.server.serverSocket.accept());
			}
		} catch (IOException ioe) {
			// Server stopped
		}
	}
}

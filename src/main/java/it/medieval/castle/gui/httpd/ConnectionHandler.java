/*
 * Handles one accepted connection on its own daemon thread, which the constructor starts. It reads
 * one block of at most 8192 bytes, parses the request line and headers from it, and passes method,
 * URI and headers to the server's serve. The result goes to sendResponse. Errors go through
 * sendError, which writes a text reply and then throws InterruptedException, so run unwinds
 * without serving.
 */
package it.medieval.castle.gui.httpd;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.StringTokenizer;

// =======================================================================
//   ConnectionHandler - thread handling connections
// =======================================================================

final class ConnectionHandler implements Runnable {
	final BaseHttpServer server;
	
	private final Socket socket;
	
	// Constructor

	public ConnectionHandler(final BaseHttpServer server, final Socket socket) {
		Thread t;
		
		this.server = server;
		this.socket = socket;
		
		t = new Thread(this);
		t.setDaemon(true);
		t.start();
	}
	
	// Private helpers
	
	private final void parseRequest(final BufferedReader buf, final Properties pre, final Properties header) throws InterruptedException {
		String inLine, uri, line;
		StringTokenizer st;
		int i;
		
		try {
			inLine = buf.readLine();
			
			if (inLine != null) {
				st = new StringTokenizer(inLine);
				
				if (!st.hasMoreTokens()) {
					sendError("400 Bad Request", "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
				}
				
				pre.put("method", st.nextToken());
				
				if (!st.hasMoreTokens()) {
					sendError("400 Bad Request", "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
				}
				
				// Decode the URI
				
				uri = URLDecoder.decode(st.nextToken(), "UTF-8");
				
				if (st.hasMoreTokens()) {
					// If there's another token, it's protocol version, followed by HTTP headers. Ignore version but parse headers.
					
					while ((line = buf.readLine()) != null && ((line = line.trim()).length() > 0)) {
						i = line.indexOf(':');
						
						if (i >= 0) {
							header.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
						}
					}
				}
				
				// When the first line is missing, neither property is set, so serve gets a null
				// method and answers 501.
				pre.put("uri", uri);
			}
		} catch (IOException ioe) {
			sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
		}
	}
	
	private final void sendError(final String status, final String msg) throws InterruptedException {
		new TextResponse(this.socket, status, msg).send();
		// Used only as a control signal to unwind run, which catches it and stops; no thread was
		// interrupted.
		throw new InterruptedException();
	}

	@Override
	public final void run() {
		int bufsz;
		byte[] buf;
		int rlen;
		InputStream is;
		Properties pre, header;
		BufferedReader hin;
		ByteArrayInputStream bis;
		String uri, method;
		Response r;
		
		try {
			is = this.socket.getInputStream();
			
			if (is != null) {
				bufsz = 8192;
				buf = new byte[bufsz];
				// Only this one read is parsed, so the request line and headers must arrive within
				// it. A read of zero or less closes the socket without a reply.
				rlen = is.read(buf, 0, bufsz);
				
				if (rlen > 0) {
					bis = new ByteArrayInputStream(buf, 0, rlen);
					// InputStreamReader here uses the platform default charset.
					hin = new BufferedReader(new InputStreamReader(bis));
					pre = new Properties();
					header = new Properties();
					
					// Read the request and headers
					
					parseRequest(hin, pre, header);
					
					// Get the URI & method, and pass all to serve()
					
					method = pre.getProperty("method");
					uri = pre.getProperty("uri");
					
					// serve and sendResponse both run on this thread, so a long streaming transfer
					// occupies it rather than the listener.
					r = this.server.serve(this.socket, uri, method, header);
					
					if (r == null) {
						sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: Serve() returned a null response.");
					}
					
					server.sendResponse(r);
				} else {
					this.socket.close();
				}
			}
		} catch (IOException ioe) {
			try {
				sendError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
			} catch (Throwable t) {
				// Nothing to do
			}
		} catch (InterruptedException ie) {
			// Nothing to do
		}
	}
}

/*
 * Writes an HTTP/1.1 response straight to the socket: status line, Content-Type, a Date header
 * unless one was added, the added headers and a blank line. The body is then pulled through the
 * subclass's read. It is sized by Content-Length when that header was added and chunked otherwise.
 * send closes the socket in its finally block, so each connection carries one response.
 */
package it.medieval.castle.gui.httpd;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

// =======================================================================
//   Response - Base http response
// =======================================================================

abstract class Response {
	private static final byte[] CRLF = "\r\n".getBytes();
	/**
	 * SimpleDateFormat keeps mutable state, and this instance is shared, so the format call
	 * synchronizes on it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public final Socket socket;
	public final String status;
	public final String mimeType;
	public final Properties headers;
	
	// Constructor
	
	public Response(final Socket socket, final String status, final String mimeType) {
		this.socket = socket;
		this.status = status;
		this.mimeType = mimeType;
		this.headers = new Properties();
	}
	
	// Private methods
	
	private final void writeHeaders(final OutputStream os) {
		Enumeration e;
		PrintWriter pw;
		String key, value;
		
		pw = new PrintWriter(os);
		pw.print("HTTP/1.1 " + this.status + " \r\n");
		
		if (this.mimeType != null) {
			pw.print("Content-Type: " + this.mimeType + "\r\n");
		}
		
		if ((this.headers == null) || (this.headers.getProperty("Date") == null)) {
			synchronized (DATE_FORMAT) {
				pw.print("Date: " + DATE_FORMAT.format(new Date()) + "\r\n");
			}
		}
		
		if (this.headers != null) {
			// Headers come out in the Properties hash order, not in the order addHeader was
			// called.
			for (e = this.headers.keys(); e.hasMoreElements() ;) {
				key = (String)e.nextElement();
				value = this.headers.getProperty(key);
				
				pw.print(key + ": " + value + "\r\n");
			}
		}
		
		pw.print("\r\n");
		pw.flush();
	}
	
	/**
	 * The size is written in hex, for example 8192 becomes "2000\r\n".
	 */
	private static final void writeChunkSize(final OutputStream os, final int size) throws IOException {
		byte[] rb = Integer.toHexString(size).getBytes();
		
		os.write(rb, 0, rb.length);
		os.write(CRLF, 0, CRLF.length);
	}
	
	private static final void writeCrlf(final OutputStream os) throws IOException {
		os.write(CRLF, 0, CRLF.length);
	}
	
	private final void closeSocket() {
		try {
			if (this.socket != null) {
				this.socket.close();
			}
		} catch (Throwable t) {
			// Nothing to do
		}
	}
	
	// Abstract methods
	
	protected abstract boolean canSend();
	
	protected abstract long length() throws IOException;
	
	protected abstract int read(final byte[] buffer, final long maxCount) throws IOException;
	
	protected abstract int bufferSize();
	
	// Public methods
	
	protected final void send() {
		OutputStream os;
		byte[] buff;
		int chunked, bufSize;
		long pending;
		int rd;
		
		try {
			if (this.status == null) {
				throw new Error("sendResponse(): Status can't be null.");
			}
			
			// The body mode depends only on whether a Content-Length header was added; the
			// Transfer-Encoding header is up to the subclass.
			chunked = this.headers.containsKey("Content-Length") ? 0 : 1;
			os = this.socket.getOutputStream();

			writeHeaders(os);

			"STATUS> ".concat(((this.status != null) ? this.status : "(null)"));
			"  MIME> ".concat(((this.mimeType != null) ? this.mimeType : "(null)"));
			"HEADER> ".concat((this.headers != null) ? this.headers.toString() : "(null)");

			if (canSend()) {
				pending = length();
				bufSize = bufferSize();
				buff = new byte[bufSize];
				
				// In length mode, each read asks for at most the pending count: with pending 10000
				// and bufSize 8192 it reads 8192, then 1808. In chunked mode it runs until read
				// returns zero or less or canSend turns false, framing each block as size line,
				// data, CRLF.
				while ((chunked != 0) || (pending > 0)) {
					if (canSend() == false) {
						break;
					}
					
					if ((rd = read(buff, ((chunked == 0) && (pending <= bufSize)) ? pending : bufSize)) <= 0) {
						break;
					}
						
					if (chunked != 0) {
						writeChunkSize(os, rd);
					}
	
					os.write(buff, 0, rd);
	
					if (chunked != 0) {
						writeCrlf(os);
					} else {
						pending -= rd;
					}
				}
			}
			
			// The zero-size last chunk terminates a chunked body. It is written even when the loop
			// stopped early.
			if (chunked != 0) {
				writeChunkSize(os, 0);
				writeCrlf(os);
			}
			
			os.flush();
			os.close();
		} catch (IOException ioe) {
			// Nothing to do
		} finally {
			// IOExceptions, such as a client disconnecting, are swallowed, and the socket is
			// closed either way.
			closeSocket();
		}
	}
	
	public final void addHeader(final String dir, final String value) {
		this.headers.put(dir, value);
	}
}

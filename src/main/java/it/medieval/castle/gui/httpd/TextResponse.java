/*
 * Plain-text reply that serve and ConnectionHandler use for errors, with the message held as UTF-8
 * bytes in memory. No Content-Length is added, so send writes it chunked, in blocks of up to 1024
 * bytes. If the text cannot be encoded (for example when it is null), body is null and canSend is
 * false, so only the headers and the terminating chunk go out.
 */
package it.medieval.castle.gui.httpd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

final class TextResponse extends Response {
	public final InputStream body;
	
	// Constructor
	
	public TextResponse(final Socket socket, final String status, final String text) {
		super(socket, status, "text/plain");
		
		this.body = toStream(text);
	}
	
	// Private helpers
	
	private static final InputStream toStream(final String text) {
		InputStream is = null;
		
		try {
			is = new ByteArrayInputStream(text.getBytes("UTF-8"));
		} catch (Throwable th) {
			// Nothing to do
		}
		
		return is;
	}
	
	// Response methods
	
	@Override
	protected final int read(final byte[] buffer, final long maxCount) throws IOException {
		return this.body.read(buffer, 0, (int)maxCount);
	}
	
	@Override
	protected final boolean canSend() {
		return this.body != null;
	}
	
	@Override
	protected final int bufferSize() {
		return 1024;
	}

	@Override
	protected final long length() throws IOException {
		return this.body.available();
	}
}

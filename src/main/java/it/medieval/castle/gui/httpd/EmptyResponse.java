/*
 * Headers-only reply that serve uses once the server is stopped: 206 when a range was given,
 * otherwise 200, with Content-Length 0. send writes the headers and then no body.
 */
package it.medieval.castle.gui.httpd;

import java.net.Socket;

final class EmptyResponse extends Response {
	public EmptyResponse(final Socket socket, final String mimeType, final String etag, final ByteRange range) {
		super(socket, (range != null) ? "206 Partial Content" : "200 OK", ((mimeType != null) ? mimeType : "application/octet-stream"));
		
		if ((range != null) && range.hasStart()) {
			final String startStr;
			
			startStr = Long.toString(range.getStart());
			// For example, a start of 500 gives "Content-Range: bytes 500-500/0".
			addHeader("Content-Range", "bytes " + startStr + "-" + startStr + "/0");
		}
		
		addHeader("Accept-Ranges", "bytes");
		addHeader("Content-Length", "0");
		addHeader("ETag", etag);
	}
	
	@Override
	protected final int read(final byte[] buffer, final long maxCount) {
		return -1;
	}
	
	@Override
	protected final boolean canSend() {
		return true;
	}
	
	@Override
	protected final int bufferSize() {
		// With Content-Length 0 and a length of 0, send's loop never runs, so this zero-size
		// buffer is never read into.
		return 0;
	}

	@Override
	protected final long length() {
		return 0;
	}
}

package it.medieval.castle.gui.httpd;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

final class SeekableStreamResponse extends FileStreamResponse {
	final SeekableFileServer owner2;
	
	// Constructor
	
	public SeekableStreamResponse(final SeekableFileServer owner, final Socket socket, final ByteRange range) {
		super(owner, socket, range);
		
		this.owner2 = owner;
	}
	
	// FileStreamResponse methods
	
	@Override
	protected final int read(final byte[] buffer, final long maxCount) throws IOException {
		final InputStream stream = getStream();
		
		// The stream is already positioned by the seek. Returns 0 once the stream is removed, which
		// ends send().
		return ((stream != null) ? stream.read(buffer, 0, (int)maxCount) : 0);
	}
}

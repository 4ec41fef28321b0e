/*
 * Serves an item with random access: each request opens its own seekable stream, positioned at the
 * range start. With a known length it sends Content-Length and Accept-Ranges bytes; with an
 * unknown length it falls back to chunked encoding and no ranges. The stream is registered in
 * activeStreams under the lock, only after checking stopped, so a concurrent stop either prevents
 * registration or closes the stream.
 */
package it.medieval.castle.gui.httpd;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.SeekableInputStream;

import java.io.IOException;
import java.net.Socket;

final class SeekableFileServer extends AbstractFileServer {
	// Constructor

	public SeekableFileServer(final FileItem file, final boolean addExtension) throws IOException {
		super(file, addExtension);
	}
	
	// AbstractFileServer methods
	
	@Override
	protected final Response createResponse(final Socket socket, final ByteRange range) throws Exception {
		SeekableStreamResponse r;
		SeekableInputStream fileChannel;
		long len;

		r = new SeekableStreamResponse(this, socket, range);
		
		// For example, a range resolved to 800-999 of 1000 gives "Content-Range: bytes
		// 800-999/1000" and, below, Content-Length 200.
		if ((range != null) && (this.fileLength >= 0)) {
			len = range.getLength();
			r.addHeader("Content-Range", "bytes " + range.toString());
		} else {
			len = this.fileLength;
		}
		
		// Known length: send Content-Length, otherwise use chunked transfer
		
		if (len >= 0) {
			r.addHeader("Content-Length", Long.toString(len));
			r.addHeader("Accept-Ranges", "bytes");
		} else {
			r.addHeader("Transfer-Encoding", "chunked");
			r.addHeader("Accept-Ranges", "none");
		}
		
		// The file name serves as ETag
		
		r.addHeader("ETag", this.fileName);
		
		// Create and seek the stream in a synchronized block
		
		synchronized (this.activeStreams) {
			if (this.stopped.get()) {
				throw new Exception("Server stopped.");
			}
			
			fileChannel = this.file.openSeekableStream();
			this.activeStreams.put(r, fileChannel);
			
			if (this.stopped.get() == false) {
				// Set the starting position
				
				if (fileChannel.seekTo((range != null) && range.hasStart() ? range.getStart() : 0L) == false) {
					this.activeStreams.remove(r);
					fileChannel.close();
					throw new Exception("Cannot set initial file pointer.");
				}
			}
		}
		
		return r;
	}

	@Override
	public final boolean isSeekable() {
		return true;
	}
}

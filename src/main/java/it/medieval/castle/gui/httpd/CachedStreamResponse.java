/*
 * Streams the cache file that CachingFileServer's writer thread is still filling. A read that
 * reaches the current end of the file waits and retries instead of ending the response. Reads hold
 * the owner's read lock, so they never overlap a write and flush.
 */
package it.medieval.castle.gui.httpd;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

final class CachedStreamResponse extends FileStreamResponse {
	final CachingFileServer owner3;
	
	// Constructor
	
	public CachedStreamResponse(final CachingFileServer owner, final Socket socket) {
		super(owner, socket, null);
		
		this.owner3 = owner;
	}
	
	// FileStreamResponse methods
	
	@Override
	protected final int read(final byte[] buffer, final long maxCount) throws IOException {
		int r;
		InputStream stream;
		
		r = 0;
		
		// A result of 0 or -1 means this reader has caught up with the writer. It sleeps 250 ms
		// and retries while canSend holds and the writer lives; otherwise it returns that value,
		// which ends send. getStream is looked up on every pass, so once stop removes the stream
		// the loop exits.
		while ((stream = getStream()) != null) {
			this.owner3.cacheLock.readLock().lock();
			
			try {
				r = stream.read(buffer, 0, (int)maxCount);
			} finally {
				this.owner3.cacheLock.readLock().unlock();
			}
			
			// Done
			
			if (r > 0) {
				break;
			}
			
			// Check incomplete transfers
			
			try {
				if (canSend() && this.owner3.isWriterAlive()) {
					// Wait for the writer thread to add data
					
					Thread.sleep(250L);
				} else {
					break;
				}
			} catch (Throwable t) {
				// Nothing to do
			}
		}
		
		return r;
	}
}

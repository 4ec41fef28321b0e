/*
 * Serves an item that cannot seek by copying it, on one writer thread, into a cache file and
 * streaming that file to clients as it grows. The first createResponse starts the writer, which
 * appends and flushes each buffer under the write lock. Each response opens its own
 * FileInputStream on the cache file and reads it under the read lock. Responses use chunked
 * encoding with a null range, so a requested range is ignored and the reply is 200. stop marks the
 * server stopped, closes open streams and joins the writer.
 */
package it.medieval.castle.gui.httpd;

import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache.FileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final class CachingFileServer extends AbstractFileServer implements Runnable {
	private final File cacheFile;
	final ReentrantReadWriteLock cacheLock;
	private final AtomicReference writerThread;
	
	// Constructor

	public CachingFileServer(final FileItem file, final boolean addExtension) throws IOException {
		super(file, addExtension);
		
		// A temp file for the full file
		
		this.cacheFile = new File(FileCache.getCacheDir(), "httpd_" + file.getCacheKey());
		
		// Create an empty cache file, deleting any previous one
		
		if (this.cacheFile.exists()) {
			this.cacheFile.delete();
		}
		
		this.cacheFile.createNewFile();

		this.cacheLock = new ReentrantReadWriteLock();
		// Holds the writer Thread, or null before the first request and after stop. Every access
		// synchronizes on this reference object.
		this.writerThread = new AtomicReference();
	}
	
	// Internal helpers
	
	final boolean isWriterAlive() {
		final Thread writerThread;
		
		synchronized (this.writerThread) {
			return (((writerThread = (Thread)this.writerThread.get()) != null) ? writerThread.isAlive() : false);
		}
	}
	
	// AbstractFileServer methods
	
	@Override
	protected final Response createResponse(final Socket socket, final ByteRange range) throws Exception {
		final FileInputStream fileInput;
		CachedStreamResponse r;
		
		synchronized (this.writerThread) {
			// Once stop has cleared the reference, stopped is true, so no second writer is
			// started.
			if ((this.stopped.get() == false) && (this.writerThread.get() == null)) {
				final Thread t = new Thread(this);
				
				this.writerThread.set(t);
				t.start();
			}
		}
		
		r = new CachedStreamResponse(this, socket);
		
		r.addHeader("Transfer-Encoding", "chunked");
		r.addHeader("Accept-Ranges", "none");
		
		// The file name serves as ETag
		
		r.addHeader("ETag", this.fileName);
		
		// Create the stream in a synchronized block
		
		synchronized (this.activeStreams) {
			if (this.stopped.get()) {
				throw new Exception("Server stopped.");
			}
			
			// Reader on the cache file, filled by the writer thread
			
			fileInput = new FileInputStream(this.cacheFile);
			this.activeStreams.put(r, fileInput);
		}
		
		return r;
	}
	
	@Override
	public final void stop(final boolean finalize) {
		super.stop(finalize);
		
		synchronized (this.writerThread) {
			final Thread t;
			
			// Holding the lock while joining makes isWriterAlive callers wait until the writer has
			// exited. The writer checks stopped before every source read, so it leaves after at
			// most one more read.
			if ((t = (Thread)this.writerThread.getAndSet(null)) != null) {
				try {
					t.join();
				} catch (Throwable th) {
					// Nothing to do
				}
			}
		}
	}
	
	@Override
	public final boolean isSeekable() {
		return false;
	}

	@Override
	public final void run() {
		// Buffered copy from the FileItem stream to the cached file
		
		int r;
		byte[] buf;
		InputStream io;
		FileOutputStream fo;
		Lock lock;
		
		io = null;
		fo = null;
		
		try {
			fo = new FileOutputStream(this.cacheFile);
			io = this.file.openStream();
			// The buffer size is the item's extra value under key 57344, the same key
			// FileStreamResponse uses for its send buffer.
			buf = new byte[((Integer)this.file.getExtra(57344)).intValue()];
			lock = this.cacheLock.writeLock();
			
			while (this.stopped.get() == false) {
				// A read of zero or less ends the copy. isWriterAlive then turns false, so waiting
				// readers return once they have drained the file.
				if ((r = io.read(buf)) <= 0) {
					break;
				}
				
				lock.lock();
				
				try {
					fo.write(buf, 0, r);
					fo.flush();
				} finally {
					lock.unlock();
				}
			}
		} catch (Throwable t) {
			// Any failure stops the whole server: running responses end at canSend, and new
			// requests get EmptyResponse.
			this.stopped.set(true);
		} finally {
			MediaUtils.closeStream(io);
			MediaUtils.closeStream(fo);
		}
	}
}

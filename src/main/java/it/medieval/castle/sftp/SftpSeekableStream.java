/*
 * Reads a remote file through an open SFTP handle at an explicit offset, so seeking only moves a
 * stored position. Reads, seeks and close synchronize on the stream, while a separate closed flag
 * lets reads and skips stop without taking the lock. Bulk reads are split into requests of at most
 * 32768 bytes.
 */
package it.medieval.castle.sftp;

import it.medieval.castle.core.ssh.sftp.SftpClient;
import it.medieval.castle.core.ssh.sftp.SftpHandle;
import it.medieval.castle.cache.SeekableInputStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class SftpSeekableStream
	extends SeekableInputStream
{
	// Private fields.
	private long position;
	
	// Private constants.
	private static final int MAX_READ_SIZE = 32768;
	
	// Private final fields.
	private final long length;
	private final byte[] buffer;
	
	private final SftpHandle handle;
	private final SftpClient client;
	
	private final AtomicBoolean closed;
	
	// Constructor.
	SftpSeekableStream(final SftpHandle fHandle, final long fLength) {
		this.position = 0L;
		this.length = fLength;
		// Scratch space used only by the single-byte read, which fills its first byte.
		this.buffer = new byte[16];
		
		this.handle = fHandle;
		this.client = fHandle.getClient();
		this.closed = new AtomicBoolean();
	}
		
	// Overridden methods.
	@Override
	public final synchronized boolean seekTo(final long pos) {
		// Accepts offsets from 0 to length inclusive, or any non-negative offset when the length
		// is unknown (0 or less). With length 100, seekTo(100) succeeds and seekTo(101) fails.
		if ((pos >= 0L) && ((this.length <= 0L) || (pos <= this.length))) {
			this.position = pos;
			return true;
		} else
			return false;
	}
	
	@Override
	public final long length() { return this.length; }
	
	@Override
	public final void close()
		throws IOException {
		this.closed.set(true);
		
		synchronized (this) {
			this.client.closeHandle(this.handle);
		}
	}
	
	@Override
	public final synchronized long position() { return this.position; }
	
	@Override
	public final int read()
		throws IOException {
		if (!this.closed.get()) {
			synchronized (this) {
				if (this.client.readBytes(this.handle, this.position, this.buffer, 0, 1) == 1)
					++this.position;
				else
					return -1;
			}
			// Masking returns the byte as 0 to 255, so the value can never be confused with the -1
			// end marker.
			return this.buffer[0] & 0xFF;
		} else
			return -1;
	}
	
	@Override
	public final int read(final byte[] rBuffer)
		throws IOException {
		return this.read(rBuffer, 0, rBuffer.length);
	}
	
	@Override
	public final int read(final byte[] rBuffer, final int oIndex, int rLength)
		throws IOException {
		if (!this.closed.get()) {
			int index = oIndex;
			int readBytes = 0;
			int result = 0;
			
			for ( ; rLength > 0; ) {
				synchronized (this) {
					// A request for 70000 bytes is issued as 32768, 32768 and 4464.
					final int toRead = (rLength > MAX_READ_SIZE) ? MAX_READ_SIZE : rLength;
					readBytes = this.client.readBytes(this.handle, this.position, rBuffer, index, toRead);
					
					// Data that arrives after close is discarded. An empty first chunk returns -1,
					// while a short read later returns the bytes gathered so far.
					if ((readBytes > 0) && !this.closed.get()) {
						this.position += readBytes;
						index += readBytes;
						result += readBytes;
						rLength -= readBytes;
					} else if (result == 0)
						return -1;
					else
						break;
				}
			}
			return result;
		} else
			return -1;
	}
	
	@Override
	public final long skip(final long toSkip) {
		long result = 0L;
		
		if (!this.closed.get() && (toSkip > 0L))
			synchronized (this) {
				// When the length is known, the skip is clamped to the bytes left before length.
				result = (this.length > 0L) ? (this.length - this.position) : toSkip;
				
				if (toSkip < result)
					result = toSkip;
				
				// With length 100 and position 90, skip(50) advances by 10.
				this.position += result;
			}
		return result;
	}
}

/*
 * InputStream with random access. mark and reset are built on position() and seekTo, and skip
 * advances in int-sized chunks through the transform hook.
 */
package it.medieval.castle.cache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public abstract class SeekableInputStream extends InputStream {
	private AtomicLong markPosition = new AtomicLong();
	
	// Hook used by skip(): returns how many of the requested bytes were advanced
	protected int transform(int value) throws IOException {
		return value;
	}
	
	public abstract boolean seekTo(long position) throws IOException;
	public abstract long length() throws IOException;
	public abstract long position() throws IOException;
	
	@Override
	public void mark(int readLimit) {
		// readLimit is ignored. If position() fails, the previous mark is kept.
		try {
			markPosition.set(position());
		} catch (IOException exc) { ; }
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
	public void reset() throws IOException {
		seekTo(markPosition.get());
	}
	
	@Override
	public long skip(long n) throws IOException {
		long count = 0;
		while (n > 0) {
			// Requests above Integer.MAX_VALUE are split; 3,000,000,000 becomes Integer.MAX_VALUE,
			// then 852,516,353.
			int ilen = (int)((n > Integer.MAX_VALUE) ? Integer.MAX_VALUE : n);
			ilen = transform(ilen);
			// Stops as soon as the hook reports no progress, returning the total reached so far.
			if (ilen <= 0)
				break;
			n -= ilen;
			count += ilen;
		}
		return count;
	}
}

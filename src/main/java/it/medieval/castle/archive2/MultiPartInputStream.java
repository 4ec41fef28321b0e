/*
 * Presents the parts of an ItemChain as one continuous stream, starting at a given part index.
 * Reads and skips go to the current part, and when that part reports end of data the next one is
 * opened via openAt, until the index reaches the part count. Mark, reset, available and close act
 * only on the part open at that moment.
 */
package it.medieval.castle.archive2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the parts of an {@link ItemChain} one after the other as a single stream.
 */
final class MultiPartInputStream extends InputStream {
	private final ItemChain source;
	private int partIndex;
	private final int partCount;
	private InputStream current;
	
	protected MultiPartInputStream(ItemChain archiveItem, int partIndex) throws IOException {
		this.source = archiveItem;
		this.partCount = this.source.getCompressionMethod();
		this.partIndex = partIndex;
		this.current = this.source.openAt(this.partIndex);
	}
	
	/**
	 * Updates the current stream for reading the next volume
	 * @return	true on success, false if there are no more volumes
	 */
	private final boolean nextPart() throws IOException {
		// The index is advanced before the check, so with a part count of 3 and index 2 this
		// returns false without closing the last part.
		if (++this.partIndex >= this.partCount) return false;
		
		try {
			this.current.close();
		} catch (Exception e) {
			// failure to close the finished part is ignored
		} finally {
			this.current = null;
		}
		
		this.current = this.source.openAt(this.partIndex);
		return true;
	}

	@Override
	public final int available() throws IOException {
		return this.current.available();
	}
	
	@Override
	public final void close() throws IOException {
		this.current.close();
	}
	
	@Override
	public final void mark(int readLimit) {
		this.current.mark(readLimit);
	}

	@Override
	public final boolean markSupported() {
		return this.current.markSupported();
	}

	@Override
	public final int read() throws IOException {
		int ret = -1;

		while (true) {
			int v = this.current.read();
			if (v == -1) {
				if (!this.nextPart()) break;
			} else {
				ret = v;
				break;
			}
		}
		return ret;
	}

	@Override
	public final int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		int ret = 0;
		
		int roff = off;
		int rlen = len;
		// Keeps reading across part boundaries until len bytes are filled; end of data gives -1
		// only when nothing at all was read, otherwise the partial count is returned.
		while (rlen > 0) {
			int ri = -1;
			while (true) {
				ri = this.current.read(b, roff, rlen);
				if (ri > 0) break;
				if (this.nextPart()) continue;
				
				if (ret == 0) ret = -1;
				return ret;
			}
			
			ret += ri;
			roff += ri;
			rlen -= ri;
		}
		return ret;
	}

	@Override
	public final void reset() throws IOException {
		this.current.reset();
	}

	@Override
	public final long skip(long n) throws IOException {
		long ret = 0;

		long len = n;
		while (len > 0) {
			long ri = -1;
			while (true) {
				ri = this.current.skip(len);
				// A part may report more than was asked for; the count is clamped so len never
				// goes negative.
				if (ri > len) ri = len;
				if (ri > 0) break;
				if (this.nextPart()) continue;

				return ret;
			}

			ret += ri;
			len -= ri;
		}
		return ret;
	}

}

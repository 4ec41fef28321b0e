package it.medieval.castle.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * This {@link InputStream} implementation provides an internal buffer
 * that is to be filled any time new bytes are necessary.
 * <p>
 * Sub-classes must implement all the appropriate content refilling.
 * 
 */
public class ResettableInputStream extends InputStream {
	// -------- Instance fields --------

	/** The internal buffer used to read data from. */
	protected byte[] buffer = null;
	/** The last position read into {@link #buffer}. */
	protected int position = 0;
	/** The current limit of {@link #buffer}, or -1 if it has to be refilled. */
	protected int limit = -1;
	/** Counter of total bytes read until now. */
	protected int totalRead = 0;
	/** {@code true} when the {@link #close()} method has been called, {@code false} otherwise. */
	protected boolean closed = false;

	/**
	 * Attempts a refill of the buffer.
	 * <p>
	 * Sub-classes may override this method.
	 * 
	 * @return	{@code true} if the buffer is now filled with new data,
	 * 			{@code false} otherwise (probably there's no more data
	 * 			to fill the buffer).
	 */
	protected boolean refill() throws IOException {
		// Overrides must leave buffer non-null with position below limit before returning true,
		// because read(), read(byte[], int, int) and skip index the buffer right after.
		return true;
	}

	// -------- Instance method(s) --------

	/**
	 * Resets the position and limit of the internal buffer.
	 */
	private synchronized void getBytes() {
		// A limit of -1 makes getDigest report true, so the next read refills first.
		position = 0;
		limit = -1;
	}

	/**
	 * Returns an indicator telling whether this instance needs to [re]fill its
	 * internal buffer with new data (the returned value is {@code true}) or
	 * current buffer can be used as it has not reached its limit yet.
	 * 
	 * @return	{@code true} if a call to {@link #refill()} should be performed,
	 * 			{@code false} if no refilling is necessary.
	 */
	private final synchronized boolean getDigest() {
		// Also true once position reaches limit, meaning the buffered bytes are used up.
		return ( buffer == null ) || ( limit == -1 ) || ( position >= limit );
	}

	/**
	 * Resets the buffer state and marks this input stream as closed.
	 */
	@Override
	public synchronized void close() throws IOException {
		// Restore initial state of this object before returning:
		getBytes();
		// After this, read returns -1 and skip returns 0.
		closed = true;
	}

	/**
	 * Returns the number of bytes that were read from this input stream.
	 * 
	 * @return {@code int} value indicating the number of bytes that were read
	 * 		from this input stream since it was first created.
	 */
	public final synchronized int getBytesRead() {
		return totalRead;
	}

	/**
	 * Returns the closed state of this stream.
	 * 
	 * @return {@code true} if the {@link #close()} method of
	 * 		this instance has already been called, {@code false}
	 * 		otherwise.
	 */
	public final synchronized boolean isClosed() {
		// Return an indicator of the current state of the stream:
		return this.closed;
	}

	@Override
	public final synchronized int read() throws IOException {
		// If the end of the Stream has already been reached, return:
		if( isClosed() || getDigest() && !refill() ) return -1;

		// Increment amount of read bytes count and return the next byte:
		totalRead++;
		// Masked to 0..255 so a 0xFF byte is not confused with the -1 end-of-stream result.
		return (int) buffer[position++] & 0x000000FF;
	}

	@Override
	public final int read( byte[] b ) throws IOException {
		// A null array passes -1 so the call reaches the null check and throws
		// NullPointerException, unless the stream is closed.
		return read( b, 0, b != null ? b.length : -1 );
	}

	@Override
	public final int read( byte[] b, final int off, int len ) throws IOException {
		int writePos = off, pCount = 0;

		// Read the stream's data only if it hasn't been marked as closed and the given length
		// is different than zero (otherwise, return immediately in EOF or 0, as appropriate):
		if( isClosed() ) return -1;
		// The closed and zero-length checks run before argument validation, so a closed stream
		// returns -1 and a len of 0 returns 0 even with a null array or a bad offset.
		if( len == 0 ) return 0;
		if( b == null ) throw new NullPointerException( "Input array is null." );

		// Check buffer-length constraints on given input parameters:
		if( ( off < 0 ) || ( len < 0 ) ) throw new IndexOutOfBoundsException( "Negative \"off\" or \"len\" parameter." );
		if( ( off + len ) > b.length ) throw new IndexOutOfBoundsException( "\"off + len\" greater than input buffer size." );

		// Copy one chunk per iteration into input array
		while( len > 0 ) {
			// The lock is held per chunk, not for the whole call, so concurrent readers can
			// interleave chunks.
			synchronized( this ) {
				if( !getDigest() || refill() ) {
					// Copy data available in the internal buffer into the output array:
					final int chunk = ( len <= ( limit - position ) ) ? len : ( limit - position );
					// Each chunk is capped by the bytes left in the buffer: a len of 10 with 4
					// buffered copies 4, refills, then copies the other 6.
					System.arraycopy( buffer, position, b, writePos, chunk );
					len -= chunk;
					writePos += chunk;
					pCount += chunk;

					// Increment amount of read bytes count and then loop:
					position += chunk;
					totalRead += chunk;
					continue;
				}

				// No more bytes are available: return -1 if no byte has yet been read:
				if( pCount == 0 ) return -1;
			}
			// Reached only when a refill fails after some bytes were copied; that partial count is
			// returned.
			break;
		}

		// Return number of read bytes effectively copied into given array:
		return pCount;
	}

	@Override
	public final long skip( long n ) throws IOException {
		long skipped = 0L;

		// Verify if the reading may continue:
		if( isClosed() || ( n <= 0L ) ) return skipped;

		// Build a counter from input value and skip chunk by chunk until its value reaches zero
		int sbCount = (int) ( n & 0x000000007FFFFFFF );
		// Only the low 31 bits of n are used, so n = 0x100000005 skips at most 5 bytes. Skipping
		// ends early, without error, when a refill fails.
		while( sbCount > 0 ) {
			synchronized( this ) {
				// Skip the data available in the internal buffer, refilling it when needed:
				if( !getDigest() || refill() ) {
					final int chunk = ( sbCount <= ( limit - position ) ) ? sbCount : ( limit - position );
					sbCount -= chunk;
					skipped += (long) chunk;

					// Increment amount of read bytes count and then loop:
					position += chunk;
					// totalRead counts skipped bytes as well as read ones.
					totalRead += chunk;
					continue;
				}
			}

			// The end of the stream has been reached:
			break;
		}

		// Return amount of bytes that have been actually skipped on the input stream:
		return skipped;
	}
}

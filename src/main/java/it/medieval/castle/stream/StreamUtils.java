package it.medieval.castle.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * A class containing utility methods that are related to streams and buffers.
 * 
 */
public final class StreamUtils {
	/**
	 * Attempts to read as many bytes as are requested in the given buffer,
	 * thus telling how much data has really been read.
	 * 
	 * @param in	The {@link InputStream} to read data from.
	 * @param b		The buffer which read data should be copied into.
	 * @return		The number of bytes which actually have been read.
	 * 				If zero bytes have been read, then {@code -1} is returned.
	 * @throws IOException
	 * 				If some IOException occurred while reading from the stream.
	 */
	public static final int readFully( InputStream in, byte[] b ) throws IOException {
		// A null array throws NullPointerException here. An empty one returns 0, not -1, because
		// the loop never runs.
		return readFully( in, b, 0, b.length );
	}

	/**
	 * Attempts to read as many bytes as are requested in the given buffer,
	 * thus telling how much data has really been read.
	 * 
	 * @param in		The {@link InputStream} to read data from.
	 * @param b			The buffer which read data should be copied into.
	 * @param off		The offset of the destination buffer where to begin storage.
	 * @param len		The maximum number of bytes that should be read.
	 * @return			The number of bytes which actually have been read.
	 * 					If zero bytes have been read, then {@code -1} is returned.
	 * @throws IOException
	 * 					If some IOException occurred while reading from the stream.
	 */
	public static final int readFully( InputStream in, byte[] b, int off, int len ) throws IOException {
		// n counts the bytes copied so far; -1 is returned only when nothing was copied.
		int n = 0;

		// Perform the reading operation in a loop:
		while( len > 0 ) {
			// Read as many bytes as available from the inputStream:
			final int chunk = in.read( b, off, len );

			// If the end of the stream has been reached, return immediately:
			if( chunk <= 0 ) return n == 0 ? -1 : n;

			// Increment amount of read bytes count:
			n += chunk;

			// Update counters and loop again:
			len -= chunk;
			// Each partial read moves the window: a len of 10 with a first read of 6 continues at
			// off + 6 for 4 bytes. A read returning 0 is treated like the end of the stream.
			off += chunk;
		}

		// All the bytes have been read and copied into the destination buffer: return:
		return n;
	}

	/**
	 * Attempts to skip as many bytes as are requested to be bypassed.
	 * 
	 * @param in	The {@link InputStream} to read data from.
	 * @param n		The number of bytes that have to be discarded from the input stream.
	 * @return		The number of bytes which actually have been discarded from the stream.
	 * @throws IOException
	 * 				If some IOException occurred while reading from the stream.
	 */
	public static final long skipFully( InputStream in, long n ) throws IOException {
		// An n of zero or less returns 0 without calling skip.
		long sbCount = 0;

		// Perform the skipping operation in a loop:
		while( n > 0 ) {
			// Skip as many bytes as possible on the inputStream:
			final long sk = in.skip( n );

			// If the end of the stream has been reached, stop:
			if( sk <= 0 ) break;

			// Update counters and loop again:
			sbCount += sk;
			// The loop ends when in.skip returns 0, so the result can be less than n before the
			// stream has ended.
			n -= sk;
		}

		// Return the number of bytes that have been skipped:
		return sbCount;
	}
}

package it.medieval.castle.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link FilterInputStream} extension whose read and skip methods keep
 * reading from the wrapped stream until the requested amount is reached.
 * 
 */
public final class DelegatingInputStream extends FilterInputStream {
	// ---- Constructor(s) ----

	/**
	 * Builds a new instance of a {@link DelegatingInputStream} by wrapping it around the
	 * specified {@link InputStream}.
	 * 
	 * @param input		The {@link InputStream} object to be wrapped.
	 */
	public DelegatingInputStream( InputStream input ) {
		// Prepare an instance that points to the given InputStream:
		super( input );
	}

	// ---- Public Method(s) ----

	/**
	 * Overrides the {@link FilterInputStream#read(byte[])} method to fill the whole
	 * buffer unless the end of the stream is reached.
	 * 
	 * @param buffer			The data buffer to be filled with a sequence of bytes
	 * 							that are read from the underlying {@link InputStream}.
	 * @return					The number of bytes that have been effectively read,
	 * 							or {@code -1} if no byte could be read.
	 * 							Any return value lower than {@code buffer.length}
	 * 							indicates that the end of the stream has been reached.
	 * @throws IOException		If some I/O error occurs.
	 * @throws NullPointerException
	 * 							If {@code buffer == null}.
	 * @see FilterInputStream#read(byte[])
	 * @see #read(byte[], int, int)
	 */
	@Override
	public final int read( byte[] buffer ) throws IOException {
		// Unlike FilterInputStream.read, this keeps reading until the array is full or the stream
		// ends. An empty array returns 0, and a null one throws NullPointerException.
		return StreamUtils.readFully( in, buffer );
	}

	/**
	 * Overrides the {@link FilterInputStream#read(byte[], int, int)} method to read
	 * the requested number of bytes unless the end of the stream is reached.
	 * 
	 * @param buffer			The data buffer to be filled with a sequence of bytes
	 * 							that are read from the underlying {@link InputStream}.
	 * @param	offset			The offset in the data buffer where data has to be
	 * 							stored once it has been read.
	 * @param	count			The number of bytes of data that this method should
	 *							attempt to read.
	 * @return					The number of bytes that have been effectively read,
	 * 							or {@code -1} if no byte could be read.
	 * 							Any return value lower than {@code count}
	 * 							indicates that the end of the stream has been reached.
	 * @throws IOException		If some I/O error occurs.
	 * @see FilterInputStream#read(byte[], int, int)
	 * @see #read(byte[])
	 */
	@Override
	public final int read( byte[] buffer, int offset, int count ) throws IOException {
		// Returns -1 only when the first read hits the end; a partial count is returned as is. A
		// count of 0 or less returns 0 without reading.
		return StreamUtils.readFully( in, buffer, offset, count );
	}

	/**
	 * Overrides the {@link FilterInputStream#skip(long)} method to skip the
	 * requested number of bytes unless the end of the stream is reached.
	 * 
	 * @param count				The number of bytes to be skipped.
	 * @return					The actual number of bytes skipped which might be zero.
	 * @throws IOException		If some I/O error occurs.
	 * @see FilterInputStream#skip(long)
	 */
	@Override
	public final long skip( long count ) throws IOException {
		// Stops as soon as the wrapped skip returns 0, which InputStream allows before the end, so
		// a short result does not prove the end was reached.
		return StreamUtils.skipFully( in, count );
	}
}

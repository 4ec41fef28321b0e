package it.medieval.castle.stream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * An extension of {@link ByteArrayOutputStream} that implements an output buffer to
 * write data into, and then read it back without having to copy it.
 *  
 */
public final class ByteOutputBuffer extends ByteArrayOutputStream {
	//-------- Constructor(s) --------

	/**
	 * Creates a new instance of a {@code ByteOutputBuffer}.
	 */
	public ByteOutputBuffer() {
		// Create new instance of a ByteOutputBuffer:
		super();
	}

	/**
	 * Creates a new instance of a {@code ByteOutputBuffer} having an initial
	 * capacity of 4096 bytes.
	 * 
	 * @param	ignored	The {@code byte} value that is ignored when invoking
	 * 			this method.
	 */
	public ByteOutputBuffer( byte ignored ) {
		// The byte argument only selects this overload. 4096 is the initial capacity, and the
		// array still grows as needed.
		super( 4096 );
	}

	/**
	 * Returns a {@link ByteArrayInputStream} that provides reading access to the
	 * contents of this {@link ByteOutputBuffer}.
	 * 
	 * @return	A newly created {@link ByteArrayInputStream} that provides
	 * 			reading access to the binary contents of this 
	 * 			{@link ByteOutputBuffer}.
	 */
	public final ByteArrayInputStream toInputStream() {
		// Create a ByteArrayInputStream on the underlying buffer and return it:
		return new ByteArrayInputStream( buf, 0, count );
	}
}

package it.medieval.castle.link;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * An abstract base class for {@link ExtraDataBlock}-related instances. Extensions of this base
 * class provide other classes with access to stored data extracted from the variants of
 * extra data blocks that are defined within the Shell Link Binary File Format.
 * 
 */
public abstract class ExtraDataBlock {
	// -------- Instance fields --------

	/** UInt32 that specifies the size of the block structure, including this field.*/
	public long blockSize;

	/**
	 * Constructor that must be called as super by derived class constructors.
	 * 
	 * @param bSize						The total size of the Extra Block Section, including the
	 * 									block size and signature 32 bits values.
	 */
	public ExtraDataBlock( long bSize ) {
		// bSize includes the 4-byte size and the 4-byte signature, so the contents after them are
		// bSize - 8 bytes. readFrom starts right after the signature, and ExtraDataList.parse
		// moves the position to the block end afterwards.
		this.blockSize = bSize;
	}

	/**
	 * Loads this Extra Data Section from a {@link ByteBuffer} (of which its current position
	 * is moved forward and readable length of bytes diminished as it is consumed) in a way
	 * that is compliant with the Shell Link Binary File Format specification.
	 * 
	 * @param src						The input (byte) buffer from which the data for the
	 * 									new Extra Data Section is loaded for the current
	 * 									{@code ExtraDataBlock} class.
	 * @throws UnsupportedEncodingException
	 *									If the {@link ByteBufferUtils#readString(java.nio.ByteBuffer, boolean, int)}
	 *									method used to fetch output string values raises
	 *									the very same exception.
	 */
	public abstract void readFrom( ByteBuffer src ) throws UnsupportedEncodingException;
}

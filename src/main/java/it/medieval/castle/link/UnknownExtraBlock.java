package it.medieval.castle.link;

import java.nio.ByteBuffer;

/**
 * An implementation of {@link ExtraDataBlock} whose only purpose is to act as
 * a placeholder, used to read data from Extra Data Blocks that are <b>not</b> known by
 * this Library implementation.
 * 
 */
public final class UnknownExtraBlock extends ExtraDataBlock {
	// -------- Instance fields --------

	/** This field is used to explicitly specify the Signature of this Extra Data Section. */
	public long		blockSignature;

	/** The (optional) raw bytes that has been loaded from this unknown ExtraDataBlock. */
	public final byte[]	payload;

	/**
	 * The payload holds bSize - 8 bytes, for example 20 for a 28-byte block. At 8 bytes or fewer
	 * it stays null and readFrom consumes nothing.
	 */
	public UnknownExtraBlock( long bSize, long bSig ) {
		super( bSize );

		// Set instance fields:
		this.blockSignature = bSig;

		// Prepare room for the bytes following the 8 bytes of size and signature:
		payload = ( bSize > 8L ) ? new byte[ (int) ( bSize - 8L ) ] : null;
	}

	/**
	 * Just copies the available contents from the buffer to the <i>payload</i> array.
	 * When this method completes, data from parsing this {@link ExtraDataBlock} is
	 * available through the {@link #payload} instance field.
	 */
	@Override
	public final void readFrom( ByteBuffer src ) {
		// Current implementation loads Extra Data as raw bytes
		if( payload != null ) src.get( payload );
	}
}

package it.medieval.castle.link;

import java.io.ByteArrayOutputStream;

/**
 * Exposes the internal buffer so the reader can wrap the bytes without the copy toByteArray makes.
 */
final class ExposedByteArrayStream extends ByteArrayOutputStream
{
	public ExposedByteArrayStream()
	{
	}

	// Returns the internal buffer without copying; only the first size() bytes are valid
	public final byte[] getBuffer()
	{
		return buf;
	}
}

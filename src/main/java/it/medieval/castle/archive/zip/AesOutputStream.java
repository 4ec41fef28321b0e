package it.medieval.castle.archive.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers 8 KB, encrypts it in place, then writes it. Only flush writes a partial buffer.
 */
final class AesOutputStream extends OutputStream
{
	private int                position;
	
	private final OutputStream out;
	private final AesEncoder   encoder;
	private final byte[]       buffer;
	
	public AesOutputStream(OutputStream _out, AesEncoder _encoder)
	{
		out = _out;
		encoder = _encoder;
		
		buffer = new byte[8 * 1024];
	}
	
	/**
	 * Without a flush, data goes out only in full 8 KB chunks, keeping the counter aligned across
	 * chunks.
	 */
	private final void flushBuffer(boolean flush) throws IOException
	{
		// Write out the buffer when it is full or a flush is requested
		if ((flush && (position > 0)) || (position == buffer.length))
		{
			// Encode and write in the underneath stream
			encoder.encrypt(buffer, position);
			out.write(buffer, 0, position);
			
			position = 0;
		}
	}
	
	/**
	 * Valid only after all data has been flushed through the encoder.
	 */
	public final byte[] getAuthCode()
	{
		byte[] retVal = encoder.getAuthCode();
		
		return retVal;
	}

	@Override
	public final void close() throws IOException
	{
		// close does not flush buffered data; flush must be called first or the last bytes are
		// lost.
		out.close();
	}

	@Override
	public final void flush() throws IOException
	{
		flushBuffer(true);
		out.flush();
	}

	@Override
	public final void write(int b) throws IOException
	{
		// A full buffer is written only when another byte arrives or flush is called.
		flushBuffer(false);
		
		// Buffer the data
		buffer[position++] = (byte) b;
	}

	@Override
	public final void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	@Override
	public final void write(byte[] b, int off, int len) throws IOException
	{
		int minLen;

		// While writing chunks of data
		while (len > 0)
		{
			flushBuffer(false);
			
			// Save what we can on the buffer
			minLen = buffer.length - position;
			minLen = (len <= minLen) ? len : minLen;
			
			System.arraycopy(b, off, buffer, position, minLen);
			
			position += minLen;
			off += minLen;
			len -= minLen;
		}
	}
}

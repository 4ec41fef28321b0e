/*
 * Streams the decrypted bytes of one AES-encrypted entry. refill reads at most the remaining
 * ciphertext, decrypts it in place, and reads the 10-byte stored auth code once the ciphertext is
 * used up. getBytes returns the stored code and getDigest the computed one, so a caller compares
 * the two after reading to the end.
 */
package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.DataBlockSource;
import it.medieval.castle.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

final class AesInputStream extends it.medieval.castle.stream.ResettableInputStream implements DataBlockSource
{
	private final InputStream source;
	private final AesDecoder  decoder;
	private int               remaining;
	private byte[]            authCode;
	
	public AesInputStream(InputStream stream, AesDecoder _decoder, int requestedBytes, int bufferSize)
	{
		if (stream == null)
			throw new NullPointerException("Given InputStream is null.");
		if (_decoder == null)
			throw new NullPointerException("Given AES decoder is null.");
		
		source = stream;
		decoder = _decoder;
		remaining = requestedBytes;
		
		buffer = new byte[bufferSize];
		
		// An empty entry has no ciphertext, so the trailing auth code is read at once; read errors
		// here are ignored.
		if (remaining == 0)
		{
			try
			{
				authCode = new byte[AesDecoder.ENTRY_DIGEST_AUTHLEN];
				source.read(authCode);
			}
			catch (Throwable e)
			{}
		}
	}
	
	@Override
	protected final boolean refill() throws IOException
	{
		position = 0;
		
		if (remaining > 0)
		{
			// remaining > 0 means that we can read at least one byte. The buffer is filled whole,
			// since every decrypt call but the last must be a multiple of the block size.
			limit = StreamUtils.readFully(source, buffer, 0, (remaining > buffer.length) ? buffer.length : remaining);
		}
		else
			limit = -1;
		
		if (limit == -1)
		{
			closed = true;
			return false;
		}
		
		remaining -= limit;
		
		// Reading authentication code
		if (remaining <= 0)
		{
			// The code sits right after the ciphertext in the source, so it is read as soon as the
			// last ciphertext byte has been taken.
			authCode = new byte[AesDecoder.ENTRY_DIGEST_AUTHLEN];
			StreamUtils.readFully(source, authCode);
		}
		
		// Decoding
		decoder.decrypt(buffer, limit);
		
		return true;
	}
	
	@Override
	public final int available() throws IOException
	{
		int retVal = source.available();
		if (retVal >= 0)
		{
			synchronized (this)
			{
				retVal += (limit != -1) ? limit - position : 0;
			}
		}
		return retVal;
	}

	@Override
	public final synchronized byte[] getBytes()
	{
		return authCode;
	}

	@Override
	public final synchronized byte[] getDigest()
	{
		// Finalizes the decoder's MAC, so call this only after the stream has been read to the
		// end.
		return decoder.getAuthCode();
	}
	
	@Override
	public final void close() throws IOException
	{
		super.close();
		this.source.close();
	}
}

package it.medieval.castle.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates raw deflate data (no zlib wrapper), and ends its Inflater when closed so the native
 * memory is released at once.
 */
public class RawInflaterStream extends InflaterInputStream
{
	public RawInflaterStream(final InputStream in)
	{
		super(in, new Inflater(true));
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			inf.end();
		}
	}
}

/*
 * Compresses an entry's data with raw deflate (no zlib wrapper) while passing the same
 * uncompressed bytes to the base class, and reports sizes from the deflater's running totals.
 */
package it.medieval.castle.archive.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

final class DeflatingOutputStream extends AbstractEntryOutputStream
{
	private final Deflater             deflater;
	
	private final DeflaterOutputStream deflaterStream;
	
	public DeflatingOutputStream(OutputStream inputStream, OutputStream archiveStream, int headerLen, FileHeader headerObj, int level) throws IOException
	{
		super(inputStream, archiveStream, headerLen, headerObj);
		deflater = new Deflater(level, true);
		deflaterStream = new DeflaterOutputStream(out, deflater);
	}
	
	@Override
	protected final int getUncompressedSize()
	{
		return deflater.getTotalIn();
	}
	
	@Override
	protected final int getCompressedSize()
	{
		return deflater.getTotalOut();
	}
	
	@Override
	public final void close() throws IOException
	{
		// finish must write the remaining compressed bytes before the base class closes, and end
		// frees the deflater only once nothing more will be written.
		deflaterStream.finish();
		deflaterStream.flush();
		super.close();
		deflater.end();
	}
	
	@Override
	public final void write(byte[] data, int off, int len) throws IOException
	{
		super.write(data, off, len);
		deflaterStream.write(data, off, len);
	}
}

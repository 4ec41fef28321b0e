/*
 * Writes entry data to the underlying stream unchanged while counting it. The same count is
 * reported as both the compressed and the uncompressed size. Each write first goes through the
 * superclass's write, then is tallied and copied to out.
 */
package it.medieval.castle.archive.zip;

import java.io.IOException;
import java.io.OutputStream;

final class CountingOutputStream extends AbstractEntryOutputStream
{
    public CountingOutputStream(OutputStream out, OutputStream crcAccumulator, int crc, FileHeader headers) throws IOException
    {
        super(out, crcAccumulator, crc, headers);
        bytesWritten = 0;
    }

    @Override
    protected final int getUncompressedSize()
    {
        return bytesWritten;
    }

    @Override
    public final void close() throws IOException
    {
        out.flush();
        super.close();
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException
    {
        super.write(b, off, len);

        // Negative lengths are not counted. The counter is an int, so it wraps past
        // Integer.MAX_VALUE bytes.
        if (len > 0) bytesWritten += len;

        out.write(b, off, len);
    }

    @Override
    protected final int getCompressedSize()
    {
        return bytesWritten;
    }

    private int bytesWritten;
}

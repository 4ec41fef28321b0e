/*
 * Compresses written bytes as headerless deflate data into the wrapped output and keeps a CRC32 of
 * the uncompressed bytes. On close it finishes the deflate data and appends the 8-byte GZIP
 * trailer. Every write goes through write(byte[],int,int), so the deflater and the CRC see the
 * same bytes. The GZIP header must already be on the output, as GzipWriter.writeHeader arranges.
 */
package it.medieval.castle.gzip;

import it.medieval.castle.archive.Crc32Digest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

//=========================================================================================================
// Raw deflate OutputStream that appends the GZIP footer (CRC32 and size) when closed.
//=========================================================================================================

final class GzipDeflaterStream extends OutputStream
{
    private final OutputStream out;              // Output stream to the file.
    private final Deflater deflater;             // Deflater object for compression.
    private final DeflaterOutputStream deflaterStream;
    private final Crc32Digest crc = new Crc32Digest();

    //--------------------------------------------------------------------------

    public GzipDeflaterStream(OutputStream out, int compressionLevel)
    {
        this.out = out;
        // Raw mode emits no zlib header or Adler-32 trailer, so the deflate data can sit directly
        // between a GZIP header and trailer.
        this.deflater = new Deflater(compressionLevel, true); // true... raw byte without headers.
        this.deflaterStream = new DeflaterOutputStream(this.out, this.deflater);
    }

    //--------------------------------------------------------------------------

    @Override
    public final void close()
        throws IOException
    {
        deflaterStream.flush();
        // finish() must run before the trailer is written, so that all compressed bytes precede
        // it.
        deflaterStream.finish();

        final int crcValue = (int)crc.getValue();
        // getTotalIn is the number of uncompressed bytes fed to the deflater, which the trailer
        // stores as the size field.
        final int size = deflater.getTotalIn();
        // Both values are little-endian: a CRC of 0x12345678 is written as 78 56 34 12.
        final byte[] footer =
        {
            (byte)(crcValue),       (byte)(crcValue >>> 8), (byte)(crcValue >>> 16), (byte)(crcValue >>> 24),
            (byte)(size),           (byte)(size >>> 8),     (byte)(size >>> 16),     (byte)(size >>> 24)
        };

        out.write(footer);
        // Releases the deflater's native memory; the wrapped output is not closed here, so its
        // owner must close it.
        deflater.end();
    }

    //--------------------------------------------------------------------------

    @Override
    public final void write(int c)
        throws IOException
    {
        // Single bytes take the array path so the CRC is updated for them too.
        final byte[] b = new byte[] { (byte)c };
        write(b, 0, 1);
    }

    @Override
    public final void write(byte[] b, int off, int len)
        throws IOException
    {
        deflaterStream.write(b, off, len);
        crc.update(b, off, len);
    }
}

//---------------------------------------------------------------------------------------------------------
// EOF
//---------------------------------------------------------------------------------------------------------

package it.medieval.castle.gzip;

import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.archive.RawInflaterStream;
import it.medieval.castle.archive.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

//=========================================================================================================
// Inflater stream used to close safely and store the Crc32 value in the FileProperties object.
//=========================================================================================================

final class GzipInflaterStream
    extends RawInflaterStream
{
    private final FileProperties entry;

    //--------------------------------------------------------------------------

    public GzipInflaterStream(InputStream src, FileProperties entry)
    {
        // nowrap mode expects raw deflate data, because the gzip header was already skipped by the
        // caller.
        super(src);

        this.entry = entry;
    }

    //--------------------------------------------------------------------------
    // This call will close the input stream; if the compressed data has been
    // fully inflated, the Crc32 value of the footer is stored in the
    // FileProperties object.
    //--------------------------------------------------------------------------

    @Override
    public final void close()
        throws IOException
    {
        // Only when the deflate end was reached does the input sit just before the footer.
        if (inf.finished())
        {
            // The inflater may already have buffered the bytes after the deflate end, which means
            // the start of the footer. These bytes are at buf[len - remaining .. len).
            final int remaining = inf.getRemaining();

            // Putting the buffered bytes back in front of the source makes the next read start
            // exactly at the CRC32 field.
            if (remaining > 0)
                in = new SequenceInputStream(new ByteArrayInputStream(this.buf, this.len - remaining, remaining), in);

            // Only the first footer field, the CRC32, is read. ISIZE is left unread.
            final byte[] footer = new byte[4];

            // If fewer than 4 bytes come back, the stored crc32 is left unchanged.
            if (StreamUtils.readBlock(null, in, footer, footer.length) == 4)
                entry.put("crc32", GzipReader.readIntLe(footer, 0) & 0xFFFFFFFFL);
        }

        // Runs whether or not the footer was read, so the stream is always closed.
        super.close();
    }
}

//---------------------------------------------------------------------------------------------------------
// EOF
//---------------------------------------------------------------------------------------------------------

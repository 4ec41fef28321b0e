package it.medieval.castle.gzip;

import it.medieval.castle.archive.ArchiveWriter;
import it.medieval.castle.archive.Crc32Digest;
import it.medieval.castle.tar.TarWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

//=========================================================================================================
// GZip local file compressor.
//=========================================================================================================

public final class GzipWriter implements ArchiveWriter
{
    private final File file;                  // Output file.
    /**
     * Set by openVolume. A value of 0 or 1 selects single-file mode, and larger values select
     * gzip-wrapped TAR.
     */
    private int fileCount;                    // Number of files to write.
    private OutputStream fileStream;          // Output stream to the file.
    private OutputStream entryStream;         // Current entry stream.

    //--------------------------------------------------------------------------
    // Construct the GZip writer for the given output file.
    //--------------------------------------------------------------------------

    public GzipWriter(final File file)
    {
        this.file = file;
    }

    //--------------------------------------------------------------------------
    // Write the GZIP header for the start of an entry.
    //--------------------------------------------------------------------------

    private static final OutputStream writeHeader(OutputStream out, String fileName, long entryDatetime, int compressionLevel)
        throws IOException
    {
        if (fileName != null)
        {
            // Only the last path segment is stored. For example, "a/b/c.txt" becomes "c.txt".
            final int index = fileName.lastIndexOf('/');

            if (index != -1)
                fileName = fileName.substring(index + 1);
        }

        // The name field is written only if the name is representable in Latin-1. A null name, as
        // in TAR mode, gives false, so the name flag stays clear.
        final boolean hasName = isLatin1(fileName);
        final boolean hasComment = isLatin1("Sample Vendor\nhttp://www.vendor.example");
        final byte[] nameBuf = hasName      ? fileName.getBytes("ISO-8859-1") : null;
        final byte[] commBuf = hasComment ? "Sample Vendor\nhttp://www.vendor.example".getBytes("ISO-8859-1") : null;
        // The flags must match exactly the optional fields written after the fixed header.
        final GzipFlags flags = new GzipFlags();

        flags.setHasComment(hasComment);
        flags.setHasName(hasName);

        // Header (and write it to the stream just after that).
        {
            // Milliseconds are truncated to whole seconds, so 1500 ms becomes 1.
            final int seconds = (int)(entryDatetime / 1000L);
            final byte[] header =
            {
                31,   // GZIP File ID signature #1.
                -117, // GZIP File ID signature #2.
                8,    // Compression method: deflate.
                flags.getFlags(),
                (byte)(seconds), (byte)(seconds >>> 8), (byte)(seconds >>> 16), (byte)(seconds >>> 24),
                2, // XFL extra flags, always 2.
                3  // OS flag, always 3 (UNIX).
            };

            out.write(header);

            final Crc32Digest crc = new Crc32Digest();
            crc.update(header);

            if (hasName) writeHeaderString(out, nameBuf, crc);
            if (hasComment) writeHeaderString(out, commBuf, crc);
        }

        // The deflate stream writes directly after the header bytes. Its close() appends the CRC32
        // and size footer.
        return new GzipDeflaterStream(out, compressionLevel);
    }

    //---------------------------------------------------------------------------------------------------------
    // Write a zero-terminated string to the header stream.
    //---------------------------------------------------------------------------------------------------------

    private static final void writeHeaderString(OutputStream out, byte[] strz, Crc32Digest crc)
        throws IOException
    {
        crc.update(strz);
        out.write(strz);
        // The terminating zero is required by the reader's zero-terminated parsing.
        crc.update((byte)0);
        out.write(0);
    }

    //---------------------------------------------------------------------------------------------------------
    // TRUE if text can be stored as LATIN1 (the GZIP file header doesn't handle UTF-8 strings).
    //---------------------------------------------------------------------------------------------------------

    private static final boolean isLatin1(String text)
        throws UnsupportedEncodingException
    {
        // Characters that cannot be encoded in Latin-1 are replaced on encoding, so the round trip
        // differs from the original and the result is false.
        return (text == null) ? false :
                                text.equals(new String(text.getBytes("ISO-8859-1"), "ISO-8859-1"));
    }

    //---------------------------------------------------------------------------------------------------------
    // Return the output stream for the given file entry.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final OutputStream createEntry(final String fileName, final String entryName, final long entrySize, final long entryDatetime, final int entryAttribs, final int compressionLevel)
        throws IOException
    {
        OutputStream out;

        // If it is a single-file archive, directly write the header and use the final stream.
        if (fileCount <= 1)
        {
            // A second entry is refused in single-file mode, because a gzip member holds one file
            // only.
            if (entryStream != null)
                throw new IOException("GZipWriter->prepareEncode) createArchive() method has been called for a single file only!");

            out = entryStream = writeHeader(fileStream, fileName, entryDatetime, compressionLevel);
        }
        // More than one file... Write them as a TAR archive inside the GZIP stream.
        else
        {
            // The shared gzip member is created on the first entry, with no name and the current
            // time. All later TAR entries are written into it.
            if (entryStream == null)
                entryStream = writeHeader(fileStream, null, System.currentTimeMillis(), compressionLevel);

            out = TarWriter.beginEntry(entryStream, fileName, entrySize, entryDatetime);
        }

        return out;
    }

    //---------------------------------------------------------------------------------------------------------
    // Close both GZIP and TAR with footer.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final void finish()
        throws IOException
    {
        // The TAR end must be written while the deflate stream is still open, before close()
        // appends the gzip footer.
        if ((entryStream != null) && (fileCount > 1))
            TarWriter.finish(entryStream);

        fileStream.flush();
        close();
    }

    //---------------------------------------------------------------------------------------------------------
    // Open the output file stream, given the number of files to write.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final void openVolume(int volume)
        throws FileNotFoundException
    {
        // An existing file is truncated.
        fileStream = new FileOutputStream(file, false);
        fileCount = volume;
    }

    //---------------------------------------------------------------------------------------------------------
    // Close the GZip file.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final void close()
        throws IOException
    {
        // In TAR mode, closing the shared deflate stream writes its gzip footer before the file
        // stream is closed.
        if ((entryStream != null) && (fileCount > 1))
        {
            entryStream.close();
            entryStream = null;
        }

        fileStream.close();
    }
}

//---------------------------------------------------------------------------------------------------------
// EOF
//---------------------------------------------------------------------------------------------------------

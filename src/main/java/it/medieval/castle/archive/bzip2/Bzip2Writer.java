package it.medieval.castle.archive.bzip2;

import it.medieval.castle.archive.ArchiveWriter;
import it.medieval.castle.tar.TarWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

//=========================================================================================================
// BZip2 local file compressor: one file, or a TAR inside the BZip2 stream for several, as GzipWriter.
//=========================================================================================================

public final class Bzip2Writer implements ArchiveWriter
{
    private final File file;                  // Output file.
    private int fileCount;                    // Number of files to write.
    private OutputStream fileStream;          // Output stream to the file.
    private OutputStream entryStream;         // Current entry stream.

    public Bzip2Writer(final File file)
    {
        this.file = file;
    }

    //--------------------------------------------------------------------------
    // The compression level picks the block size, 100k to 900k.
    //--------------------------------------------------------------------------

    private final OutputStream openStream(int compressionLevel)
        throws IOException
    {
        return new BZip2CompressorOutputStream(fileStream, Math.max(1, Math.min(9, compressionLevel)));
    }

    @Override
    public final OutputStream createEntry(final String fileName, final String entryName, final long entrySize, final long entryDatetime, final int entryAttribs, final int compressionLevel)
        throws IOException
    {
        // A single file is the BZip2 stream itself.
        if (fileCount <= 1)
        {
            if (entryStream != null)
                throw new IOException("Bzip2Writer->createEntry) createArchive() method has been called for a single file only!");

            return entryStream = openStream(compressionLevel);
        }

        // More than one file... Write them as a TAR archive inside the BZip2 stream.
        if (entryStream == null)
            entryStream = openStream(compressionLevel);

        return TarWriter.beginEntry(entryStream, fileName, entrySize, entryDatetime);
    }

    @Override
    public final void finish()
        throws IOException
    {
        if ((entryStream != null) && (fileCount > 1))
            TarWriter.finish(entryStream);

        fileStream.flush();
        close();
    }

    @Override
    public final void openVolume(int volume)
        throws FileNotFoundException
    {
        fileStream = new FileOutputStream(file, false);
        fileCount = volume;
    }

    @Override
    public final void close()
        throws IOException
    {
        // Closing the shared BZip2 stream writes its end of stream before the file is closed.
        if ((entryStream != null) && (fileCount > 1))
        {
            entryStream.close();
            entryStream = null;
        }

        fileStream.close();
    }
}

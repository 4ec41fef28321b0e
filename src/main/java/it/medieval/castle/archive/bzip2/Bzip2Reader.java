/*
 * Reads a BZip2 file as an archive with a single entry, named after the archive's own path.
 * extractEntry checks the four-byte header, builds the entry's properties and stores them in the
 * one shared field. Listing, lookup, isOpen and openEntry all read that field, and invalidate
 * clears it. So extractEntry must succeed before openEntry can return a stream, and each openEntry
 * call decompresses the source from the start.
 */
package it.medieval.castle.archive.bzip2;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.stream.DelegatingInputStream;
import it.medieval.castle.archive.ArchiveEntry;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.archive.StreamUtils;
import it.medieval.castle.cache.VfsPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

//=========================================================================================================
// BZip2 local file extractor: one entry, named after the archive, as GzipReader does without a name.
//=========================================================================================================

public final class Bzip2Reader implements ArchiveHandler
{
    private FileProperties entry; // Properties of the single archived file.

    //--------------------------------------------------------------------------
    // TRUE if the given filename matches the name in the entry map.
    //--------------------------------------------------------------------------

    private boolean matchesEntry(String filename)
    {
        // Exact, case-sensitive match on the stored name; a null filename or a missing entry gives
        // false.
        return (entry != null) && (entry.getFullName() != null) && entry.getFullName().equals(filename);
    }

    @Override
    public final int getEntryIndex(String fullName)
    {
        fullName = StreamUtils.stripWildcard(fullName);

        // A blank name, once the wildcard is stripped, gives 1 when an entry is loaded; every
        // other case gives 0.
        return ((entry != null) && VfsPath.isBlank(fullName)) ? 1 : 0;
    }

    //---------------------------------------------------------------------------------------------------------
    // Open the archived file as an InputStream, given its name.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final InputStream openEntry(ArchiveEntry src, String fileName, String password)
        throws IOException, DataFormatException
    {
        // A missing name or nothing loaded returns null; only a name that differs from the entry's
        // throws.
        if ((fileName == null) || (entry == null))
            return null;

        if (!matchesEntry(fileName))
            throw new DataFormatException("Bzip2Reader->openEntry) Given filename not found in the archive!");

        // The returned wrapper takes over this stream, so it is closed here only when the
        // decompressor cannot be built.
        final InputStream stream = src.openStream();

        try
        {
            // The decompressor reads the stream header while it is built and can throw; true makes
            // concatenated BZip2 streams read as one.
            return new DelegatingInputStream(new BZip2CompressorInputStream(stream, true));
        }
        catch(IOException exc)
        {
            MediaUtils.closeStream(stream);
            throw exc;
        }
    }

    @Override
    public final ArrayList listEntries(CancelToken cancel)
    {
        final ArrayList list = new ArrayList();

        if (entry != null)
            list.add(entry);

        return list;
    }

    @Override
    public final ArrayList listDirectory(String folder, CancelToken cancel)
    {
        folder = StreamUtils.stripWildcard(folder);

        // Only a blank folder lists the single entry; any other folder is empty.
        return VfsPath.isBlank(folder) ? listEntries(cancel) : new ArrayList();
    }

    @Override
    public final void invalidate()
    {
        entry = null;
    }

    //---------------------------------------------------------------------------------------------------------
    // Check the BZip2 signature and load the properties of the archived file.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final void extractEntry(ArchiveEntry src, CancelToken cancel)
    {
        try
        {
            // When already cancelled, nothing is opened and the stored entry stays as it was.
            if (!CancelToken.isCancelledSafely(cancel))
            {
                final InputStream stream = src.openStream();

                try
                {
                    // "BZh" followed by the block size digit '1'..'9'.
                    final byte[] buffer = new byte[4];

                    // A file shorter than four bytes cannot hold the header.
                    if (StreamUtils.readBlock(null, stream, buffer, buffer.length) != buffer.length)
                        throw new IOException("Bzip2Reader->openArchive) Not enough bytes to load the BZip2 file header.");

                    // For example "BZh9" passes and "BZh0" fails; the digit is the block size in
                    // units of 100k.
                    if ((buffer[0] != 'B') || (buffer[1] != 'Z') || (buffer[2] != 'h') || (buffer[3] < '1') || (buffer[3] > '9'))
                        throw new DataFormatException("Bzip2Reader->openArchive) Invalid BZip2 header signature ID.");

                    // The properties are built apart and stored only at the end, so a failure or
                    // cancel keeps the previous entry.
                    final FileProperties map = new FileProperties();
                    map.put("is_file",           Boolean.TRUE);
                    map.put("is_path",           Boolean.FALSE);
                    // This is the exact name that openEntry and getFileProperties must later be
                    // given.
                    map.put("fullname",          StreamUtils.stripLeadingSlashes(src.getPath()));
                    // BZip2 stores no name: it is always taken from the archive's.
                    map.put("obtained",          Boolean.TRUE);
                    map.put("datetime",          src.getUncompressedSize());
                    map.put("compressed",        src.getCompressedSize());
                    map.put("uncompressed",      -1L);
                    map.put("compression_level", buffer[3] - '0');

                    // Checked again after reading, so an extract cancelled meanwhile stores
                    // nothing.
                    if (!CancelToken.isCancelledSafely(cancel))
                        entry = map;
                }
                finally
                {
                    // Only the header is needed, so the stream is closed whether the checks pass
                    // or throw.
                    stream.close();
                }
            }
        }
        catch(Throwable exc)
        {
            // The interface method doesn't declare the checked exceptions: rethrow them unchanged.
            throw Bzip2Reader.<RuntimeException>rethrowUnchecked(exc);
        }
    }

    /**
     * T is inferred as RuntimeException at the call and the cast is erased, so any Throwable,
     * checked or not, leaves unchanged; the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
        throws T
    {
        throw (T)thrown;
    }

    @Override
    public final FileProperties getFileProperties(String id)
    {
        // Returns the stored object itself when id matches exactly, else null.
        return matchesEntry(id) ? entry : null;
    }

    @Override
    public final boolean isOpen()
    {
        return (entry != null);
    }
}

/*
 * Reads the single file stored in a GZIP archive in two phases. extractEntry parses the header
 * (fixed part, optional extra, name, comment and header CRC) and counts its length in headerSize.
 * When the source is seekable and its size is known, it also jumps to the trailer for the CRC32
 * and uncompressed size, and it keeps the result as a FileProperties map in entry. openEntry must
 * come after it: it reopens the source, skips headerSize bytes and inflates the raw deflate data.
 * The listing and lookup methods return empty or null until an entry is loaded, and again after
 * invalidate.
 */
package it.medieval.castle.gzip;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.stream.DelegatingInputStream;
import it.medieval.castle.archive.ArchiveEntry;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.archive.Crc32Digest;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.archive.RawInflaterStream;
import it.medieval.castle.archive.StreamUtils;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

//=========================================================================================================
// GZip local file extractor.
//=========================================================================================================

public final class GzipReader implements ArchiveHandler
{
    /**
     * Null until extractEntry succeeds and after invalidate; a cancelled or failed extract leaves
     * the previous value in place.
     */
    private FileProperties entry; // Properties of the single archived file.
    /**
     * Counts the 10 fixed bytes plus any extra field, name, comment and CRC16, so it is the offset
     * of the deflate data.
     */
    private long headerSize;      // Header size in bytes, skipped before reading the compressed data.
    /**
     * When false the CRC32 is unknown, and openEntry uses GzipInflaterStream to fill it in once
     * the data has been fully inflated.
     */
    private boolean footerRead;   // TRUE if the GZip footer was successfully read, FALSE otherwise.

    //---------------------------------------------------------------------------------------------------------

    private final static int readUnsignedShort(final byte[] bytes)
    {
        // Little-endian: bytes 0x34, 0x12 give 0x1234 (4660).
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
    }

    //--------------------------------------------------------------------------

    protected final static int readIntLe(final byte[] bytes, int offset)
    {
        // Little-endian and signed: bytes FF FF FF FF give -1, so callers mask with 0xFFFFFFFFL
        // for the unsigned value.
        return (bytes[offset] & 0xFF)               | ((bytes[offset + 1] & 0xFF) << 8) |
               ((bytes[offset + 2] & 0xFF) << 16)   | ((bytes[offset + 3] & 0xFF) << 24);
    }

    //---------------------------------------------------------------------------------------------------------
    // Read a field of extra data length followed by the extra data.
    //---------------------------------------------------------------------------------------------------------

    private final void readExtraField(InputStream in, Crc32Digest crc)
        throws IOException
    {
        // The extra data is read and discarded in chunks of at most 256 bytes; it only has to
        // enter the header CRC and headerSize.
        final byte[] buffer = new byte[256];

        // The first two bytes are the little-endian length of the extra data that follows.
        if (it.medieval.castle.stream.StreamUtils.readFully(in, buffer, 0, 2) != 2)
            throw new IOException("GZipReader->readExtra) Not able to read the extra data length.");

        crc.update(buffer, 0, 2);
        headerSize += 2;

        int extraLength = readUnsignedShort(buffer);

        while(extraLength > 0)
        {
            // With a length of 600 the loop reads 256, then 256, then 88 bytes.
            final int blockLength = (extraLength < buffer.length) ? extraLength : buffer.length;

            if (it.medieval.castle.stream.StreamUtils.readFully(in, buffer, 0, blockLength) != blockLength)
                throw new IOException("GZipReader->readExtra) Not enough bytes to read the extra data.");

            crc.update(buffer, 0, blockLength);
            headerSize += blockLength;
            extraLength -= blockLength;
        }
    }

    //---------------------------------------------------------------------------------------------------------
    // Read a zero-terminated string from the header.
    //---------------------------------------------------------------------------------------------------------

    private final String readZeroTerminated(InputStream in, Crc32Digest crc)
        throws IOException
    {
        final StringBuilder sb = new StringBuilder();
        int c;

        while(true)
        {
            // Counted before the read so the terminating zero byte is included in headerSize.
            headerSize += 1;
            c = in.read();

            if (c == -1)
                throw new IOException("GZipReader->readStrz) Not enough bytes to read a strz string.");

            // Every byte, the terminator too, feeds the header CRC that is checked later.
            crc.update((byte)c);

            if (c == 0) break;

            // Each byte maps straight to the char of the same value, which is ISO-8859-1 decoding.
            sb.append((char)(0xFF & c)); // No UTF-8 on header, only latin-1.
        }

        return sb.toString();
    }

    //--------------------------------------------------------------------------
    // TRUE if the given filename matches the name in the entry map.
    //--------------------------------------------------------------------------

    private boolean matchesEntry(String filename)
    {
        // An exact, case-sensitive comparison against the stored full name.
        return (entry != null) && (entry.getFullName() != null) && entry.getFullName().equals(filename);
    }

    //---------------------------------------------------------------------------------------------------------
    // Return the index, given the filename.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final int getEntryIndex(String fullName)
    {
        fullName = StreamUtils.stripWildcard(fullName);

        // Yields 1 only when an entry is loaded and the name is blank once the wildcard is
        // stripped; every other case yields 0.
        return ((entry != null) && VfsPath.isBlank(fullName)) ? 1 : 0;
    }

    //---------------------------------------------------------------------------------------------------------
    // Open an archive entry as an InputStream, given the full path.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final InputStream openEntry(ArchiveEntry src, String fileName, String password)
        throws IOException, DataFormatException
    {
        DelegatingInputStream gzipStream = null;

        // Returns null when no name is given or extractEntry has not loaded an entry.
        if ((fileName != null) && (entry != null))
        {
            if (!matchesEntry(fileName))
                throw new DataFormatException("GZipReader->openInputStream) Given filename not found in the archive!");

            // A fresh stream on each call; the one used by extractEntry has already been closed.
            final InputStream stream = src.openStream();

            try
            {
                // skip may move fewer bytes than asked, so a short skip is treated as a truncated
                // file.
                if ((headerSize > 0) && (stream.skip(headerSize) < headerSize))
                    throw new IOException("GZipReader->openInputStream) Can't move to the start of GZip compressed data.");
            }
            catch(IOException exc)
            {
                // Something went wrong. Close the stream.
                MediaUtils.closeStream(stream);
                // The stream is closed only on failure; on success it is owned by the returned
                // stream.
                throw exc;
            }

            // If the trailer was already read the CRC is known and a plain raw inflater suffices;
            // otherwise GzipInflaterStream reads the trailing CRC32 when closed after full
            // inflation and stores it into entry.
            gzipStream = footerRead ? new DelegatingInputStream(new RawInflaterStream(stream)) :
                                      new DelegatingInputStream(new GzipInflaterStream(stream, entry));
        }

        return gzipStream;
    }

    //---------------------------------------------------------------------------------------------------------
    // Return the cached list of entries.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final ArrayList listEntries(CancelToken cancel)
    {
        // A new list on each call, holding the one entry or nothing.
        final ArrayList list = new ArrayList();

        if (entry != null)
            list.add(entry);

        return list;
    }

    //---------------------------------------------------------------------------------------------------------
    // Pseudo-listdir implementation... A GZip file always holds a single file, without directories.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final ArrayList listDirectory(String folder, CancelToken cancel)
    {
        folder = StreamUtils.stripWildcard(folder);

        // Only the root, blank after stripping the wildcard, lists the entry; any other folder
        // gives an empty list.
        return VfsPath.isBlank(folder) ? listEntries(cancel) : new ArrayList();
    }

    //---------------------------------------------------------------------------------------------------------
    // Forget the loaded entry. Until the archive is read again, it is not possible to query and/or open
    // the entries anymore.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final void invalidate()
    {
        // headerSize and footerRead keep their values; a later extractEntry overwrites both before
        // entry is loaded again.
        entry = null;
    }

    //---------------------------------------------------------------------------------------------------------
    // Read the GZip header (and the footer, when reachable) and load the properties of the archived file.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final void extractEntry(ArchiveEntry src, CancelToken cancel)
    {
        try
        {
            // Cancellation is checked before opening, after the header and before storing the
            // result, so a cancel leaves entry unchanged.
            if (!CancelToken.isCancelledSafely(cancel))
            {
                final InputStream stream = src.openStream();

                try
                {
                    final Crc32Digest crc = new Crc32Digest();
                    final GzipEntry gzipEntry;

                    // Read the fixed header part (0x00 - 0x09).
                    {
                        final byte[] buffer = new byte[10];

                        // The fixed header is 10 bytes: two ID bytes, method, flags, 4-byte mtime,
                        // extra flags and OS.
                        if (StreamUtils.readBlock(null, stream, buffer, buffer.length) != buffer.length)
                            throw new IOException("GZipReader->openArchive) Not enough bytes to load the GZip file header.");

                        // 31 and -117 are the GZIP ID bytes 0x1F and 0x8B as signed Java bytes.
                        if ((buffer[0] != 31) || (buffer[1] != -117))
                            throw new DataFormatException("GZipReader->openArchive) Invalid GZip header signature ID.");

                        // Method 8 is deflate, the only method accepted.
                        if (buffer[2] != 8)
                            throw new DataFormatException("GZipReader->openArchive) Invalid compression method found.");

                        headerSize = 10;
                        gzipEntry = new GzipEntry();
                        gzipEntry.flags = new GzipFlags(buffer[3]);
                        // The mtime is unsigned seconds, so 1 becomes 1000 ms, and 0 means that no
                        // time was stored.
                        gzipEntry.datetime = (readIntLe(buffer, 4) & 0xFFFFFFFFL) * 1000L; // Java need millisecs...
                        gzipEntry.compressionLevel = buffer[8];
                        gzipEntry.operatingSystem = buffer[9];
                        // The header CRC covers every header byte before it, so the fixed part is
                        // added first and the optional fields as they are read.
                        crc.update(buffer);
                    }

                    // Read optional extra fields.
                    if (gzipEntry.flags.hasExtra())
                        readExtraField(stream, crc);

                    // Read the zero-string terminated name field, or use the original one.
                    gzipEntry.fullName = StreamUtils.stripLeadingSlashes(gzipEntry.flags.hasName() ? readZeroTerminated(stream, crc) : src.getPath());

                    // Read the zero-string terminated comment field.
                    if (gzipEntry.flags.hasComment())
                        gzipEntry.comment = readZeroTerminated(stream, crc);

                    // No datetime in the header: take it from the source.
                    if (gzipEntry.datetime == 0)
                        gzipEntry.datetime = src.getUncompressedSize();

                    // Read optional CRC16-check on header data.
                    if (gzipEntry.flags.hasHeaderCrc())
                    {
                        final byte[] buffer = new byte[2];

                        if (StreamUtils.readBlock(null, stream, buffer, buffer.length) != buffer.length)
                            throw new IOException("GZipReader->openArchive) Not able to read the CRC16 value for header.");

                        headerSize += 2;

                        // The stored CRC16 is compared with the low 16 bits of the CRC32 over the
                        // header bytes read so far.
                        if (readUnsignedShort(buffer) != ((int)crc.getValue() & 0xFFFF))
                            throw new DataFormatException("GZipReader->openArchive) Invalid CRC16 check of the header data!");
                    }

                    // Calculate the compressed size.
                    long compressedSize = src.getCompressedSize();

                    // A negative size means the source doesn't know it, so the size is asked of
                    // the stream itself.
                    if (compressedSize < 0)
                        compressedSize = StreamUtils.getStreamSize(stream);

                    // The deflate data is the total minus the header and the 8-byte trailer: 1000
                    // bytes with a 20-byte header give 972, while -1 keeps it unknown.
                    gzipEntry.compressedSize = (compressedSize >= 0) ? (compressedSize - headerSize - 8) : -1;

                    if (!CancelToken.isCancelledSafely(cancel))
                    {
                        // Try to move at the end of compressed stream in order to read the footer.
                        if ((stream instanceof SeekableInputStream) && (compressedSize >= 0))
                        {
                            // The stream sits just past the header, so skipping the deflate length
                            // lands on the trailer; this is tried only on a SeekableInputStream
                            // with a known size.
                            if ((gzipEntry.compressedSize > 0) && (stream.skip(gzipEntry.compressedSize) < gzipEntry.compressedSize))
                                throw new IOException("GZipReader->openArchive) Can't reach the end-of-file to read footer.");

                            // Read the GZip footer.
                            final byte[] buffer = new byte[8];

                            // The trailer holds the CRC32 of the uncompressed data and then its
                            // size modulo 2^32, both little-endian.
                            if (StreamUtils.readBlock(null, stream, buffer, buffer.length) != buffer.length)
                                throw new IOException("GZipReader->openArchive) Not able to read the GZip file footer.");

                            gzipEntry.uncompressedSize = readIntLe(buffer, 4) & 0xFFFFFFFFL;
                            // Kept signed here; GzipEntryConverter masks it to unsigned.
                            gzipEntry.crc32 = readIntLe(buffer, 0);
                            footerRead = true;
                        }
                        else
                        {
                            // Without the trailer the size is marked unknown with -1, and the CRC
                            // stays 0 until an opened stream is fully inflated and closed.
                            gzipEntry.uncompressedSize = -1;
                            gzipEntry.crc32 = 0;
                            footerRead = false;
                        }

                        // GZIP file successfully read.
                        if (!CancelToken.isCancelledSafely(cancel))
                            entry = GzipEntryConverter.toMap(gzipEntry);
                    }
                }
                finally
                {
                    // Closed even on error; openEntry opens its own stream later.
                    stream.close();
                }
            }
        }
        catch(Throwable exc)
        {
            // The interface method doesn't declare the checked exceptions: rethrow them unchanged.
            throw rethrowUnchecked(exc);
        }
    }

    //---------------------------------------------------------------------------------------------------------
    // Rethrow any Throwable without wrapping it, even if checked.
    //---------------------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown)
        throws T
    {
        // The cast to T is erased, so a checked exception passes through without wrapping or a
        // throws clause; the return type only lets callers write throw before the call.
        throw (T)thrown;
    }

    //---------------------------------------------------------------------------------------------------------
    // Return the FileProperties for the given entry.
    //---------------------------------------------------------------------------------------------------------

    @Override
    public final FileProperties getFileProperties(String id)
    {
        // Null unless id equals the loaded entry's full name exactly.
        return matchesEntry(id) ? entry : null;
    }

    //--------------------------------------------------------------------------
    // TRUE if the archive entry has been loaded.
    //--------------------------------------------------------------------------

    @Override
    public final boolean isOpen()
    {
        return (entry != null);
    }
}

//---------------------------------------------------------------------------------------------------------
// EOF
//---------------------------------------------------------------------------------------------------------

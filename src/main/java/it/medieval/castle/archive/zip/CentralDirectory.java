package it.medieval.castle.archive.zip;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.archive.ArchiveEntry;
import it.medieval.castle.archive.StreamUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * Wrapper class for the <i>Central Directory</i> part of the zip
 * file.
 */
final class CentralDirectory {

    /**
     * CentralDirectory entries vector, index is the entry order.
     */
    protected final Vector entries;

    /**
     * CentralDirectory entries indexed by name. Parent folders without an own entry map to null.
     */
    protected final HashMap entriesByName;

    /**
     * Creates a new, uninitialized CentralDirectory record.
     */
    public CentralDirectory() {
        this.entries = new Vector();
        this.entriesByName = new HashMap();
    }

    /**
     * Loads the central directory.
     *
     * @param zipFile the zip file.
     * @param diskNumber the disk number.
     * @param offset the offset in the part file.
     * @param totalEntries the total number of records.
     * @param cancelToken the cancel token.
     * @return the central directory, or null if cancelled.
     * @throws IOException on I/O errors.
     */
    public static final CentralDirectory load(final ArchiveEntry zipFile, int diskNumber, long offset, int totalEntries, final CancelToken cancelToken) throws IOException {
        // Null is returned only when cancelled before the part is opened. Cancelling during the
        // loop returns a directory with fewer than totalEntries entries.
        CentralDirectory cd = null;

        if (CancelToken.isCancelledSafely(cancelToken) == false)
        {
            final InputStream inStream = zipFile.openPart(diskNumber);

            try
            {
                Vector tempEntries = null;

                cd = new CentralDirectory();
                // tempEntries is the same Vector as cd.entries. Adding to it fills the directory
                // directly.
                tempEntries = cd.entries;

                // Move to the start of the central directory.
                if (offset > 0 && StreamUtils.skipFully(
                                                        cancelToken,
                                                        inStream,
                                                        offset,
                                                        new byte[zipFile.getFlags()]) == false)
                {
                    // An offset of 0 means the directory starts at the beginning of the part, so
                    // no skip is needed.
                    throw new IOException("CentralDirectory->load) Can't move to the start of CentralDirectory data.");
                }

                // Setup a buffered input stream to increase performance.
                final BufferedEntryInputStream bufferedStream = new BufferedEntryInputStream(
                                                                                             inStream,
                                                                                             cancelToken,
                                                                                             zipFile.getFlags());

                // Cancellation ends the loop quietly rather than throwing.
                for (int i = 0; i < totalEntries && CancelToken.isCancelledSafely(cancelToken) == false; i++)
                {
                    // Each read must consume exactly one whole record, so the stream stays at the
                    // start of the next one.
                    final FileHeader header = FileHeader.read(bufferedStream);

                    // A repeated name replaces the earlier header in the map, while the Vector
                    // keeps both.
                    indexEntry(cd.entriesByName, header);
                    tempEntries.addElement(header);
                }
            }
            finally
            {
                // Be sure to not leave the stream opened.
                inStream.close();
            }
        }

        return cd;
    }

    /**
     * Adds the entry to the entries lookup map.
     *
     * @param lookup the lookup table.
     * @param entry the entry.
     */
    private static final void indexEntry(final HashMap lookup, final FileHeader entry)
    {
        final String fileName = entry.fileName;

        if (fileName != null)
        {
            // put overwrites, so a folder first indexed as null gets its header when its own entry
            // arrives later.
            lookup.put(fileName, entry);

            // Add index entries for sub-folders too
            for (int i = fileName.lastIndexOf('/', fileName.length() - 2); i > 0; i--, i = fileName.lastIndexOf('/', i))
            {
                final String pathPart = fileName.substring(0, i + 1);

                if (lookup.containsKey(pathPart))
                {
                    // Every path put here had all its parents indexed too, so the first known
                    // prefix ends the walk.
                    break;      // No need to continue.
                }
                else
                {
                    lookup.put(pathPart, null);     // Index the folder without a header record.
                }
            }
        }
    }

    /**
     * Writes the central directory to the given output stream.
     *
     * @param output the output stream.
     * @throws IOException on I/O errors.
     */
    public final void write(final OutputStream output) throws IOException
    {
        final LittleEndianWriter writer = new LittleEndianWriter(output);

        for (int i = 0; i < this.entries.size(); i++)
        {
            final FileHeader header = (FileHeader) this.entries.elementAt(i);

            // Null elements are skipped. Only file headers are written, not the end record.
            if (header != null)
            {
                header.write(writer);
            }
        }
    }
}

package it.medieval.castle.tar;

import it.medieval.castle.archive.ArchiveEntry;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.archive.StreamUtils;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.DataFormatException;

/**
 * This class provides basic operations to read {@code TAR}
 * archives.
 *
 * @see    ArchiveHandler
 */
public final class TarReader implements ArchiveHandler {

    /**
     * True only after openArchive found at least one entry and was not cancelled; invalidate
     * resets it.
     */
    private boolean nonEmpty;
    /**
     * File and directory headers in archive order; listings and parent-folder discovery walk this
     * list.
     */
    private final ArrayList entries;     // TarHeader+
    /**
     * Only regular-file records are keyed here, so openEntry cannot open a directory name.
     */
    private final HashMap entriesByName; // String:TarHeader
    /**
     * Keys always end with "/"; the value is null for folders implied by a deeper path that have
     * no record of their own.
     */
    private final HashMap directories;   // String:TarHeader


    /**
     * Instantiates a new <code>TarReader</code> object.
     */
    public TarReader() {

        entries = new ArrayList();
        entriesByName = new HashMap();
        directories = new HashMap();
    }


    /**
     * Returns null when the header or its name is null; a trailing "/" marks the entry as a
     * directory.
     */
    private static final FileProperties toArchiveEntry(TarHeader h) {

        FileProperties e = null;
        String n;

        if (h != null && (n = h.name) != null) e = EntryMapper.toEntryMap(n, h, n.endsWith("/"));

        return e;
    }


    /* ArchiveHandler implementation. */


    @Override
    public final int getEntryIndex(String path) {

        int ssc, li, i;
        String name;
        TarHeader h;

        // The wildcard flag must be read before the prefix is stripped.
        boolean wildcard = StreamUtils.isWildcard(path);

        path = StreamUtils.stripWildcard(path);
        i = path.length();

        // This local set shadows the field of the same name; the loop below reads this.entries.
        HashSet entries = new HashSet();

        for (Iterator hI = this.entries.iterator(); hI.hasNext(); ) {

            name = (h = (TarHeader)hI.next()).name;

            // Counts the distinct names below the prefix. For path "a/" and names "a/b/c",
            // "a/b/d", "a/e", the count is 2 ("b", "e"), or 3 with a wildcard, where the whole
            // remainder is kept.
            if (name != null && name.startsWith(path)) {

                li = name.length();

                if (wildcard) { if (li > i) entries.add(name.substring(i)); }

                else if (i < li) {

                    ssc = name.indexOf('/', i);

                    if (ssc != -1) li = ssc;

                    entries.add(name.substring(i, li));
                }
            }
        }

        return entries.size();
    }


    /**
     * Opens a stream positioned at the entry data. Closing the returned stream closes the archive
     * stream.
     */
    @Override
    public final InputStream openEntry(ArchiveEntry archive, String name, String password) throws IOException, DataFormatException {

        final TarHeader h;
        InputStream is;

        if ((h = (TarHeader)entriesByName.get(name)) == null) throw new DataFormatException("TarReader->openInputStream) Given filename not found in the archive!");

        // Open the data stream and skip to the start of the requested entry data.
        is = archive.openStream();

        // If positioning fails, the stream is closed before rethrowing, so the caller never
        // receives it.
        try {

            // readCount is the byte offset of the data, set by openArchive. Skips are repeated; the
            // end of the stream before that offset counts as a failure.
            if (h.readCount > 0L && !skipAll(is, h.readCount)) throw new IOException("TarReader->openInputStream) Can't move to the start of requested TAR file data.");

        } catch (IOException e1) { MediaUtils.closeStream(is); throw e1; }

        // Limit reads to the data of the entry.
        return new BoundedInputStream(is, h.realSize);
    }


    /**
     * On cancellation the list built so far is returned. Headers without a name are left out.
     */
    @Override
    public final ArrayList listEntries(CancelToken token) {

        final ArrayList entries = this.entries, files = new ArrayList();
        FileProperties e;
        TarHeader h;

        // Build the list of archive entries from the list of TAR file details.
        for (Iterator hI = entries.iterator(); hI.hasNext() && !CancelToken.isCancelledSafely(token); ) if ((e = toArchiveEntry((h = (TarHeader)hI.next()))) != null) files.add(e);

        return files;
    }


    /**
     * Directory listings in this class are obtained
     * by parsing the entry pathname contained in each
     * file details (see {@code TarHeader.name}).
     */
    @Override
    public final ArrayList listDirectory(String directory, CancelToken token) {

        final ArrayList listing;

        String name, child;
        TarHeader h;
        int lastSlash, slash, i;
        boolean wildcard;

        // Prepare the directory listing pattern and the list of files matching it.
        wildcard = StreamUtils.isWildcard(directory);

        listing = new ArrayList();
        directory = StreamUtils.stripWildcard(directory);
        i = directory.length();

        // Child names already listed, so a subfolder appears once whether it comes from its own
        // record or from deeper entries.
        HashSet entries = new HashSet();

        // Search the directory content in the list of TAR entries.
        for (Iterator hI = this.entries.iterator(); hI.hasNext() && !CancelToken.isCancelledSafely(token); ) {

            name = (h = (TarHeader)hI.next()).name;

            // If the entry falls inside the requested directory, add it to the listing, or drop.
            // - Return "directory/file".
            // - Return "directory/subdir/".
            // Exclude "directory/subdir/inner_file", or "directory/subdir/inner_subdir/".
            // - Return "directory/subdir/" but not "directory/subdir/innner_subdir/".

            if (name.startsWith(directory)) {

                // A wildcard returns every entry below the prefix, at any depth.
                if (wildcard) { if (name.length() > i) listing.add(EntryMapper.toEntryMap(name, h, name.endsWith("/"))); }

                else if ((slash = name.indexOf('/', i)) == -1 && name.length() > i) listing.add(EntryMapper.toEntryMap(name, h, false));

                else if (slash == (lastSlash = name.lastIndexOf('/')) && name.endsWith("/")) {

                    // The only slash after the prefix is the trailing one, so this is a directory
                    // record directly inside.
                    child = name.substring(i, lastSlash);

                    if (!entries.contains(child)) {

                        listing.add(EntryMapper.toEntryMap(name, h, true));
                        entries.add(child);
                    }

                } else if (slash != -1) {

                    // The entry is deeper. Its immediate subfolder is listed instead: for "a/" and
                    // "a/d/y", this gives "a/d/".
                    child = name.substring(i, slash);

                    if (!entries.contains(child)) {

                        name = name.substring(0, slash + 1);

                        // The header is null when the subfolder has no record of its own.
                        listing.add(EntryMapper.toEntryMap(name, (TarHeader)this.directories.get(name), true));
                        entries.add(child);
                    }
                }
            }
        }

        return listing;
    }


    /**
     * Removes from memory all the details stored by the
     * last call to {@code openArchive} on this object.
     */
    @Override
    public final void invalidate() {

        nonEmpty = false;

        entries.clear();
        entriesByName.clear();
        directories.clear();
    }


    /**
     * Scans the underlying {@code TAR} archive and
     * decodes all the information obtainable about
     * its content.
     *
     * @param archive  the source of the {@code TAR}
     *                 archive to scan.
     *
     * @param token    the cancellation token.
     *
     * @throws DataFormatException  the archive contains a
     *                              numeric value that can't
     *                              be parsed.
     * @throws IOException          can't access or decode the
     *                              data contained in the archive.
     */
    @Override
    public final void extractEntry(ArchiveEntry archive, CancelToken token) {

        // The interface method doesn't declare the checked exceptions: rethrow them unchanged.
        try { openArchive(archive, token); } catch (Throwable exc) { throw TarReader.<RuntimeException>rethrowUnchecked(exc); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T { throw (T)thrown; }

    private static boolean skipAll(InputStream is, long count) throws IOException {

        while (count > 0L) {

            long n = is.skip(count);

            if (n <= 0L) { if (is.read() < 0) return false; n = 1L; }

            count -= n;
        }

        return true;
    }

    private void openArchive(ArchiveEntry archive, CancelToken token) throws IOException, DataFormatException {

        final InputStream is = archive.openStream();

        try {

            // lh and longName apply only to the next file or directory record. gh stays in force
            // for the rest of the scan, and lh overrides it.
            TarHeader h, lh = null, gh = null;
            String name, longName = null;
            final byte[] buffer = new byte[archive.getFlags()];
            long size = archive.getCompressedSize(), nRecords = 0L, dataPos;
            int emptyBlocks = 0;

            // The archive size is not known: obtain it from the stream.
            if (size < 0L) size = StreamUtils.getStreamSize(is);

            // Try to decode all involved entries and folders.
            while (!CancelToken.isCancelledSafely(token)) {

                // A null header stands for one 512-byte empty block. nRecords is a byte offset,
                // not a count.
                if ((h = TarHeader.read(is)) == null) {

                    // Count the empty block; two consecutive ones end the archive.
                    nRecords += 512L;

                    // A single empty block is tolerated. Only two in a row end the scan, because
                    // any header resets the counter.
                    if (++emptyBlocks < 2) continue;

                    break;
                }

                // Position of the data following the header.
                dataPos = nRecords + h.headerSize;
                emptyBlocks = 0;

                // Directory records carry no data.
                if (h.typeFlag == '5') { h.archivedSize = 0L; h.paddedSize = 0L; h.realSize = 0L; }

                // Every case must leave the stream at the next header, either by skipping or by
                // fully consuming the record data.
                switch (h.typeFlag) {

                    case '0': case '7': case 'S':

                        // Apply the long pathname and the extended properties preceding this record.
                        if (longName != null) h.name = longName;

                        if (lh != null) PaxParser.merge(h, lh);
                        else if (gh != null) PaxParser.merge(h, gh);

                        // Extension blocks sit between the header and the file data, so dataPos
                        // moves past them.
                        if (h.sparse) dataPos += PaxParser.processSparseVersion1(is, h);

                        if (h.name != null) {

                            // A name ending in "/" is not recorded as a file. Its sizes are
                            // zeroed, so the next header is read right after this one.
                            if (!h.name.endsWith("/")) {

                                while (h.name.endsWith("/")) h.name = h.name.substring(0, h.name.length() - 1);

                                h.name = StreamUtils.stripLeadingSlashes(h.name);

                                // A later record with the same name replaces this one in the map,
                                // while the list keeps both.
                                this.entriesByName.put(h.name, h);
                                this.entries.add(h);

                            } else { h.paddedSize = 0L; h.archivedSize = 0L; h.realSize = 0L; }
                        }

                        // Skip the data blocks of the archived file.
                        if (h.paddedSize > 0L && !StreamUtils.skipFully(token, is, h.paddedSize, buffer)) throw new IOException("TarReader->openArchive) Can't skip file data of current record (pos: " + Long.toString(dataPos) + ").");

                        lh = null;
                        longName = null;
                        break;

                    case '5': case 'D':

                        if (longName != null) h.name = longName;

                        if (lh != null) PaxParser.merge(h, lh);
                        else if (gh != null) PaxParser.merge(h, gh);

                        // The trailing slash is needed so that keys match the parent names built
                        // after the scan.
                        if (!h.name.endsWith("/")) h.name = h.name + "/";

                        h.name = StreamUtils.stripLeadingSlashes(h.name);

                        this.directories.put(h.name, h);
                        this.entries.add(h);

                        // Fall through.

                    case '1': case '2': case '3': case '4': case '6': case 'N':

                        // Link and other non-listed records still use up any pending long name and
                        // extended header.
                        longName = null;
                        lh = null;

                        // Fall through.

                    case 'A': case 'K': case 'V':

                        // These records skip their data but leave longName and lh pending for the
                        // next record.
                        if (h.paddedSize > 0L && !StreamUtils.skipFully(token, is, h.paddedSize, buffer)) throw new IOException("TarReader->openArchive) Can't skip uknown bytes of current record (pos: " + Long.toString(dataPos) + ").");
                        break;

                    case 'L': {

                        // Long pathname of the following record.
                        final long sizeToRead = h.archivedSize, paddingToSkip = h.paddedSize - sizeToRead;

                        // The size must fit a byte array and, when the archive size is known, the
                        // bytes left after dataPos.
                        if (sizeToRead < 0L || sizeToRead > Integer.MAX_VALUE || (size > 0L && sizeToRead > size - dataPos)) throw new IOException("TarReader->pathString) Invalid size of the long pathname string (pos: " + Long.toString(dataPos) + ").");

                        final byte[] nameBytes = new byte[(int)sizeToRead];

                        // Reads are repeated until the whole name has arrived; the end of the
                        // stream before that is an error.
                        if (StreamUtils.readBlock(null, is, nameBytes, nameBytes.length) != sizeToRead) throw new IOException("TarReader->pathString) Can't read data of the long pathname string.");

                        if (paddingToSkip > 0L && !StreamUtils.skipFully(token, is, paddingToSkip, buffer)) throw new IOException("TarReader->pathString) Can't skip unused data of the long pathname string.");

                        // ISO-8859-1 maps each byte to one char. trim also removes NUL padding,
                        // since NUL is below ' '.
                        longName = new String(nameBytes, "ISO-8859-1").trim();
                        break;
                    }

                    case 'M':

                        throw new IOException("TarReader->openArchive) Multi-part TAR archives are not supported.");

                    case 'X': case 'x':

                        // Extended properties of the next record.
                        lh = PaxParser.parse(is, h.archivedSize, h.paddedSize);
                        break;

                    case 'g':

                        // Global extended properties.
                        gh = PaxParser.parse(is, h.archivedSize, h.paddedSize);
                        break;

                    // An unknown record type aborts the whole scan.
                    default:

                        throw new IOException("TarReader->openArchive) Unrecognized typeFlag ('" + h.typeFlag + "').");
                }

                // Example: a header at 0 with headerSize 512 and paddedSize 1024 gives data at 512
                // and the next header at 1536.
                h.readCount = dataPos;
                nRecords = dataPos + h.paddedSize;

                // Stop once the known archive size has been reached.
                if (size > 0L && nRecords >= size) break;
            }

            // Skip any remaining data; failures here are ignored.
            if (!CancelToken.isCancelledSafely(token) && size > 0L && nRecords < size) {

                // Drains the rest of the stream. Errors here do not fail a scan that already
                // succeeded.
                try { StreamUtils.skipFully(token, is, size - nRecords, buffer); } catch (Throwable e1) {}
            }

            // Add the parent folders of all the entries which have no record of their own.
            for (Iterator eI = this.entries.iterator(); eI.hasNext() && !CancelToken.isCancelledSafely(token); ) {

                name = ((TarHeader)eI.next()).name;

                // The search starts before the last char, so a directory's own trailing slash is
                // ignored. "a/b/c.txt" yields "a/b/" then "a/". A slash at index 0 is never used.
                for (int tmpOffset = name.lastIndexOf('/', name.length()-2); tmpOffset > 0; tmpOffset--, tmpOffset = name.lastIndexOf('/', tmpOffset)) {

                    final String dName = name.substring(0, tmpOffset+1);

                    // Stop processing the string as soon as the parent
                    // entry has been processed already.
                    if (this.directories.containsKey(dName)) break;

                    // A null value marks a folder that getFileProperties reports as a synthesized
                    // entry.
                    this.directories.put(dName, null);
                }
            }

            // The archive is open if it has entries and the scan was not cancelled.
            this.nonEmpty = !this.entries.isEmpty() && !CancelToken.isCancelledSafely(token);

        } catch (NumberFormatException e1) {

            // Numeric header fields that fail to parse are reported as a format error. The stream
            // is closed on every path.
            throw new DataFormatException("TarReader->openArchive) Can't correctly parse a numeric string value present in this TAR archive (" + e1.getMessage() + ").");

        } finally { is.close(); }
    }


    /**
     * Directories without an actual {@code TAR} header
     * record are returned as fake entries.
     *
     * @param name  the absolute pathname of the entry
     *              to locate in the current {@code TAR}
     *              archive.
     *
     * @return      the details of the given entry, or
     *              a {@code null} value if no such entry
     *              exists in the current archive.
     */
    @Override
    public final FileProperties getFileProperties(String name) {

        // File names are checked before folders. Names ending in "/" are found only among the
        // folders.
        TarHeader h;

        // Retrieve the entry details either from the list of file entries
        // or from the recognized list of directories.
        if (name != null) {

            if (!this.entriesByName.isEmpty()) {

                if ((h = (TarHeader)this.entriesByName.get(name)) != null) return toArchiveEntry(h); // This value is the entry itself.
                if (this.entriesByName.containsKey(name)) return EntryMapper.toEntryMap(name, null, false);
            }

            if (!this.directories.isEmpty()) {

                if ((h = (TarHeader)this.directories.get(name)) != null) return toArchiveEntry(h); // This value is the entry itself.
                // A folder with a null value has no header, so a directory entry is built from the
                // name alone.
                if (this.directories.containsKey(name)) return EntryMapper.toEntryMap(name, null, true); // Directories with no TAR entries: fake.
            }
        }

        return null;
    }


    /**
     * Verifies if the last call to {@code openArchive}
     * of this class was successful.
     *
     * @return <code>true</code> if the last scan of a
     *         {@code TAR} archive found entries and was
     *         not cancelled, {@code false} otherwise.
     */
    @Override
    public final boolean isOpen() { return nonEmpty; }
}

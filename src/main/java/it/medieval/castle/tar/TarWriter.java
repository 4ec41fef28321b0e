package it.medieval.castle.tar;

import it.medieval.castle.archive.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serializer for {@code TAR} archives.
 */
public final class TarWriter {


    /**
     * Opens a new output stream for writing a new
     * {@code TAR} archive entry.
     * <p>
     * This writes the header of the entry to the
     * given stream.
     *
     * @param out   the underlying archive output
     *              stream.
     *
     * @param name  the archive path name of the
     *              file to add to the archive.
     *
     * @param size  the size of the entry data.
     *
     * @param mtime the time of the last modification
     *              of the underlying file.
     *
     * @return      a reference to an {@code OutputStream}
     *              where all the data of the {@code TAR}
     *              entry will be copied.
     *
     * @throws IOException  can't write to the back-end
     *                      stream.
     */
    public static final OutputStream beginEntry(OutputStream out, String name, long size, long mtime) throws IOException {

        TarHeader h;

        // Normalize the entry path name.
        name = StreamUtils.stripLeadingSlashes(name);

        // Directories have a trailing slash and no data.
        final boolean directory = name.endsWith("/") && size <= 0L;

        h = new TarHeader();
        // A directory record needs both a trailing slash and no data. A slashed name with data is
        // written as a regular file.
        h.typeFlag = directory ? '5' : '0';
        h.name = name;
        // Octal 0600 gives the owner read and write access only.
        h.mode = 0600;
        h.realSize = h.archivedSize = size;
        // paddedSize is the size rounded up to whole blocks, as reserved in the archive for the
        // data.
        h.paddedSize = TarBlocks.roundUpToBlock(size);
        h.mtime = mtime;

        // Write the data for the current entry in the back-end stream.
        h.writeTo(out, Math.abs(out.hashCode()));

        // Create an adapter stream for writing only data of the current archive entry to the back-end.
        return new PaddingOutputStream(out, h.paddedSize);
    }


    /**
     * Writes to the given output stream the suffix
     * section required to complete the serialization
     * of the {@code TAR} archive.
     *
     * @param out  the underlying archive output
     *             stream.
     *
     * @throws IOException  can't write to the back-end
     *                      stream.
     */
    public static final void finish(OutputStream out) throws IOException {

        // Write the 2 final blocks for the end-of-archive.
        for (int c = 0; c < 2; c++) {

            // Two zero blocks end the archive; TarReader stops after two consecutive empty blocks.
            // The stream is flushed, not closed.
            out.write(PaddingOutputStream.ZERO_BLOCK);
        }

        // Complete the write operations.
        out.flush();
    }


}

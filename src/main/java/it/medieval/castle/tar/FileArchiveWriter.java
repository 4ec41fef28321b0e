package it.medieval.castle.tar;

import it.medieval.castle.archive.ArchiveWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a {@code TAR} archive to disk.
 *
 * @see ArchiveWriter
 */
public final class FileArchiveWriter implements ArchiveWriter {

    /**
     * Stays null until openVolume; createEntry, finish and close need it opened first.
     */
    private OutputStream stream;
    private final File f;


    /**
     * Instantiates a new {@code FileArchiveWriter} object
     * whose data will be serialized to a {@code TAR} file
     * stored in the given file.
     * <p>
     * The file is <i>not</i> opened when this constructor
     * is called; it is opened by {@code openVolume}.
     *
     * @param f  the file on disk where the data will be
     *           serialized.
     */
    public FileArchiveWriter(File f) {

        this.f = f;
    }


    /* ArchiveWriter implementation. */


            @Override
            public final OutputStream createEntry(String path, String fsPath, long size, long modtime, int solidCount, int solidType) throws IOException { return TarWriter.beginEntry(stream, path, size, modtime); }
            /**
             * Writes the end blocks and then closes the file. path, size and modtime go to the
             * header; fsPath and the solid arguments are not used.
             */
            @Override
            public final void finish() throws IOException { TarWriter.finish(stream); stream.close(); }

    /**
     * volIndex is ignored. Appending is off, so any existing file is truncated and every entry
     * goes into this one file.
     */
    @Override
    public final void openVolume (int volIndex) throws FileNotFoundException { stream = new FileOutputStream(f, false); }


            /**
             * Closes without the end blocks; only finish produces a complete archive.
             */
            @Override
            public final void close() throws IOException { stream.close(); }


}

/*
 * Exposes a read-only RandomAccessFile as a SeekableInputStream. Reads, seeking, skipping, length
 * and position all pass straight through to the file.
 */
package it.medieval.castle.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessZipFile extends SeekableInputStream
{
    public RandomAccessZipFile(final File wrappedFile) throws FileNotFoundException
    {
        // Opens read-only. A missing file throws FileNotFoundException.
        this.file = new RandomAccessFile(wrappedFile, "r");
    }

    @Override
    public final boolean seekTo(long off) throws IOException
    {
        boolean result;

        // Any offset from 0 to the length is accepted, the length itself included. With length
        // 100, seekTo(100) succeeds and seekTo(101) returns false without moving.
        if (off < 0 || off > file.length()) result = false;
        else
        {
            file.seek(off);
            result = true;
        }

        return result;
    }
    

    @Override
    public int read() throws IOException
    {
        return file.read();
    }
    
    @Override
    public int read(byte[] b) throws IOException
    {
        return file.read(b);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return file.read(b, off, len);
    }
    
    @Override
    protected final int transform(int delta) throws IOException
    {
        // Moves only forward. It returns the count actually skipped, which is smaller near the
        // end, and a negative delta skips nothing.
        return file.skipBytes(delta);
    }
    
    @Override
    public final long length() throws IOException
    {
        return file.length();
    }

    @Override
    public final void close() throws IOException
    {
        file.close();
    }
    
    @Override
    public final long position() throws IOException
    {
        return file.getFilePointer();
    }
    
    private final RandomAccessFile file;
}

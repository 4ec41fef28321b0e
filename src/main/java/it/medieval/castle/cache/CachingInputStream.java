/*
 * Passes reads from a source stream to the caller while copying every byte read or skipped into a
 * cache output stream. Reaching the end of the source sets the finished flag. Close closes the
 * source, then hands the cache file back to FileCache with that flag, then flushes and closes the
 * cache output. The expected size is the value given at construction.
 */
package it.medieval.castle.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import it.medieval.castle.util.TaskStatus;

final class CachingInputStream extends    InputStream
                               implements TaskStatus
{
    public CachingInputStream(InputStream sourceStream, OutputStream cacheStream, File cacheFile, long fileSize, int pageSize)
    {
        this.finished     = new AtomicBoolean();
        // Used only by skip, as a scratch buffer of one page.
        this.buffer       = new byte[pageSize];
        this.cacheOut     = cacheStream;
        this.expectedSize = fileSize;
        this.source       = sourceStream;
        this.cacheFile    = cacheFile;
    }

    @Override
    public final int read(byte[] buf, int off, int len) throws IOException
    {
        len = source.read(buf, off, len);
        // A result of 0, such as from a request with len 0, also sets finished.
        if (len > 0) cacheOut.write(buf, off, len);
        else         finished.set(true);
        
        return len;
    }
    
    @Override
    public final int available() throws IOException
    {
        return source.available();
    }

    @Override
    public final void close() throws IOException
    {
        try
        {
            source.close();
        }
        finally
        {
            // Runs even if closing the source throws. finished is true only after the source's end
            // was seen. FileCache uses it to decide whether an unknown-size file is kept at the
            // bottom of its eviction stack or pushed on top to go first.
            FileCache.release(cacheFile, finished.get());
            cacheOut.flush();
            cacheOut.close();
        }
    }

    @Override
    public final long skip(long n) throws IOException
    {
        long count, offset;
        int  size;

        // Returns the number of bytes actually read, which is fewer than n if the source ends. An
        // n of 0 or less returns 0.
        count  = n;
        offset = 0;

        // skipped bytes are still read so that they reach the cache
        while(count > 0)
        {
            // Reads in chunks of at most one buffer. With n = 10000 and a 4096-byte buffer, the
            // chunks are 4096, 4096 and 1808.
            size = ((count > buffer.length) ? buffer.length : (int) count);

            size = source.read(buffer, 0, size);

            if (size <= 0)
            {
                finished.set(true);
                break;
            }
            else cacheOut.write(buffer, 0, size);

            count  -= size;
            offset += size;
        }
        return offset;
    }

    @Override
    public final int read() throws IOException
    {
        int data = source.read();

             // -1 marks the end; any other value is a single byte copied to the cache.
             if (data == -1) finished.set(true);
        else                 cacheOut.write(data);

        return data;
    }

    @Override
    public final int read(byte[] buffer) throws IOException
    {
        int size = source.read(buffer);

        if (size >  0) cacheOut.write(buffer, 0, size);
        else           finished.set(true);

        return size;
    }

    @Override
    public final long getExpectedSize()
    {
        return expectedSize;
    }
    
    @Override
    public final boolean isFinished()
    {
        return finished.get();
    }

    private final InputStream source;
    private final OutputStream cacheOut;
    /**
     * Atomic so that isFinished can be read from a thread other than the reader.
     */
    private final AtomicBoolean finished;
    private final long expectedSize;
    private final byte[] buffer;
    private final File cacheFile;
}

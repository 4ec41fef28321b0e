package it.medieval.castle.archive.zip;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.stream.ResettableInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream used to read the CentralDirectory entries.
 */
final class BufferedEntryInputStream extends ResettableInputStream
{
    /**
     * buffer, position, limit and closed are inherited from ResettableInputStream.
     */
    private final CancelToken cancelToken;
    private final InputStream in;

    /**
     * Creates a new stream.
     *
     * @param in the input stream.
     * @param cancelToken the cancel token.
     * @param bufferSize the buffer size
     */
    public BufferedEntryInputStream(InputStream in, CancelToken cancelToken, int bufferSize)
    {
        this.cancelToken = cancelToken;

        if (in == null) throw new NullPointerException("Given InputStream is null.");
        if (bufferSize <= 0) throw new IndexOutOfBoundsException("Given buffer size is zero or negative.");

        this.in = in;
        this.buffer = new byte[bufferSize];
    }

    /**
     * Refill the data buffer if possible.
     *
     * @return true if refilled, false on EOF.
     * @see ResettableInputStream#refill()
     */
    @Override
    protected final boolean refill() throws IOException
    {
        boolean result = false;

        // Cancellation is treated like end of stream: the stream is marked closed and no read is
        // attempted.
        if (CancelToken.isCancelledSafely(this.cancelToken))
        {
            this.closed = true;
        }
        else
        {
            this.position = 0;
            // The buffer is never empty, so read returns at least one byte or -1. A true result
            // therefore always means data is available.
            this.limit = this.in.read(this.buffer);

            if (this.limit == -1)
            {
                this.closed = true;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    @Override
    public final int available() throws IOException
    {
        int avail = in.available();

        if (avail >= 0)
        {
            synchronized (this)
            {
                avail = avail + (this.limit != -1 ? this.limit - this.position : 0);
            }
        }

        return avail;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public final void close() throws IOException
    {
        // The inherited state is closed first, then the wrapped stream.
        super.close();

        this.in.close();
    }
}

/*
 * Exposes at most limit bytes of an inner stream. Every byte that read or skip passes through is
 * counted, and once the count reaches the limit, reads return -1 and skip returns 0. Mark and
 * reset do nothing, available always reports 0, and close closes the inner stream.
 */
package it.medieval.castle.archive.zip;

import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends InputStream
{
    public LimitedInputStream(InputStream in, int bytesToLimit)
    {
        this.in = in;
        this.limit = bytesToLimit;
    }

    @Override
    public final int available()
    {
        return 0;
    }

    @Override
    public final void close() throws IOException
    {
        this.in.close();
    }

    @Override
    public final void mark(int limit)
    {
        // Do Nothing
    }

    @Override
    public final boolean markSupported()
    {
        return false;
    }

    @Override
    public final int read() throws IOException
    {
        int result;

        // The limit ends the stream even when the inner stream has more bytes.
        if (consumed >= limit) result = -1;
        else
        {
            result = in.read();
            if (result != -1) consumed++;
        }

        return result;
    }

    @Override
    public final int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int offset, int size) throws IOException
    {
        int result, remaining;

        if (consumed >= limit) result = -1;
        else
        {
            remaining = (limit - consumed);
            // The request is clamped so no read crosses the limit. With limit 100, consumed 90 and
            // size 64, at most 10 bytes are read.
            if (size > remaining) size = remaining;

            result = in.read(buffer, offset, size);

            // A result of -1 or 0 leaves the count unchanged.
            if (result > 0) consumed += result;
        }

        return result;
    }

    @Override
    public final void reset()
    {
        // Do Nothing
    }

    @Override
    public final long skip(long bytesToSkip) throws IOException
    {
        long result, remaining;

        if (consumed >= limit) result = 0;
        else
        {
            remaining = (long) (limit - consumed);
            // The mask reads the int difference as an unsigned 32-bit value.
            remaining &= 0xFFFFFFFFL;

            if (bytesToSkip > remaining) bytesToSkip = remaining;

            result = in.skip(bytesToSkip);

            // Caps the inner result at the amount requested, so consumed never runs past the
            // limit.
            if (result > bytesToSkip) result = bytesToSkip;
            if (result > 0) consumed += result;
        }

        return result;
    }

    private final InputStream in;

    private final int limit;
    /**
     * Bytes delivered by read plus bytes passed over by skip so far.
     */
    private       int consumed;
}

/*
 * Limits reads and skips on a wrapped stream to a fixed byte count, and reports end of stream once
 * that many bytes have been consumed. Each read and skip checks a running count against the limit
 * before it calls the wrapped stream.
 */
package it.medieval.castle.tar;

import java.io.IOException;
import java.io.InputStream;

final class BoundedInputStream extends InputStream {

    /* Internal members. */

    private final long limit;
    /**
     * Never exceeds limit when limit is non-negative.
     */
    private long consumed;
    private final InputStream in;


    /**
     * Instantiates a new <code>BoundedInputStream</code> object.
     *
     * @param in     Input stream to mask.
     * @param limit  Length to return.
     */
    public BoundedInputStream(InputStream in, long limit) {

        super();
        this.consumed = 0;
        this.in = in;
        this.limit = limit;
    }


    /* InputStream implementation. */


    @Override
    public final int available() { return 0; }
    @Override
    public final void close() throws IOException { in.close(); }
    @Override
    public final void mark(int readlimit) {}
    @Override
    public final boolean markSupported() { return false; }


    @Override
    public final int read() throws IOException {

        int v = -1;

        // At the limit, -1 is returned without touching the wrapped stream, and only a byte
        // actually returned is counted.
        if (consumed < limit && (v = in.read()) != -1) ++consumed;

        return v;
    }


    @Override
    public final int read(byte[] b) throws IOException { return this.read(b, 0, b.length); }


    @Override
    public final int read(byte[] b, int off, int len) throws IOException {

        int read;

        if (consumed >= limit) return -1;

        final long available = limit-consumed;

        // The cast is exact because available is below an int here; for example, limit 10,
        // consumed 7 and len 8 give len 3.
        if (len > available) len = (int)available;

        read = in.read(b, off, len);

        if (read > 0) consumed += read;

        return read;
    }


    @Override
    public final void reset() {}


    @Override
    public final long skip(long n) throws IOException {

        long s = 0L;

        if (consumed < limit) {

            // consumed < limit here, so the difference is positive.
            final long available = limit-consumed;

            if (n > available) n = available;

            // Caps an oversized result so the count cannot pass the limit.
            if ((s = in.skip(n)) > n) s = n;

            if (s > 0L) consumed += s;
        }

        return s;
    }


}

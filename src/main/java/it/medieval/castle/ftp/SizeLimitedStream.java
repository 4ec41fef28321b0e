/*
 * Wraps an FTP download stream and ends it once the bytes counted reach the size from the listing
 * entry, when the data ends, or when the caller closes it. Each ending goes through closeStream,
 * which calls owner.recoverConnection so the transfer finishes and the keep alive restarts. closed
 * is guarded by owner.lock and the byte count by a private lock.
 */
package it.medieval.castle.ftp;

import c.a.a.a.a.i;

import it.medieval.castle.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

final class SizeLimitedStream extends InputStream {

    private final InputStream stream;
    private final long sizeLimit;

    private final FtpFileSystem owner;
    private final Object lock;

    private boolean closed;
    private long count;

    SizeLimitedStream(final FtpFileSystem owner, final i entry, final InputStream stream) {

        super();

        // A size of zero or less leaves the stream unlimited, ending only at end of data or on
        // close.
        sizeLimit = entry.h();
        lock = new Object();

        this.owner = owner;
        this.stream = stream;

        count = 0;
        closed = false;
        }

    private final void countBytes(final int count) {

        synchronized (lock) {

            this.count += count;

            // With sizeLimit 10, the tenth byte read closes the transfer at once instead of
            // waiting for the server's end of data.
            if (sizeLimit > 0 && this.count >= sizeLimit)
                closeStream(); }}

    private final boolean isClosed() { synchronized (owner.lock) {

        return closed; }}

    private final void closeStream() {

        synchronized (owner.lock) {

            if (!closed) try { stream.close(); }

            catch (Throwable e) { /* Ignore */ }

            finally {

                // In finally, so the connection is recovered even when closing the stream throws.
                owner.recoverConnection();

                closed = true;
                count = 0; }}}

    @Override
    public final int available() throws IOException {
        return isClosed() ? 0 : stream.available();
        }

    @Override
    public final void close() {
        closeStream();
        }

    @Override
    public final int read() throws IOException {

        int result;

        if (isClosed())

            return -1;

        result = stream.read();

        if (result < 0) closeStream();

        else countBytes(1);

        return result;
        }

    @Override
    public final int read(final byte[] buffer) throws IOException {

        int result;

        // An empty buffer returns 0 before the closed check, so it never reports end of stream.
        if (buffer == null || buffer.length <= 0)
            return 0;

        if (isClosed())
            return -1;

        result = StreamUtils.readFully(stream, buffer);

        if (result <= 0) closeStream();

        else countBytes(result);

        return result;
        }

    @Override
    public final int read(final byte[] buffer, final int off, final int len) throws IOException {

        int result;

        if (buffer == null || buffer.length <= 0 || len <= 0)
            return 0;

        if (isClosed())
            return -1;

        result = StreamUtils.readFully(stream, buffer, off, len);

        if (result <= 0) closeStream();

        else countBytes(result);

        return result;
        }

    @Override
    public final long skip(final long n) throws IOException {

        long result;

        if (n <= 0 || isClosed())

            return 0;

        result = StreamUtils.skipFully(stream, n);

        if (result <= 0) closeStream();

        else synchronized (lock) {

            // Adds the long result directly, without narrowing it to int as countBytes would.
            count += result;

            if (sizeLimit > 0 && count >= sizeLimit)
                closeStream(); }

        return result;
        }

}

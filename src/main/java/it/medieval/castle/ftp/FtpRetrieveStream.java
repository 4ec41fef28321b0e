/*
 * Wraps an FTP download stream so it can be read, skipped and repositioned: a seek closes the
 * current transfer and asks the owning FtpFileSystem for a new one starting at the requested
 * offset. The position is baseOffset plus bytesRead, and both are reset on each restart. Every end
 * of a transfer, whether from end of data, reaching the known size or an explicit close, goes
 * through closeStream, which calls owner.recoverConnection. closedFlag marks a final close that
 * blocks later seeks, while closed marks only the current transfer as ended.
 */
package it.medieval.castle.ftp;

import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.stream.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/* Download stream that is repositioned by restarting the transfer */

final class FtpRetrieveStream extends SeekableInputStream {

    /**
     * Set only by close() and never cleared, so seekTo refuses to start a new transfer once the
     * caller has closed the stream.
     */
    private final AtomicBoolean closedFlag;
    private final Object counterLock;
    private final FtpFileSystem owner;
    private final String path;
    private final long sizeLimit;

    private long baseOffset;
    private long bytesRead;

    private InputStream stream;
    private boolean closed;

    FtpRetrieveStream(final FtpFileSystem owner, final String path, final long size, final InputStream stream) {

        super();

        closedFlag = new AtomicBoolean();
        counterLock = new Object();

        this.owner = owner;
        this.path = path;
        this.sizeLimit = size;
        this.stream = stream;
        }

    private final boolean isClosed() { synchronized (owner.lock) {

        return closed; }}

    private final void closeStream() {

        synchronized (owner.lock) {

            if (!closed) try { stream.close(); }

            catch (Throwable e) { /* Ignore */ }

            finally {

                // Runs in finally, so the pending transfer is waited for or aborted and the keep
                // alive restarted even when closing the stream throws.
                owner.recoverConnection();

                closed = true;

                resetPosition(0);}}}

    private final void countBytes(final int count) {

        synchronized (owner.lock) { synchronized (counterLock) {

            bytesRead += count;

            // With sizeLimit 1000, a seek to 900 and then 100 bytes read, 100 + 900 >= 1000, so
            // the transfer ends right after its last byte without waiting for the server to end
            // the data.
            if (sizeLimit > 0 && (bytesRead + baseOffset >= sizeLimit))
                closeStream(); }}}

    private final void resetPosition(final long pos) { synchronized (counterLock) {

        bytesRead = 0;
        baseOffset = pos; }}

    @Override
    public final boolean seekTo(final long position) throws IOException {

        // A sizeLimit of zero or less means the size is unknown, so then only negative positions
        // are rejected.
        if (position < 0 || sizeLimit > 0 && position > sizeLimit) return false;

        // Asking for the current position on an open transfer does nothing, which avoids
        // restarting the download.
        if (!isClosed() && position == position())

            return true;

        if (closedFlag.get()) return false;

        synchronized (owner.lock) {

            closeStream();

            // Checked again under owner.lock so that a close() that ran meanwhile is not followed
            // by a new transfer.
            if (closedFlag.get()) return false;

            // If retrieveStream throws, closed stays true and the IOException reaches the caller.
            stream = owner.retrieveStream(path, position);
            resetPosition(position);
            closed = false; }

        return true;
        }

    @Override
    public final int available() throws IOException {
        return isClosed() ? 0 : stream.available();
        }

    @Override
    public final long length() {
        return sizeLimit;
        }

    @Override
    public final void close() {
        closedFlag.set(true);
        closeStream();
        }

    @Override
    public final long position() {

        synchronized (counterLock) {

            return baseOffset + bytesRead; }}

    @Override
    public final int read() throws IOException {

        int result;

        if (isClosed()) return -1;

        result = stream.read();

        if (result < 0) closeStream(); else countBytes(1);

        return result;
        }

    @Override
    public final int read(final byte[] buffer) throws IOException {

        int result;

        if (buffer == null || buffer.length <= 0) return 0;

        if (isClosed()) return -1;

        result = StreamUtils.readFully(stream, buffer);

        if (result <= 0) closeStream(); else countBytes(result);

        return result;
        }

    @Override
    public final int read(final byte[] buffer, final int off, final int len) throws IOException {

        int result;

        if (buffer == null || buffer.length <= 0 || len <= 0) return 0;

        if (isClosed()) return -1;

        result = StreamUtils.readFully(stream, buffer, off, len);

        if (result <= 0) closeStream(); else countBytes(result);

        return result;
        }

    @Override
    public final long skip(final long n) throws IOException {

        long result;

        if (n <= 0 || isClosed()) return 0;

        /* Long skips restart the transfer at the new position */

        if (n > 32 * 1024) {

            // With n = 40000, above 32768, the transfer restarts at position() + 40000 and n is
            // returned; if the seek fails, 0 is returned.
            return seekTo(position() + n) ? n : 0; }

        result = StreamUtils.skipFully(stream, n);

        if (result <= 0) closeStream(); else countBytes((int)result);

        return result;
        }

}

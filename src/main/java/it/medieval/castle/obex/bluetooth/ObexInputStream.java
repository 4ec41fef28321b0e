package it.medieval.castle.obex.bluetooth;

import it.medieval.castle.obex.ObexClient;
import it.medieval.castle.stream.ResettableInputStream;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Input stream to read contents from an OBEX connection: the communication
 * starts with a first data buffer, then further body-contents are read from
 * the OBEX client until they are completely consumed.
 */
public final class ObexInputStream extends ResettableInputStream {

    /**
     * Length of the data contained in this OBEX stream (-1 if not available).
     */
    private final int length;

    /**
     * Actual OBEX client paired with this stream.
     */
    private final ObexClient client;

    /**
     * Set once the stream has been closed.
     */
    private final AtomicBoolean closed2 = new AtomicBoolean();

    /**
     * Creates a new ObexInputStream for reading data from an on-course
     * request issued with an OBEX client.
     *
     * Parameters:
     *
     * @param client - the OBEX client paired with the input stream.
     * @param buffer - the first received buffer, as acquired from a request
     *                 issued with this client.
     */
    public ObexInputStream(final ObexClient client, final byte[] buffer) {

        /**
         * Verify pre-condition, then initialize the internal client and
         * first buffer.
         */
        if (client == null) {
            // The checks run before any field is set, so no half-built stream escapes.
            throw new NullPointerException("OBEX client instance is null.");
        }
        if (buffer == null) {
            throw new NullPointerException("First data buffer is null.");
        }

        /**
         * The length is taken from the OBEX client.
         */
        this.client = client;
        // The length is read once, at construction; a negative value makes available() return -1.
        this.length = client.getLength();
        this.buffer = buffer;
        // limit marks the end of valid bytes in the current buffer.
        limit       = buffer.length;
    }

    /**
     * Closes the parent stream, drops the current buffer and releases the
     * operation on the OBEX client.
     *
     * Throws:
     *
     * @throws IOException the method fails if I/O errors occurred.
     */
    private synchronized void getBytes() throws IOException {
        // The parent is closed and the buffer dropped first, so a failure in abortIfActive still
        // leaves the stream closed.
        super.close();
        buffer = null;

        try {
            client.abortIfActive();
        } catch (final Exception exc) {
            throw new IOException("Can't close this OBEX_InputStream.\n\nReason:\n" + exc.getMessage());
        }
    }

    /**
     * Requests the next data buffer from the OBEX client.
     *
     * Return:
     *
     * @return true if a new buffer was loaded, false at the end of data or if
     * the stream is closed.
     *
     * Throws:
     *
     * @throws IOException the method fails if I/O errors occurred.
     */
    @Override
    protected boolean refill() throws IOException {

        boolean result = false;
        if (!isClosed()) {
            try {

                /**
                 * Ask for the next available OBEX body payload: offset is reset, and a new
                 * buffer is placed in this class container if it's still available.
                 */
                position = 0;
                // position is reset before the call. A null buffer marks the end of data: closed
                // and limit -1 make later refills return false.
                if ((buffer = client.readNextBytes()) == null) {
                    closed = true;
                    limit  = -1;
                } else {
                    limit   = buffer.length;
                    result  = true;
                }

            } catch (final Exception exc) {
                throw new IOException("Can't consume additional bytes from Bluetooth layer.\n\n" +
                    "Reason:\n" + exc.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns how many bytes of the known length are left to read.
     * 
     * @return the number of remaining bytes, -1 if the stream is closed or
     * the length is not available.
     */
    @Override
    public int available() {
        // With length 1000 and 400 bytes read this returns 600. A closed stream or a negative
        // length gives -1.
        return (!isClosed() && length >= 0)? (length - getBytesRead()):-1;
    }

    /**
     * Closes the stream: only the first call has effect.
     *
     * @throws IOException the method fails if I/O errors occurred.
     */
    @Override
    public void close() throws IOException {
        // getAndSet lets only the first caller, even across threads, run the release; later calls
        // do nothing.
        if (!closed2.getAndSet(true)) {
            // allowAborts runs before getBytes, which calls abortIfActive.
            client.allowAborts();
            getBytes();
        }
    }
}

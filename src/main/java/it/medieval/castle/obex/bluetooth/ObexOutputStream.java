package it.medieval.castle.obex.bluetooth;

import it.medieval.castle.obex.ObexClient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Output stream for writing contents to an OBEX connection: the written bytes
 * are buffered and sent as body-contents until the stream is explicitly closed.
 */
public final class ObexOutputStream extends OutputStream {

    /**
     * Available OBEX payload stock.
     */
    private final int payloadSize;

    /**
     * Actual OBEX client paired with this stream.
     */
    private final ObexClient client;

    /**
     * Intermediate buffer for storing OBEX payload prior to sending it.
     */
    private final byte[] buffer;

    /**
     * Bytes pending to be sent.
     */
    private int pending;

    /**
     * Set once the stream has been closed.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Creates a new ObexOutputStream for writing data to an on-course
     * request issued with an OBEX client.
     *
     * Parameters:
     *
     * @param client      - the OBEX client paired with the output stream.
     * @param payloadSize - the payload stock available for each send.
     */
    public ObexOutputStream(final ObexClient client, final int payloadSize) {

        /**
         * Verify pre-condition, then initialize the internal client and
         * buffer.
         */
        if (client == null) {
            throw new NullPointerException("OBEX client instance is null.");
        }
        if (payloadSize <= 0) {
            // A non-positive size is rejected, and with a NullPointerException.
            throw new NullPointerException("Payload stock data is too low.");
        }
        this.client      = client;
        this.payloadSize = payloadSize;
        // The buffer holds exactly one send's worth of payload.
        buffer           = new byte[payloadSize];
    }

    /**
     * Closes the stream: only the first call sends the pending bytes and
     * terminates the operation on the OBEX client.
     *
     * @throws IOException the method fails if I/O errors occurred.
     */
    @Override
    public void close() throws IOException {
        // OutputStream.close does nothing; the guard below runs the release only once.
        super.close();

        if (!closed.getAndSet(true)) {
            try {

                /**
                 * Send any pending body bytes, then terminate the stream on the client.
                 */
                flush();
                // Pending bytes are sent before abortStream. If flush throws, abortStream is
                // skipped, but abortIfActive in the finally block still runs.
                client.abortStream();

            } catch (final Exception exc) {
                throw new IOException("Can't close this OBEX_OutputStream.\n\nReason:\n" + exc.getMessage());
            } finally {

                /**
                 * Release the operation on the OBEX client, ignoring any failure.
                 */
                try {
                    // Failures here are swallowed so they don't replace an exception already
                    // thrown from the try block.
                    client.abortIfActive();
                } catch (final Throwable exc) {}
            }
        }
    }

    /**
     * Sends the pending bytes through the OBEX client.
     *
     * @throws IOException (undeclared) if the bytes can't be sent.
     */
    @Override
    public void flush() {
        // With nothing pending, no call is made to the client.
        if (pending > 0) {
            try {

                /**
                 * Post the internal buffer to the peer server.
                 */
                if (!client.putBody(buffer, pending)) {
                    throw new Exception("PUT operation aborted by user or cancelled by server.");
                }

            } catch (final Exception exc) {
                // The IOException escapes undeclared because flush() declares no exceptions.
                throw sneakyThrow(new IOException("Can't flush this OBEX_OutputStream.\n\nReason:\n" + exc.getMessage()));
            } finally {
                // pending is cleared even on failure, so those bytes are dropped, not retried.
                pending = 0;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final int b) throws IOException {
        write(new byte[]{(byte)b});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte[] array) throws IOException {
        // A null array writes nothing.
        if (array != null) {
            write(array, 0, array.length);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final byte b[], final int off, final int len) throws IOException {
        int bytes = len;
        int start = off;
        // A zero or negative len writes nothing.
        while (bytes > 0) {
            try {

                /**
                 * Search for the biggest chunk of data that can be contained in this buffer and
                 * copy it into the internal buffer.
                 */
                int max  = payloadSize - pending;
                // With payloadSize 100 and pending 70, a 50-byte write copies 30, flushes, then
                // copies the remaining 20.
                int size = (bytes <= max)? bytes:max;
                System.arraycopy(b, start, buffer, pending, size);

                /**
                 * Increment our counters.
                 */
                pending += size;
                bytes   -= size;
                start   += size;

                /**
                 * Flush this buffer if it has reached the max payload size.
                 */
                if (pending >= payloadSize) {
                    // The buffer is sent as soon as it fills; a partial buffer waits for flush or
                    // close.
                    flush();
                }

            } catch (final Throwable exc) {
                // Any failure, including out-of-range off or len, becomes an IOException and ends
                // the loop.
                throw new IOException("Can't send additional bytes to Bluetooth layer.\n\n" +
                    "Reason:\n" + exc.getMessage());
            }
        }
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package it.medieval.castle.obex.bluetooth;

import it.medieval.castle.bluetooth.BluetoothSocket;
import it.medieval.castle.bluetooth.StringTemplates;
import it.medieval.castle.obex.HeaderList;
import it.medieval.castle.obex.ObexClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Base class for supporting simple OBEX connections.
 */
public abstract class ObexConnection {

    /**
     * OBEX client to use for sending/receiving OBEX packets over an established
     * BluetoothSocket-to-peer connection.
     */
    protected ObexClient client;

    /**
     * BluetoothSocket connecting with the other device.
     */
    private BluetoothSocket device;

    /**
     * Sets the current connected BluetoothSocket.
     *
     * Parameters:
     *
     * @param socket - the connected BluetoothSocket instance.
     */
    private synchronized void setDevice(final BluetoothSocket socket) {
        // The setters and getters synchronize on this instance. Subclasses, however, read the
        // protected client field directly, without the lock.
        device = socket;
    }

    /**
     * Sets the current connected OBEX client.
     *
     * Parameters:
     *
     * @param client - the connected OBEX client instance.
     */
    private synchronized void setClient(final ObexClient client) {
        this.client = client;
    }

    /**
     * Opens an input stream to read (download) the content of a remote file.
     *
     * Parameters:
     *
     * @param filePath    - the full path of the file to open.
     * @param bodyMaxSize - integer parameter passed to the OBEX client request.
     * @param type        - optional byte-array header, null if not used.
     * @param headers     - custom headers to include on the request, null if
     *                      not used.
     *
     * @return the opened InputStream instance: it can be used to read bytes from
     * the remote peer.
     */
    public final InputStream openInputStream(final String filePath, final int bodyMaxSize,
                                             final byte[] type, final HeaderList headers) {
        try {

            /**
             * Send the request and wrap the first returned data into the stream.
             */
            final byte[] first = client.getBytes(filePath, bodyMaxSize, type, headers);
            // A null first buffer counts as a failure and ends up in the catch below.
            if (first == null) {
                throw new Exception("No data available on the OBEX_InputStream.");
            }
            // getClient re-reads the field under the lock.
            return new ObexInputStream(getClient(), first);

        } catch (final Exception exc) {
            // Every failure, including the null-buffer case, is rethrown unchecked with the file
            // path and reason; the original cause is dropped.
            throw sneakyThrow(new Exception(StringTemplates.substituteText(
                "Can't open an OBEX_InputStream for file \"%1\".\n\nReason:\n", filePath) + exc.getMessage()));
        }
    }

    /**
     * Opens an output stream to write (upload) a new file to the remote peer.
     *
     * Parameters:
     *
     * @param filePath    - the full path of the file to create/update on the
     *                      remote peer.
     * @param type        - optional string sent as bytes, NULL if not needed.
     * @param fileMode    - integer parameter passed to the OBEX client request.
     * @param timestamp   - time of the remote file in milliseconds (it is
     *                      ignored if it is 0 or negative).
     * @param description - optional string passed to the OBEX client request,
     *                      NULL if not needed.
     *
     * Returns:
     *
     * @return an OutputStream instance if the open operation completes
     */
    public final OutputStream openOutputStream(final String filePath, final String type, final int fileMode,
                                               final long timestamp, final String description) {
        try {
            // String.getBytes() uses the platform default charset.
            final byte[] targetType = (type == null)? null:type.getBytes();

            /**
             * Optional time, formatted as "yyyyMMddTHHmmss".
             */
            final String unixTime;
            // A zero or negative timestamp sends no time value.
            if (timestamp <= 0) {
                unixTime = null;
            } else {
                // Calendar.getInstance uses the default time zone, so the string is local time.
                // MONTH is zero-based, so index 2 is printed as "03".
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                unixTime = String.format("%04d%02d%02dT%02d%02d%02d", calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND));
            }
            final byte[] unixByte = (unixTime == null)? null:unixTime.getBytes();

            /**
             * Send the request: the returned value is the payload size available to the stream.
             */
            final int id = client.put(filePath, fileMode, unixByte, targetType, description);
            // A zero or negative result counts as failure. A positive one becomes the stream's
            // buffer size.
            if (id > 0) {
                return new ObexOutputStream(getClient(), id);
            } else {
                throw new Exception("No payload stock available on the OBEX_OutputStream.");
            }

        } catch (final Exception exc) {
            throw sneakyThrow(new Exception(StringTemplates.substituteText(
                "Can't open an OBEX_OutputStream for file \"%1\".\n\nReason:\n", filePath) + exc.getMessage()));
        }
    }

    /**
     * Connects this OBEX client to a bluetooth target server.
     *
     * Parameters:
     *
     * @param device - the connected BluetoothSocket used to exchange OBEX packets.
     */
    public final void connect(final BluetoothSocket device) {

        /**
         * Before trying to connect, verify if an OBEX client is attached to
         * this instance.
         */
        if (isConnected()) {
            // isConnected also needs the client to report itself connected, so a stale client that
            // has dropped can be replaced by a new connect.
            throw sneakyThrow(new Exception("Connection already established."));
        }

        /**
         * Now we can create a new OBEX client on the streams of the socket.
         */
        ObexClient client;
        // Any Throwable, including a NullPointerException for a null device, becomes a plain
        // Exception carrying only the message. The fields are untouched, so the instance stays
        // disconnected.
        try {

            /**
             * Try to connect and get ready for OBEX client operations.
             */
            client = new ObexClient(device.getInputStream(), device.getOutputStream());
            // GenericConnection passes a null UUID here.
            client.connect(getTargetUuid());

        } catch (final Throwable t) {
            throw sneakyThrow(new Exception("Can't establish OBEX connection.\n\nReason:\n" + t.getMessage()));
        }

        /**
         * Connection terminated with success: bind the client to this
         * connection for future IO operations.
         */
        setDevice(device);
        // The fields are set only after connect succeeded. The two setters lock separately, so a
        // reader can briefly see the device without the client.
        setClient(client);
    }

    /**
     * Disconnects the OBEX connection.
     */
    public final void disconnect() {

        /**
         * Before trying to disconnect, verify if an OBEX client is attached to
         * this instance.
         */
        if (!isConnected()) {
            // Calling this on a disconnected instance throws rather than doing nothing.
            throw sneakyThrow(new Exception("Connection already closed."));
        }

        /**
         * The connection is currently active: try to disconnect it.
         */
        try {
            // The finally block clears both fields even when disconnect fails, so the instance can
            // connect again.
            client.disconnect();
        } catch (final Exception exc) {
            throw sneakyThrow(new Exception("Can't close OBEX connection.\n\nReason:\n" + exc.getMessage()));
        } finally {

            /**
             * Detach the client and the socket from this class.
             */
            setClient(null);
            setDevice(null);
        }
    }

    /**
     * Returns the UUID of the remote target service.
     *
     * Return:
     *
     * @return the identifier of the remote bluetooth service, or null.
     */
    public abstract byte[] getTargetUuid();

    /**
     * Returns the BluetoothSocket of this connection, or null if not connected.
     *
     * Return:
     *
     * @return the BluetoothSocket of this connection if present,
     *         null otherwise.
     */
    public final synchronized BluetoothSocket getDevice() {
        return device;
    }

    /**
     * Returns the OBEX client paired with this connection if present,
     * null otherwise.
     *
     * Return:
     *
     * @return the OBEX client instance paired with this connection if present,
     *         null otherwise.
     */
    public final synchronized ObexClient getClient() {
        return client;
    }

    /**
     * Checks if this connection is established.
     *
     * Return:
     *
     * @return true if the connection is established, false otherwise.
     */
    public final synchronized boolean isConnected() {
        // All three conditions must hold; a client that reports itself disconnected makes this
        // false even with both fields set.
        return (device != null && client != null && client.isConnected());
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

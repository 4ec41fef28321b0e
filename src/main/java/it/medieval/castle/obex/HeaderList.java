package it.medieval.castle.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Ordered collection of OBEX Header(s): it's used for managing header triplets
 * during the composition or parsing of OBEX messages.
 */
@SuppressWarnings("serial")
public final class HeaderList extends ArrayList<Header> {

    /**
     * Parses a sequence of triplets (1-byte ID, 1-byte length, content).
     * A null list is returned if the input buffer is null or empty.
     *
     * Parameters:
     *
     * @param src - the raw byte-array to unserialize, as produced by
     *              HeaderList.toBytes().
     *
     * @throws IOException the method fails if the data is truncated.
     */
    protected static HeaderList parse(final byte[] src) throws IOException {

        /**
         * Input data is present in the flow: create the input in-memory stream.
         */
        HeaderList dst = null;
        // Null or empty input returns null, not an empty list. Here the length byte counts only
        // the content, unlike the 2-byte lengths in PacketBuffer.
        if (src != null && src.length > 0) {
            dst = new HeaderList();
            final ByteArrayInputStream is = new ByteArrayInputStream(src);
            do {

                /**
                 * Retrieve the header ID: if it is -1, we have parsed all the data.
                 */
                int c = is.read();
                // -1 means the input ended exactly on a triplet boundary, which is the normal
                // exit.
                if (c != -1) {

                    /**
                     * Retrieve the length of the current slice.
                     */
                    final int len = is.read();
                    // An ID byte with no length byte after it is a truncated triplet.
                    if (len < 0) {
                        throw new IOException("Unexpected end of triplet data (length).");
                    }

                    /**
                     * We have a valid length: read the content of the slice, if any.
                     */
                    final byte[] content;
                    // read() yields 0..255, so the upper bound always holds here. A zero length
                    // produces a header with null data rather than an empty array.
                    if (len > 0 && len < 256) {
                        content = new byte[len];
                        // ByteArrayInputStream.read copies what is left, so a short count means
                        // the input ended inside the content.
                        if (is.read(content) != len) {
                            throw new IOException("Unexpected end of triplet data (content).");
                        }
                    } else {
                        content = null;
                    }

                    /**
                     * Add the header with the current read ID.
                     */
                    dst.add(new Header(c, content));

                } else {

                    /**
                     * We have parsed all the data.
                     */
                    break;
                }

            } while (true);
        }

        /**
         * Output list.
         */
        return dst;
    }

    /**
     * Creates a new empty HeaderList to host OBEX header triplets.
     */
    public HeaderList() {
    }

    /**
     * Adds the fixed 8-byte header with ID 6.
     */
    public boolean addTimeHeader() {
        return add(Header.timeHeader());
    }

    /**
     * Adds a short header with ID 4 to the list (2byte value in big endian).
     *
     * Parameters:
     *
     * @param value - the short value to wrap into the header.
     */
    public boolean addShortHeader(final int value) {
        return add(Header.shortHeader(value));
    }

    /**
     * Adds a byte header to the list.
     *
     * Parameters:
     *
     * @param id    - the ID of the header.
     * @param value - the byte value to wrap into the header.
     */
    public boolean addByteHeader(final int id, final int value) {
        return add(Header.byteHeader(id, value));
    }

    /**
     * Returns the first header with ID 8.
     *
     * Returns:
     *
     * @return the header if present, null otherwise.
     */
    public Header findEndOfBody() {

        /**
         * Loop through the list to find a header with ID 8.
         */
        for (Header header : this) {
            // Null entries are skipped, and only the first match is returned.
            if (header != null && header.headerId == 8) {
                return header;
            }
        }

        /**
         * No such header found on the list: return null to the caller.
         */
        return null;
    }

    /**
     * Returns the byte-representation of this generic HeaderList, ready
     * to be sent over an OBEX connection.
     *
     * Returns:
     *
     * @return an array of bytes (possibly EMPTY) that contains the
     *         list headers in raw form.
     */
    protected byte[] toBytes() throws IOException {

        /**
         * It's no problem if the method is invoked on an empty list.
         */
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {

            /**
             * Submit each triplet to the output stream.
             */
            for (Header header : this) {
                // Null entries are skipped and contribute no bytes.
                if (header != null) {
                    os.write(header.toBytes());
                }
            }

            /**
             * Retrieve the byte-array and return it to the caller.
             */
            return os.toByteArray();

        } finally {
            // Closing a ByteArrayOutputStream has no effect; an empty list yields an empty array.
            os.close();
        }
    }
}

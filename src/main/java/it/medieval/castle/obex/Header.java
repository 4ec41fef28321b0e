package it.medieval.castle.obex;

import java.util.Arrays;

/**
 * Instances of this class represent a single OBEX Header (triplet). The header
 * is serialized as an 8 bit ID, followed by an 8 bit length of the data and by
 * the data itself.
 */
public final class Header {

    /**
     * OBEX header id.
     */
    public final int headerId;

    /**
     * Optional data (may be null): it doesn't include header-id and data length.
     */
    private final byte[] data;

    /**
     * Creates a new OBEX header.
     *
     * Parameters:
     *
     * @param id - the OBEX header id.
     * @param b  - the buffer to wrap (it can be null).
     */
    Header(final int id, final byte[] b) {
        // The array is kept as given, not copied, so later changes by the caller show up here.
        headerId = id;
        data     = b;
    }

    /**
     * Returns the fixed 8-byte header with ID 6.
     */
    public static Header timeHeader() {
        // The 8 data bytes serialize as ID 6, length 8, then the bytes: 10 bytes in all.
        return new Header(6,
                          new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0x85});
    }

    /**
     * Wraps a short header with ID 4 (2byte value in big endian).
     *
     * Parameters:
     *
     * @param value - the short value to wrap into the header.
     */
    public static Header shortHeader(final int value) {
        // Only the low 16 bits of value are kept: 0x12345 becomes the bytes 0x23, 0x45.
        return new Header(4, new byte[]{(byte)(value >>> 8), (byte)(value)});
    }

    /**
     * Wraps a byte header (1byte value).
     *
     * Parameters:
     *
     * @param headerId - the ID of the header.
     * @param value    - the byte value to wrap into the header.
     */
    public static Header byteHeader(final int headerId, final int value) {
        // Only the low 8 bits of value are kept.
        return new Header(headerId, new byte[]{(byte)value});
    }

    /**
     * Returns the short (2byte value) stored in this header, if present.
     *
     * Return:
     *
     * @return the proper value if present, null otherwise.
     */
    public Short getShortValue() {
        final int len = (data == null)? -1:data.length;
        // The high byte keeps its sign and the low byte is masked: 0xFF,0x01 gives -255. Any data
        // length other than 2 gives null.
        return (len == 2)? Short.valueOf((short)((data[0] << 8) | (data[1] & 0xFF))):null;
    }

    /**
     * Returns the byte-representation of this generic header, ready
     * to be sent over an OBEX connection.
     *
     * Returns:
     *
     * @return an array of bytes which contains the header in
     * binary ("|headerId|datalen|data|").
     */
    protected byte[] toBytes() {

        /**
         * Allocate a new in memory buffer to store the triplet into it: one octet
         * for the header ID and one for the length of the data.
         */
        final int len = (data == null)? 0:data.length;
        final byte[] buffer = new byte[len + 0x2];

        /**
         * Store the bytes into it: first write the header ID, then the length of the
         * data and then the data, if it is present.
         */
        buffer[0] = (byte)headerId;
        // Only the low 8 bits of the length are stored. The length counts the data only, not the
        // ID or itself.
        buffer[1] = (byte)len;
        if (len > 0) {
            System.arraycopy(data, 0, buffer, 2, len);
        }

        /**
         * Return the result to the caller.
         */
        return buffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object other) {
        boolean result = false;
        if (other != null) {
            if (other == this) {

                /**
                 * Identity test.
                 */
                result = true;

            } else if (other instanceof Header) {

                /**
                 * Check the target instance against this one.
                 */
                final Header target = (Header)other;
                // Arrays.equals treats two null arrays as equal, so headers match by ID and
                // content.
                if (headerId == target.headerId && Arrays.equals(data, target.data)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + headerId;
        // Arrays.hashCode gives 0 for null, keeping the hash consistent with equals.
        result = (prime * result) + Arrays.hashCode(data);
        return result;
    }
}

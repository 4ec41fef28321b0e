package it.medieval.castle.obex;

import it.medieval.castle.bluetooth.StringTemplates;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ByteArrayOutputStream that supports special operations on the underlying OBEX
 * packet buffer, so that it can be used, in sequence, for storing different
 * packet compositions.
 */
public final class PacketBuffer extends ByteArrayOutputStream {

    /**
     * Output stream used to write serialized data.
     */
    private DataOutputStream os;

    /**
     * Maximum of bytes we can put in this buffer.
     */
    private final int maxSize;

    /**
     * Builds a new buffered output stream, capable of storing OBEX packets.
     *
     * Parameters:
     *
     * @param maxSize - the maximum packet payload we can handle.
     */
    public PacketBuffer(final int maxSize) {
        // The backing array gets 0x40 bytes beyond maxSize, so header bytes written near the limit
        // don't force it to grow. For maxSize 1000 the array starts at 1064 bytes.
        super(maxSize + 0x40);
        this.maxSize = maxSize;
    }

    /**
     * Writes a header with an empty value inside this buffer: a zero byte for
     * 1-byte headers, a zero integer for 4-byte headers and only the length (3)
     * for all the other headers.
     *
     * Parameters:
     *
     * @param headerId - the OBEX headerID to store.
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void writeHeaderPlaceholder(final int headerId) throws IOException {

        /**
         * Push in the header ID, then the empty value selected by the header type.
         */
        os.writeByte(headerId);
        // The empty value depends on the header type. Only 0x80 and 0xC0 get a fixed-size value;
        // every other type is written as a bare 2-byte length.
        switch(ObexHeader.headerType(headerId)) {

            /* 8 bit value. */
            case 0x80:
                // One zero value byte, so the whole header is 2 bytes.
                os.writeByte(0x00);
                break;

            /* 32 bit value. */
            case 0xC0:
                // Four zero bytes, so the whole header is 5 bytes.
                os.writeInt(0x00000000);
                break;

            /* Length-prefixed header without content. */
            default:
                // The length counts the ID and the length field themselves, so 3 means no content
                // follows.
                os.writeShort(0x0003);
                break;
        }
    }

    /**
     * Writes the fields of an OBEX CONNECT request in this buffer: version,
     * flags and maximum packet size.
     *
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void writeConnectPacket() throws IOException {
        // These four bytes follow the opcode and length written by startPacket. The advertised
        // 0x2000 (8192 bytes) is fixed and does not depend on maxSize.
        os.writeByte(0x10);    //OBEX version 1.0
        os.writeByte(0x00);    //flags
        os.writeShort(0x2000); //max packet size
    }

    /**
     * Starts a new OBEX packet in this buffer.
     *
     * Parameters:
     *
     * @param OpCode - the OBEX operation code to store.
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void startPacket(final int OpCode) throws IOException {

        /**
         * Clear the buffer and prepare an output stream targeting it.
         */
        reset();
        // A new DataOutputStream is created for every packet. Until startPacket has run once, os
        // is null and every write method fails with NullPointerException.
        os = new DataOutputStream(this);
        os.writeByte(OpCode); /* operation code */
        // This is a two-byte placeholder: writeTo overwrites bytes 1-2 with the final count.
        os.writeShort(0x0000); /* packet length */
    }

    /**
     * Writes a flags byte (bit 0 set when isFinal is true, bit 1 set when
     * isGET is false) followed by a zero byte.
     *
     * Parameters:
     *
     * @param isFinal - sets bit 0 of the flags.
     * @param isGET   - clears bit 1 of the flags.
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void writeFlags(final boolean isFinal, final boolean isGET) throws IOException {
        // For isFinal true and isGET false the byte is 0x03; for isFinal false and isGET true it
        // is 0x00.
        os.writeByte((isFinal? 0x01:0) | (isGET? 0:0x02));
        os.writeByte(0x00);
    }

    /**
     * Adds an integer OBEX header triplet to this packet.
     *
     * Parameters:
     *
     * @param headerId - the OBEX headerID to store.
     * @param value - the integer to store in 32bit header.
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void writeIntHeader(final int headerId, final int value) throws IOException {
        os.writeByte(headerId);
        os.writeInt(value);
    }

    /**
     * Adds a string OBEX header triplet to this packet.
     *
     * Parameters:
     *
     * @param headerId - the OBEX headerID to store.
     * @param value - the string to store in the header.
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void writeStringHeader(final int headerId, final String value) throws IOException {

        /**
         * Initialize the length of the zero-terminated string: each single string character
         * needs 2 bytes, the OBEX specifications want the size of the triplet, including
         * the leading headerID/length.
         */
        final int len = (value == null)? 0:((value.length() + 1) << 1);

        /**
         * Writes the ID, the length of the string and (possibly) its value on the stream.
         * The string must be zero terminated.
         */
        os.writeByte(headerId);
        // The length includes the 3-byte ID/length prefix, so "ab" gives len (2+1)*2 = 6 and a
        // written length of 9. A null string writes length 3 and no content, while an empty string
        // still writes its 2-byte terminator (length 5).
        os.writeShort(len + 3);
        if (len > 0) {
            // writeChars emits each char as 2 big-endian bytes, and the zero short that follows is
            // the terminator.
            os.writeChars(value);
            os.writeShort(0x0000);
        }
    }

    /**
     * Adds a generic byte-array OBEX header triplet to this packet.
     *
     * Parameters:
     *
     * @param headerId - the OBEX headerID to store.
     * @param value    - the content of the header.
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void writeBytesHeader(final int headerId, final byte[] value) throws IOException {

        /**
         * The OBEX specifications want the size of the triplet, including the leading
         * headerID/length.
         */
        final int len = (value == null)? 0:value.length;
        os.writeByte(headerId);
        // A 10-byte array gives a written length of 13; a null or empty array writes only the
        // 3-byte prefix.
        os.writeShort(len + 3);
        if (len > 0) {
            os.write(value);
        }
    }

    /**
     * Reads data from a generic input stream and writes it as a BODY header
     * (ID 0x48) in this buffer.
     *
     * @param is - source of binary data to include on the packet.
     * @return the number of body bytes read (0 if none).
     */
    public int readBody(final InputStream is) {

        /**
         * Retrieve the remaining bytes: 3 of them are set aside for the BODY header.
         */
        int result = 0;
        // These are the bytes still free under maxSize, before the BODY prefix is subtracted.
        int maxRead = remaining();

        if (is != null) {

            /**
             * The input stream is valid: read data from it straight into the buffer,
             * after the space reserved for the header ID and length.
             */
            try {
                // Fewer than 3 free bytes can't hold the BODY prefix. This exception and any I/O
                // error from the stream are rethrown unchecked by the catch below.
                if (maxRead < 3) {
                    throw new Exception(StringTemplates.substitutePlaceholder(
                        "Invalid maximum header length (%1 bytes) given.", maxRead));
                }
                if ((maxRead = (maxRead - 0x3)) > 0) {
                    flush();
                    // Data is read straight into buf, 3 bytes past count, leaving a gap for the ID
                    // and length. The read ends at most at index maxSize, which lies inside buf
                    // because the array was created with maxSize + 0x40 bytes.
                    result = is.read(buf, count + 0x3, maxRead);
                    if (result > 0) {
                        // Writing the ID and length advances count by 3 over the gap, then count
                        // is moved past the body already in buf. Example: count 100 and 50 bytes
                        // read put the prefix at 100-102 and the body at 103-152, and count ends
                        // at 153.
                        os.writeByte(0x48);
                        os.writeShort(result + 0x3);
                        count += result;
                    }
                }

            } catch (final Throwable exc) {
                throw sneakyThrow(exc);
            }
        }

        // This is 0 for a null stream or no free space. A stream at its end yields -1, which is
        // returned as is with nothing written.
        return result;
    }

    /**
     * Stores the packet length in bytes 1-2 of this buffer and writes the
     * whole packet to the given stream.
     *
     * @param os - the destination stream.
     * @throws IOException the method fails if I/O errors occurred.
     */
    public void writeTo(final OutputStream os) throws IOException {
        // Nothing is sent for a null stream or an empty buffer.
        if (os != null && count > 0) {
            flush();
            // The length field holds the whole packet size, opcode and prefix included,
            // big-endian. Only the low 16 bits of count are stored.
            buf[1] = (byte)(count >>> 8);
            buf[2] = (byte)(count);
            os.write(buf, 0, count);
            os.flush();
        }
    }

    /**
     * Sets the first byte of the packet (the operation code) to 0x82.
     */
    public void markFinal() {
        // This replaces whatever opcode startPacket stored, so it must be called after
        // startPacket.
        buf[0] = (byte)0x82;
    }

    /**
     * Returns how many bytes can be written in this packet buffer as the
     * content of a new header.
     *
     * @return the maximum available payload.
     */
    public int maxPayload() {
        // The result is negative when fewer than 3 bytes remain.
        return (remaining() - 0x3);
    }

    /**
     * Returns how many bytes we can still put on this buffer.
     *
     * @return the number of unallocated bytes.
     */
    int remaining() {
        // size() includes the opcode and length prefix, so maxSize bounds the whole packet, not
        // only its headers.
        return (maxSize - size());
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets the original throwable, checked or not, escape unwrapped. The
        // return type only allows callers to write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}

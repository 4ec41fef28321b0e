package it.medieval.castle.archive.zip;

/**
 * Little Endian reader over a byte array for the zip archive classes.
 */
final class ByteArrayReader {

    /**
     * The byte array to read.
     */
    private byte[] data;

    /**
     * Current position.
     */
    private int position;

    /**
     * Creates a new reader for the given data.
     * @param data the data to read.
     */
    public ByteArrayReader(byte[] data)
    {
        this.data = data;
        // position is the index of the last byte read, so it starts at -1 and every read
        // pre-increments.
        this.position = -1;
    }

    /**
     * Read an unsigned byte.
     * @return the read unsigned byte.
     */
    public final int readUnsignedByte() {
        // There is no bounds check. Reading past the end throws ArrayIndexOutOfBoundsException.
        return data[++this.position] & 0xff;
    }

    /**
     * Jump the current position of the given offset.
     * @param offset the offset to jump.
     */
    public final void skip(int offset) {
        // Not checked against the array length. Only a later read detects an overrun.
        this.position += offset;
    }

    /**
     * Read an unsigned short value.
     * @return the read unsigned short.
     */
    public final int readUnsignedShort() {
        // Low byte first: bytes 0x34 0x12 give 0x1234.
        return (data[++this.position] & 0xff) | (data[++this.position] & 0xff) << 8;
    }

    /**
     * Read an array of bytes, the returned array may be smaller then the requested size.
     * @param lenght the size of the array requested.
     * @return the obtained array, or null if no bytes are available.
     */
    public final byte[] readBytes(int lenght)
    {
        // Clamped to the remaining bytes. With length 10 and position 5, a request for 8 yields 4
        // bytes, and position ends at 9, the last byte copied. When nothing is copied, position
        // has still moved one byte forward.
        lenght = Math.min(lenght, this.data.length - (++this.position));

        final byte[] result = lenght <= 0 ? null : new byte[lenght];

        if (lenght > 0)
        {
            System.arraycopy(this.data, position, result, 0, lenght);

            // Update the position.
            this.position += lenght - 1;
        }

        return result;
    }

    /**
     * Reads an integer.
     * @return the read integer.
     */
    public final int readInt()
    {
        // The top byte shifts into the sign bit, so values of 2^31 and above come back negative.
        return (data[++this.position] & 0xff) | (data[++this.position] & 0xff) << 8 |
               (data[++this.position] & 0xff) << 16 | (data[++this.position] & 0xff) << 24;
    }
}

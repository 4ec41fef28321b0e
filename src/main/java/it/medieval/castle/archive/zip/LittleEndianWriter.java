package it.medieval.castle.archive.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Little Endian writer for the zip archive classes.
 */
final class LittleEndianWriter {
    private final OutputStream out;

    /**
     * Creates a new Little Endian writer for the given output stream.
     * @param out the output stream to write to.
     */
    public LittleEndianWriter(final OutputStream out)
    {
        this.out = out;
    }

    /**
     * Writes a single byte to the stream.
     *
     * @param b the byte to write.
     * @throws IOException on I/O errors.
     */
    public final void writeByte(final byte b) throws IOException
    {
        // OutputStream.write(int) keeps the low 8 bits, so a negative byte writes its bit pattern.
        this.out.write(b);
    }

    /**
     * Writes an integer to the stream.
     *
     * @param i the integer to write.
     * @throws IOException on I/O errors.
     */
    public final void writeInt(final int i) throws IOException
    {
        // Lowest byte first: 0x08074b50 is written as 50 4b 07 08.
        this.out.write(i & 0xff);
        this.out.write((i >>> 8) & 0xff);
        this.out.write((i >>> 16) & 0xff);
        this.out.write((i >>> 24) & 0xff);
    }

    /**
     * Writes a short to the stream.
     *
     * @param s the short to write.
     * @throws IOException on I/O errors.
     */
    public final void writeShort(final short s) throws IOException
    {
        // >>> sign-extends the short, but masking keeps just the high byte: (short) 0x9901 writes
        // 01 99.
        this.out.write(s & 0xff);
        this.out.write((s >>> 8) & 0xff);
    }

    /**
     * Writes an array of bytes to the stream.
     *
     * @param b the array to write.
     * @throws IOException on I/O errors.
     */
    public final void writeBytes(final byte[] b) throws IOException
    {
        // A null array is not accepted here. Callers check for null before calling.
        this.out.write(b);
    }
}

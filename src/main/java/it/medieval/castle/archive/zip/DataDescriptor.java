package it.medieval.castle.archive.zip;

import java.io.IOException;

/**
 * DataDescriptor record.
 */
final class DataDescriptor {
    protected int crc;
    protected int compressedSize;
    protected int uncompressedSize;

    /**
     * Writes the record to the given writer.
     *
     * @param output the writer.
     * @throws IOException on I/O errors.
     */
    public final void write(final LittleEndianWriter output) throws IOException {
        // 16 bytes: signature, CRC, compressed and uncompressed size, each as a 32-bit
        // little-endian value.
        output.writeInt(0x08074b50);
        output.writeInt(crc);
        output.writeInt(compressedSize);
        output.writeInt(uncompressedSize);
    }
}

package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.StreamUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper class for every file local header entry.
 */
final class LocalFileHeader {
    protected short versionNeeded;
    protected short compressionMethod;
    protected short lastModTime;
    protected short lastModDate;
    protected int crc;
    protected int compressedSize;
    protected int uncompressedSize;
    protected String fileName;
    protected int fileNameLength;
    protected int extraFieldLength;
    protected GeneralPurposeFlag flags = new GeneralPurposeFlag();
    protected AesExtraField aesExtra;

    /**
     * Creates a new local file header.
     */
    public LocalFileHeader() {
        super();
    }

    /**
     * Reads a local file header from the input stream.
     *
     * @param inStream the input pointing to the start of the header entry.
     * @param centralHeader the central directory header structure.
     * @return the LocalFileEntry instance.
     * @throws IOException on I/O errors.
     */
    public static final LocalFileHeader read(final InputStream inStream, final FileHeader centralHeader) throws IOException {
        // The fixed part of the record is 30 bytes.
        byte[] buffer = new byte[30];

        // Reads are repeated until the buffer is full. The end of the stream before that fails.
        if (StreamUtils.readBlock(null, inStream, buffer, buffer.length) != buffer.length) {
            throw new IOException("LocalFileHeader->load) Not enough bytes available to load a LocalFileHeader record.");
        }

        final ByteArrayReader reader = new ByteArrayReader(buffer);

        if (reader.readInt() != 0x04034b50) {
            throw new IOException("LocalFileHeader->load) Wrong signature for this LocalFileHeader record.");
        }

        final LocalFileHeader localHdr = new LocalFileHeader();

        // Only the low byte of the version is kept.
        localHdr.versionNeeded = (short)(reader.readUnsignedShort() & 0xff);
        localHdr.flags = new GeneralPurposeFlag((short) reader.readUnsignedShort());
        localHdr.compressionMethod = (short)reader.readUnsignedShort();
        localHdr.lastModTime = (short)reader.readUnsignedShort();
        localHdr.lastModDate = (short)reader.readUnsignedShort();
        localHdr.crc = reader.readInt();
        localHdr.compressedSize = reader.readInt();
        localHdr.uncompressedSize = reader.readInt();
        localHdr.fileNameLength = reader.readUnsignedShort();
        localHdr.extraFieldLength = reader.readUnsignedShort();

        // Read the file name.
        if (localHdr.fileNameLength > 0) {
            buffer = new byte[localHdr.fileNameLength];

            if (StreamUtils.readBlock(null, inStream, buffer, buffer.length) != buffer.length) {
                throw new IOException("LocalFileHeader->load) Not enough bytes available for file name.");
            }

            localHdr.fileName = ZipNames.decode(localHdr.flags.isUtf8(), buffer);
        }

        if (localHdr.extraFieldLength > 0) {
            buffer = new byte[localHdr.extraFieldLength];

            if (StreamUtils.readBlock(null, inStream, buffer, buffer.length) != buffer.length) {
                throw new IOException("LocalFileHeader->load) Not enough bytes available for extra field data.");
            }

            // The local record has no comment, so the central header's comment is used for the
            // unicode comment CRC check.
            final ExtraFields extraFields = ExtraFields.parse(
                                                              buffer,
                                                              buffer.length,
                                                              localHdr.fileName,
                                                              centralHeader.fileComment);

            if (extraFields != null)
            {
                if (extraFields.unicodePath != null)
                {
                    localHdr.fileName = extraFields.unicodePath;
                }

                // This writes into centralHeader, so reading a local header can change the central
                // entry's comment.
                if (extraFields.unicodeComment != null)
                {
                    // Use the file comment text if present.
                    centralHeader.fileComment = extraFields.unicodeComment;
                }

                // if compression method is set to AES read AE-x extra field.
                if (localHdr.compressionMethod == 99 && extraFields.aesExtra != null)
                {
                    // aesExtra is set only when the method is 99, and the stored method is
                    // replaced by the AES field's method.
                    localHdr.aesExtra = extraFields.aesExtra;

                    // Synchronize the compression method.
                    localHdr.compressionMethod = (short) extraFields.aesExtra.compressionMethod;
                }
            }
        }

        // Applied after any unicode override, so either name source is stripped.
        localHdr.fileName = StreamUtils.stripLeadingSlashes(localHdr.fileName);

        return localHdr;
    }

    /**
     * Writes the local file header to the given output stream.
     *
     * @param outStream the output stream to write to.
     * @throws IOException on I/O error.
     */
    public final void write(final OutputStream outStream) throws IOException {
        final byte[] fileName = ZipNames.encode(this.flags.isUtf8(), this.fileName);

        // Both lengths are recomputed on every write, overwriting the values read from the
        // archive.
        this.fileNameLength = DosDateTime.toDosLength(fileName);
        this.extraFieldLength = ExtraFields.getDataSize(this.aesExtra);

        final LittleEndianWriter writer = new LittleEndianWriter(outStream);

        writer.writeInt(0x04034b50);
        writer.writeShort(this.versionNeeded);
        writer.writeShort(this.flags.getValue());
        writer.writeShort(this.compressionMethod);
        writer.writeShort(this.lastModTime);
        writer.writeShort(this.lastModDate);
        writer.writeInt(this.crc);
        writer.writeInt(this.compressedSize);
        writer.writeInt(this.uncompressedSize);
        // The lengths were computed above to match the name bytes and the extra fields written
        // below.
        writer.writeShort((short) this.fileNameLength);
        writer.writeShort((short) this.extraFieldLength);

        // Write only the filename bytes.
        if (fileName != null)
        {
            writer.writeBytes(fileName);
        }

        // Write any extra field required.
        ExtraFields.write(writer, this.aesExtra);
    }
}

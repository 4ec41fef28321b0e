package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.StreamUtils;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class for the <i>File Header</i> part of the zip file.
 */
final class FileHeader
{
    /**
     * Shorts hold unsigned 16-bit values. Sizes, offsets and CRC are 32-bit and may read back
     * negative.
     */
    protected short versionMadeBy;
    protected short versionNeeded;
    protected short compressionMethod;
    protected short lastModTime;
    protected short lastModDate;
    protected int crc;
    protected int compressedSize;
    protected int uncompressedSize;
    protected short diskNumberStart;
    protected short internalAttributes;
    protected int externalAttributes;
    protected int headerOffset;
    protected String fileName;
    protected String fileComment;
    protected AesExtraField aesExtra;
    protected GeneralPurposeFlag flags = new GeneralPurposeFlag();

    /**
     * Creates a new File Header element.
     */
    public FileHeader()
    {
        // Just inizialize the object.
    }

    /**
     * Reads a File Header record from the stream.
     *
     * @param inStream the stream to read.
     * @return the read record.
     * @throws IOException on I/O errors.
     */
    public static final FileHeader read(final InputStream inStream) throws IOException
    {
        // The fixed part of the record is 46 bytes: signature, fields and the three variable
        // lengths.
        byte[] buffer = new byte[46];

        // A single read must fill all 46 bytes. A short read fails rather than retrying.
        if (inStream.read(buffer) != buffer.length)
        {
            throw new IOException("FileHeader->load) Not enough bytes available to load a FileHeader record.");
        }

        final ByteArrayReader reader = new ByteArrayReader(buffer);
        int fileNameLength, extraFieldLength, fileCommentLength;

        // Check the signature.
        if (reader.readInt() != 0x02014b50)
        {
            throw new IOException("FileHeader->load) Wrong signature for this FileHeader record.");
        }

        // Instantiate the new object and fill it.
        FileHeader fileHeader = new FileHeader();

        // The version made by is kept whole, host system byte included. Only the low byte of the
        // version needed is kept; its high byte is dropped and is written back as 0.
        fileHeader.versionMadeBy = (short)reader.readUnsignedShort();
        fileHeader.versionNeeded = (short)(reader.readUnsignedShort() & 0xff);
        fileHeader.flags = new GeneralPurposeFlag((short)reader.readUnsignedShort());
        fileHeader.compressionMethod = (short)reader.readUnsignedShort();
        fileHeader.lastModTime = (short)reader.readUnsignedShort();
        fileHeader.lastModDate = (short)reader.readUnsignedShort();
        fileHeader.crc = reader.readInt();
        fileHeader.compressedSize = reader.readInt();
        fileHeader.uncompressedSize = reader.readInt();
        fileNameLength = reader.readUnsignedShort();
        extraFieldLength = reader.readUnsignedShort();
        fileCommentLength = reader.readUnsignedShort();
        fileHeader.diskNumberStart = (short)reader.readUnsignedShort();
        fileHeader.internalAttributes = (short)reader.readUnsignedShort();
        fileHeader.externalAttributes = reader.readInt();
        fileHeader.headerOffset = reader.readInt();

        // Shared buffer for the file name and the file comment.
        final byte[] names = new byte[Math.max(fileNameLength, fileCommentLength)];

        // Read the current file name string.
        if (fileNameLength > 0)
        {
            // names is sized for the longer of name and comment and shared by both. The name must
            // be decoded before the comment read overwrites it.
            if (inStream.read(names, 0, fileNameLength) != fileNameLength)
            {
                throw new IOException("FileHeader->load) Not enough bytes available for file name.");
            }

            fileHeader.fileName = ZipNames.decode(fileHeader.flags.isUtf8(), names, 0, fileNameLength);
        }

        // Read the extra field content, parsed after the file comment.
        if (extraFieldLength > 0)
        {
            // The extra block is parsed only after the comment is decoded, because the unicode
            // comment check needs the decoded comment.
            buffer = new byte[extraFieldLength];

            if (inStream.read(buffer) != extraFieldLength)
            {
                throw new IOException("FileHeader->load) Not enough bytes available for extra field data.");
            }
        }

        // Load the current file comment if present.
        if (fileCommentLength > 0)
        {
            // Read the file comment (as the file name).
            if (inStream.read(names, 0, fileCommentLength) != fileCommentLength)
            {
                throw new IOException("FileHeader->load) Not enough bytes available for file comment.");
            }

            fileHeader.fileComment = ZipNames.decode(fileHeader.flags.isUtf8(), names, 0, fileCommentLength);
        }

        if (extraFieldLength > 0)
        {
            final ExtraFields extraFields = ExtraFields.parse(
                                                              buffer,
                                                              extraFieldLength,
                                                              fileHeader.fileName,
                                                              fileHeader.fileComment);
            if (extraFields != null)
            {
                if (extraFields.unicodePath != null)
                {
                    // The unicode path replaces the name only when its CRC matched the original.
                    fileHeader.fileName = extraFields.unicodePath;
                }

                if (extraFields.unicodeComment != null)
                {
                    fileHeader.fileComment = extraFields.unicodeComment;
                }

                // if compression method is set to AES read AE-x extra field.
                if (fileHeader.compressionMethod == 99 && extraFields.aesExtra != null)
                {
                    // aesExtra is set only when the method is 99. The real method then comes from
                    // the AES field, so callers see the actual compression method.
                    fileHeader.aesExtra = extraFields.aesExtra;

                    // Synchronize the compression method.
                    fileHeader.compressionMethod = (short) extraFields.aesExtra.compressionMethod;
                }
            }
        }

        // Stripping happens after any unicode override, so it applies to either name source.
        fileHeader.fileName = StreamUtils.stripLeadingSlashes(fileHeader.fileName);

        return fileHeader;
    }

    /**
     * Writes this File Header to the given writer.
     *
     * @param output the writer.
     * @throws IOException on I/O errors.
     */
    public final void write(final LittleEndianWriter output) throws IOException
    {
        final byte[] comment = ZipNames.encode(this.flags.isUtf8(), this.fileComment);
        final byte[] fileName = ZipNames.encode(this.flags.isUtf8(), this.fileName);

        output.writeInt(0x02014b50);
        output.writeShort(this.versionMadeBy);
        output.writeShort(this.versionNeeded);
        output.writeShort(this.flags.getValue());
        output.writeShort(this.compressionMethod);
        output.writeShort(this.lastModTime);
        output.writeShort(this.lastModDate);
        output.writeInt(this.crc);
        output.writeInt(this.compressedSize);
        output.writeInt(this.uncompressedSize);
        output.writeShort(DosDateTime.toDosLength(fileName));
        // This length must match what ExtraFields.write emits for the same aesExtra.
        output.writeShort((short)ExtraFields.getDataSize(this.aesExtra));
        output.writeShort(DosDateTime.toDosLength(comment));
        output.writeShort(this.diskNumberStart);
        output.writeShort(this.internalAttributes);
        output.writeInt(this.externalAttributes);
        output.writeInt(this.headerOffset);

        if (fileName != null)
        {
            output.writeBytes(fileName);
        }

        // Write the extra structures.
        ExtraFields.write(output, this.aesExtra);

        if(comment != null)
        {
            output.writeBytes(comment);
        }
    }

    /**
     * Checks if file is encrypted with AESx.
     *
     * @return true if it is AES encrypted.
     */
    public final boolean isAesEncrypted()
    {
        return this.aesExtra != null && this.aesExtra.isValid();
    }
}

package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.Crc32Digest;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Helper class used to parse and write zip extra fields.
 */
final class ExtraFields
{
    public final String unicodePath;
    public final String unicodeComment;
    public final AesExtraField aesExtra;

    private ExtraFields(String path, String comment, AesExtraField aesExtra)
    {
        this.unicodePath = path;
        this.unicodeComment = comment;
        this.aesExtra = aesExtra;
    }

    /**
     * Return the internal data size for the extra field block.
     * @param aesExtra the AES extra field.
     * @return the data size in bytes.
     */
    public static final int getDataSize(AesExtraField aesExtra)
    {
        int size = 0;

        // Only a valid AES field contributes: a 2-byte ID, a 2-byte length and a 7-byte body, 11
        // bytes in total.
        if (aesExtra != null && aesExtra.isValid())
        {
            size += (2 + 2) + 7;
        }

        return size;
    }

    /**
     * Parse the extra fields block.
     * @param block the block to parse.
     * @param blockLength the desired block size to process.
     * @param fileName the decoded file name.
     * @param fileComment the decoded file comment.
     * @return the parsed extra structure.
     */
    public static final ExtraFields parse(byte[] block, int blockLength, String fileName, String fileComment) throws UnsupportedEncodingException
    {
        final ByteArrayReader reader = new ByteArrayReader(block);

        // Parsing never goes past the array, whatever length the header claimed.
        blockLength = Math.min(blockLength, block.length);

        AesExtraField aesExtra = null;
        String unicodeComment = null, unicodePath = null;
        int fieldId, fieldLength;

        do
        {
            // Each field is a 2-byte ID, a 2-byte length and then the body. With fewer than 2
            // bytes left, 0 is used without reading, blockLength turns negative, and the loop
            // ends.
            fieldId = blockLength >= 2 ? reader.readUnsignedShort() : 0;
            blockLength -= 2;

            fieldLength = blockLength >= 2 ? reader.readUnsignedShort() : 0;
            blockLength -= 2;

            // Fields parsed before an oversized one are kept.
            if (fieldLength > blockLength)
            {
                // The field exceeds the remaining block data, stop parsing.
                break;
            }

            // Zero-length fields consume nothing.
            if (fieldLength > 0)
            {
                // blockLength is reduced before the body is read, so every case must consume
                // exactly fieldLength bytes to keep the reader in step.
                blockLength -= fieldLength;

                switch (fieldId)
                {
                        case 0x6375:   // Unicode comment parsing.
                            unicodeComment = readUnicodeField(reader, fieldLength, fileComment);
                            break;

                        case 0x7075:   // Unicode path parsing.
                            unicodePath = readUnicodeField(reader, fieldLength, fileName);
                            break;

                        case 0x9901:   // AES extra field parsing.
                            // The 7-byte body is version (2), vendor (2), key strength (1) and
                            // compression method (2).
                            if (fieldLength >= 7)
                            {
                                final int version = reader.readUnsignedShort();
                                final int vendorId = reader.readUnsignedShort();
                                final int keyStrength = reader.readUnsignedByte();
                                final int compressionMethod = reader.readUnsignedShort();

                                // A later AES field replaces an earlier one, and an unknown vendor
                                // clears it to null.
                                aesExtra = vendorId == 0x4541 ? new AesExtraField(version, compressionMethod, keyStrength) : null;

                                if (fieldLength > 7)
                                {
                                    reader.skip(fieldLength - 7);
                                }
                            }
                            else
                            {
                                reader.skip(fieldLength);
                                aesExtra = null;
                            }
                            break;

                        default:
                            reader.skip(fieldLength);
                }
            }
        }
        while (blockLength > 0);

        return new ExtraFields(unicodePath, unicodeComment, aesExtra);
    }

    /**
     * Reads a unicode text field, returning null if it does not match the CRC32 of the given text.
     */
    private static final String readUnicodeField(ByteArrayReader reader, int fieldLength, String text) throws UnsupportedEncodingException
    {
        String result = null;
        // remainbytes excludes the version byte. For example, fieldLength 13 leaves 12, then 8
        // after the CRC.
        int remainbytes = fieldLength - 1;

        int version = reader.readUnsignedByte();

        // Any other version, or a body too short for the CRC, is skipped whole and returns null.
        if (version == 1 && remainbytes >= 4)
        {
            int expectedNameCRC32 = reader.readInt();
            remainbytes -= 4;

            byte[] textBytes = reader.readBytes(remainbytes);

            if (textBytes != null)
            {
                // Check if the CRC32 of the original path is still equal to the stored one.
                final Crc32Digest crc = new Crc32Digest();

                // The header text is re-encoded in the legacy charset it was decoded with. With
                // null text nothing is fed to the digest.
                if (text != null)
                {
                    crc.update(ZipNames.encode(false, text));
                }

                // On a CRC mismatch null is returned, so callers keep the header's own text.
                if (crc.getValue() == (long)(expectedNameCRC32 & 0xffffffffL))
                {
                    result = new String(textBytes, "UTF-8");

                    if (text != null)
                    {
                        // Where the original text has a slash (/) and the unicode one a backslash, use the slash.
                        final StringBuilder buffer = new StringBuilder(result);
                        final int tempFileNameLen = text.length();
                        int i = -1;

                        // A backslash changes only where the original has '/' at the same index.
                        // For example, original "a/b" with unicode "a\b" gives "a/b"; backslashes
                        // beyond the original's length stay.
                        while ((i = result.indexOf('\\', ++i)) >= 0)
                        {
                            if (i < tempFileNameLen && text.charAt(i) == '/')
                            {
                                buffer.setCharAt(i, '/');
                            }
                        }

                        result = buffer.toString();
                    }
                }
            }
        }
        else
        {
            reader.skip(remainbytes);
        }

        return result;
    }

    /**
     * Serialize the given extra fields objects into the writer.
     * @param writer the output writer.
     * @param aesExtra the Aes extra for encryption data information storage.
     * @throws IOException on I/O errors.
     */
    public static final void write(LittleEndianWriter writer, AesExtraField aesExtra) throws IOException
    {
        // Check for AES field data presence.
        if (aesExtra != null && aesExtra.isValid())
        {
            // Must emit exactly the 11 bytes that getDataSize reports, since that size is written
            // into the header first.
            writer.writeShort((short) 0x9901);
            writer.writeShort((short) 7);
            aesExtra.writeTo(writer);
        }
    }
}

package it.medieval.castle.archive.zip;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.archive.ArchiveEntry;
import it.medieval.castle.archive.StreamUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper class for the <i>End Of Central Directory</i> part of the zip
 * file.
 */
final class EndOfCentralDirectory {
    /**
     * These shorts hold unsigned 16-bit values. Counts of 32768 or more read back negative.
     */
    protected short diskNumber;
    protected short centralDirDisk;
    protected short entriesOnDisk;
    protected short totalEntries;
    protected int centralDirSize;
    protected int centralDirOffset;
    protected String comment;

    /**
     * Loads the end of central directory from the given zip file.
     *
     * @param zipFile the zip file.
     * @param streamSize the size of the stream (if available, or < 0 if not).
     * @param cancelToken the user cancel token.
     * @return the EndOfCentralDirectory object or null if not loaded.
     * @throws IOException on I/O exceptions.
     */
    public static final EndOfCentralDirectory load(final ArchiveEntry zipFile, long streamSize, final CancelToken cancelToken) throws IOException {
        // Null is returned when cancelled or when no signature is found. Short or unskippable data
        // throws instead.
        EndOfCentralDirectory result = null;

        if (CancelToken.isCancelledSafely(cancelToken) == false)
        {
            // inStream may be replaced by a reopened stream; the finally block closes whichever
            // one is current.
            InputStream inStream = zipFile.openStream();

            // .ZIP file comment is 0 to 65535 bytes long and is located between
            // the end of central directory header and the end of file.
            // So the signature should come 22 bytes from the end of stream where
            // the comment is 0 bytes long.
            final int MAX_COMMENT_LENGTH = 65535;
            // 22 bytes is the fixed record: 4 signature, four 2-byte counts, 4-byte size, 4-byte
            // offset and a 2-byte comment length. The maximum is 22 + 65535 = 65557.
            final int MIN_ENDCD_LENGTH = 22;
            final int MAX_ENDCD_LENGTH = MIN_ENDCD_LENGTH + MAX_COMMENT_LENGTH;

            // Start looking for the end of central directory.
            try
            {
                if (streamSize < 0)
                {
                    streamSize = StreamUtils.getStreamSize(inStream);

                    // If we are unable to get the length, count the bytes by ourself.
                    if (streamSize < 0)
                    {
                        final byte[] buffer = new byte[zipFile.getFlags()];

                        streamSize = 0;

                        while (true)
                        {
                            if (CancelToken.isCancelledSafely(cancelToken))
                            {
                                // Returns null. The finally block still closes the stream.
                                return result;
                            }

                            final int read = inStream.read(buffer);

                            if (read <= 0)
                            {
                                break;
                            }

                            streamSize += read;
                        }

                        // Counting consumed the whole stream, so it is closed and reopened to
                        // start again from the beginning.
                        inStream.close();

                        // When cancelled here the stream is not reopened. The following check then
                        // skips all work and null is returned.
                        if (CancelToken.isCancelledSafely(cancelToken) == false)
                        {
                            // Re-Open the stream (positioned at the start).
                            inStream = zipFile.openStream();
                        }
                    }
                }

                // Ensure that the buffer is big enough while keeping memory usage
                // at a minimum.
                final byte buffer[] = new byte[streamSize >= MAX_ENDCD_LENGTH ? MAX_ENDCD_LENGTH : (int)streamSize];

                // The buffer holds the last min(streamSize, 65557) bytes. A 1,000,000-byte file
                // skips 934,443 bytes, while a 500-byte file skips nothing and reads all 500. The
                // mask widens buffer.length to a non-negative long.
                if (CancelToken.isCancelledSafely(cancelToken) == false)
                {
                    // Move forward to the last bytes of the stream.
                    if (streamSize - (0xffffffffL & buffer.length) > 0 &&
                        StreamUtils.skipFully(
                                              cancelToken,
                                              inStream,
                                              streamSize - (0xffffffffL & buffer.length),
                                              new byte[zipFile.getFlags()]) == false)
                    {
                        throw new IOException("EndOfCentralDirectory->load) Not able to skip data from stream.");
                    }

                    if (CancelToken.isCancelledSafely(cancelToken) == false)
                    {
                        // The buffer must be filled completely. Files shorter than 22 bytes fail
                        // this check too.
                        final int realSize = StreamUtils.readBlock(cancelToken, inStream, buffer, zipFile.getFlags());

                        // Check if we have enough data.
                        if (realSize != buffer.length || realSize < MIN_ENDCD_LENGTH)
                        {
                            throw new IOException("EndOfCentralDirectory->load) Not able to read enough data from file.");
                        }

                        // Search for the end of central directory signature (PK 05 06),
                        // scanning backwards from 22 bytes before the end.
                        int offset = -1;

                        // Starts 22 bytes before the end, since a full record must follow the
                        // signature. Scanning backward finds the candidate closest to the end.
                        for (int i = realSize - MIN_ENDCD_LENGTH; i >= 0; i--)
                        {
                            // These byte values are all below 0x80, so comparing signed bytes
                            // works directly.
                            if (buffer[i] == 0x50 && buffer[i + 1] == 0x4b &&
                                buffer[i + 2] == 0x05 && buffer[i + 3] == 0x06)
                            {
                                offset = i;     // Signature found.
                                break;
                            }
                        }

                        // Check if opening tag was found.
                        if (offset != -1)
                        {
                            result = new EndOfCentralDirectory();
                            // Fields follow in file order: four 16-bit counts, then the 32-bit
                            // size and offset, then the comment length.
                            offset += 4;    // Skip the 4 byte signature.

                            // Fill all the instance properties with data and assign the archive comment.
                            result.diskNumber = (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8);
                            offset += 2;
                            result.centralDirDisk = (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8);
                            offset += 2;
                            result.entriesOnDisk = (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8);
                            offset += 2;
                            result.totalEntries = (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8);
                            offset += 2;
                            // Values of 2^31 and above come out negative in these int fields.
                            result.centralDirSize = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8 |
                                                    (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 3] & 0xff) << 24;
                            offset += 4;
                            result.centralDirOffset = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8 |
                                                      (buffer[offset + 2] & 0xff) << 16 | (buffer[offset + 3] & 0xff) << 24;
                            offset += 4;

                            // Process the archive comment, limited to the bytes available in the buffer.
                            int remainBytes, commentLength = (buffer[offset] & 0xff) | (buffer[offset + 1] & 0xff) << 8;

                            // When the comment runs past the end of the buffer, only the available
                            // bytes are decoded. For example, in a 100-byte buffer with the
                            // signature at 70, the comment starts at 92, so a stated length of 20
                            // decodes 8 bytes.
                            offset += 2;

                            // A zero-length comment leaves comment null.
                            if(commentLength > 0)
                            {
                                remainBytes = buffer.length - offset;
                                result.comment = ZipNames.decode(false, buffer, offset, (commentLength > remainBytes ? remainBytes : commentLength));
                            }
                        }
                    }
                }
            }
            finally
            {
                inStream.close();
            }
        }

        return result;
    }

    /**
     * Writes the end of central directory to the given output stream.
     *
     * @param output the output stream.
     * @throws IOException on I/O errors.
     */
    public final void write(final OutputStream output) throws IOException
    {
        final byte[] comment = ZipNames.encode(false, this.comment);
        final LittleEndianWriter writer = new LittleEndianWriter(output);

        // Fields are written in the same order load reads them. The signature comes out as the
        // bytes 50 4b 05 06 searched for there.
        writer.writeInt(0x06054b50);
        writer.writeShort(this.diskNumber);
        writer.writeShort(this.centralDirDisk);
        writer.writeShort(this.entriesOnDisk);
        writer.writeShort(this.totalEntries);
        writer.writeInt(this.centralDirSize);
        writer.writeInt(this.centralDirOffset);
        writer.writeShort(DosDateTime.toDosLength(comment));

        // Comment bytes are written only when non-null.
        if (comment != null)
        {
            writer.writeBytes(comment);
        }
    }
}

package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.Crc32Digest;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Abstract entry output stream that tracks the CRC of the written entry data.
 */
abstract class AbstractEntryOutputStream extends OutputStream
{
    /**
     * out carries the entry data that subclasses write. target receives the AES authentication
     * code and the data descriptor after the data.
     */
    protected final OutputStream out;

    private final OutputStream target;
    private final int headerSize;
    private final FileHeader entry;
    private final Crc32Digest crc;

    /**
     * Creates the entry output stream with the given parameters.
     *
     * @param out the entry data stream, flushed on creation.
     * @param target the target output stream.
     * @param headerSize the size of the header itself.
     * @param header the file header.
     * @throws IOException on errors.
     */
    public AbstractEntryOutputStream(OutputStream out, OutputStream target, int headerSize, FileHeader header) throws IOException
    {
        this.out = out;
        this.target = target;
        this.headerSize = headerSize;
        this.entry = header;
        this.crc = new Crc32Digest();

        // Flushed before any entry byte is written, so bytes already buffered in out are pushed
        // through first.
        this.out.flush();
    }

    /**
     * Returns the stored uncompressed size of the entry.
     *
     * @return the entry uncompressed size.
     */
    protected abstract int getUncompressedSize();

    /**
     * Returns the compressed size of the entry.
     *
     * @return the entry compressed size.
     */
    protected abstract int getCompressedSize();

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException
    {
        // close never closes out or target. It only finishes the entry record.
        if (out instanceof AesOutputStream)
        {
            if (entry.aesExtra.version == 2)
            {
                // CRC should be zeroed.
                this.crc.reset();
            }

            // The authentication code goes straight to target, after the entry data and before any
            // data descriptor.
            byte[] authCode = ((AesOutputStream) this.out).getAuthCode();
            this.target.write(authCode);
        }

        // The CRC covers only bytes passed to write(byte[], int, int). Subclasses overriding it
        // must call super to keep the CRC.
        entry.crc = (int) this.crc.getValue();
        // headerSize is counted as compressed data. For example, 1000 compressed bytes with
        // headerSize 18 store 1018.
        entry.compressedSize = this.getCompressedSize() + headerSize;
        entry.uncompressedSize = this.getUncompressedSize();

        // Write the data descriptor if the flag is set.
        if (entry.flags.hasDataDescriptor())
        {
            DataDescriptor dd = new DataDescriptor();
            dd.crc = entry.crc;
            dd.compressedSize = entry.compressedSize;
            dd.uncompressedSize = entry.uncompressedSize;

            dd.write(new LittleEndianWriter(this.target));
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public final void write(int b) throws IOException
    {
        // Routed through the array form so single bytes update the CRC the same way.
        write(new byte[] { (byte)b }, 0, 1);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Update the CRC.
        this.crc.update(b, off, len);
    }
}

package it.medieval.castle.archive.zip;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Output stream that passes the written data through a ZipCipher.
 */
final class EncryptingOutputStream extends OutputStream {
    private final OutputStream out;
    private final ZipCipher    cipher;

    /**
     * Constructor with given output stream and cipher, applied to the data on
     * write operations.
     *
     * @param out the wrapped output stream.
     * @param cipher the cipher.
     */
    public EncryptingOutputStream(final OutputStream out, final ZipCipher cipher) {
        this.out = out;
        this.cipher = cipher;
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public final void close() throws IOException {
        // close and flush go straight to the wrapped stream.
        this.out.close();
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public final void flush() throws IOException {
        this.out.flush();
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public final void write(final int b) throws IOException {
        // The result is masked to 0..255 so write(int) gets the plain byte pattern.
        this.out.write(this.cipher.encryptByte((byte) b) & 0xFF);
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public final void write(final byte[] b) throws IOException {
        // The caller's array is transformed in place before writing. Afterwards it holds the
        // transformed bytes, not the original data.
        this.cipher.encryptArray(b);
        this.out.write(b);
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public final void write(final byte[] b, final int off, final int len) throws IOException {
        this.cipher.encryptBytes(b, off, len);
        this.out.write(b, off, len);
    }
}

package it.medieval.castle.archive.zip;

import java.io.IOException;
import java.io.InputStream;

/*
 * Input stream that passes the read data through a ZipCipher.
 */
final class DecryptingInputStream extends InputStream {
    private final InputStream in;
    private final ZipCipher   cipher;

    /**
     * Constructor with given input stream and cipher, applied to the data on
     * read operations.
     *
     * @param in the wrapped input stream.
     * @param cipher the cipher.
     */
    public DecryptingInputStream(final InputStream in, final ZipCipher cipher) {
        this.in = in;
        this.cipher = cipher;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    @Override
    public final int available() throws IOException {
        // mark, reset, skip and available act on the wrapped stream only. Skipped bytes never pass
        // through the cipher, and the cipher is not told of mark or reset.
        return this.in.available();
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    @Override
    public final void close() throws IOException {
        this.in.close();
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public final void mark(final int readlimit) {
        this.in.mark(readlimit);
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public final boolean markSupported() {
        return this.in.markSupported();
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    @Override
    public final int read() throws IOException {
        final int result = this.in.read();

        // -1 is passed through untransformed so end of stream stays visible.
        return (result != -1 ? this.cipher.decryptInt(result) : -1);
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public final int read(final byte[] b) throws IOException {
        final int bytesRead = this.in.read(b);

        // The cipher transforms the caller's array in place, over the range just filled.
        this.cipher.decryptBytes(b, 0, bytesRead);

        return bytesRead;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public final int read(final byte[] b, final int off, final int len) throws IOException {
        final int bytesRead = this.in.read(b, off, len);

        // Only off to off + bytesRead is transformed. Bytes beyond what was read are left
        // untouched.
        this.cipher.decryptBytes(b, off, bytesRead);

        return bytesRead;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    @Override
    public final void reset() throws IOException {
        this.in.reset();
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public final long skip(final long n) throws IOException {
        return this.in.skip(n);
    }
}

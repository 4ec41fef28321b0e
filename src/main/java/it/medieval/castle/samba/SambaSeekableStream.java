/*
 * Presents a read-only SMB random access file as a SeekableInputStream. Position, length, reads
 * and skips all go straight to that file, and errors surface as SmbException.
 */
package it.medieval.castle.samba;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import it.medieval.castle.cache.SeekableInputStream;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 * Read-only seekable stream; every call delegates to an SmbRandomAccessFile opened in "r" mode.
 */
final class SambaSeekableStream extends SeekableInputStream {
  // Inner file.
  private final SmbRandomAccessFile randomAccessFile;

  // Constructor.
  SambaSeekableStream(final SmbFile smbFile) throws SmbException, MalformedURLException, UnknownHostException {
    // Create the random access file (read only).
    randomAccessFile = new SmbRandomAccessFile(smbFile, "r");
  }

  // Skips bytes.
  @Override protected final int transform(final int want) throws SmbException {
    // Moves the shared file pointer, which later reads and position() use; the count returned
    // comes from skipBytes, not from want.
    return randomAccessFile.skipBytes(want);
  }
  @Override public final boolean seekTo(final long position) throws SmbException {
    // Seeking exactly to length is allowed and leaves the stream at end of file. A negative
    // position or one past the end returns false without moving.
    if ((position < 0) || (position > randomAccessFile.length())) {
      return false;
    }
    randomAccessFile.seek(position);
    return true;
  }
  @Override public final long length() throws SmbException {
    return randomAccessFile.length();
  }
  @Override public final void close() throws SmbException {
    randomAccessFile.close();
  }
  @Override public final long position() throws SmbException {
    // Reflects both seekTo calls and skips, since they move the same pointer.
    return randomAccessFile.getFilePointer();
  }
  @Override public final int read() throws SmbException {
    return randomAccessFile.read();
  }
  @Override public final int read(final byte buffer[]) throws SmbException {
    return randomAccessFile.read(buffer);
  }
  @Override public final int read(final byte buffer[], final int offset, final int length) throws SmbException {
    return randomAccessFile.read(buffer, offset, length);
  }
}

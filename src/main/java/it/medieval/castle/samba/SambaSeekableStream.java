package it.medieval.castle.samba;

import b.d.bd;
import b.d.be;
import b.d.bj;

import it.medieval.castle.cache.SeekableInputStream;

/**
 * Read-only seekable stream; every call delegates to a bj opened in "r" mode.
 */
final class SambaSeekableStream extends SeekableInputStream {
  // Inner file.
  private final bj randomAccessFile;

  // Constructor.
  SambaSeekableStream(final be smbFile) throws bd {
    // Create the random access file (read only).
    randomAccessFile = new bj(smbFile, "r");
  }

  // Skips bytes.
  @Override protected final int transform(final int want) {
    // Returns the count skipBytes reports, which may be less than want.
    return randomAccessFile.skipBytes(want);
  }
  @Override public final boolean seekTo(final long position) throws bd {
    // Positions outside 0..length return false without moving; seeking exactly to length is
    // allowed.
    if ((position < 0) || (position > randomAccessFile.c())) {
      return false;
    }
    randomAccessFile.a(position);
    return true;
  }
  @Override public final long length() throws bd {
    return randomAccessFile.c();
  }
  @Override public final void close() throws bd {
    randomAccessFile.d();
  }
  @Override public final long position() {
    return randomAccessFile.b();
  }
  @Override public final int read() throws bd {
    return randomAccessFile.a();
  }
  @Override public final int read(final byte buffer[]) throws bd {
    return randomAccessFile.a(buffer);
  }
  @Override public final int read(final byte buffer[], final int offset, final int length) throws bd {
    return randomAccessFile.a(buffer, offset, length);
  }
}

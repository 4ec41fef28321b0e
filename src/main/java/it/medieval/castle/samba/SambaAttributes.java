/*
 * Snapshots an SmbFile's readable and writable flags once, when constructed, and reports them
 * along with a fixed filesystem type and compression level.
 */
package it.medieval.castle.samba;

import jcifs.smb.SmbFile;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

final class SambaAttributes extends FileAttributes {
  // Data.
  private boolean readable, writable;

  // Constructor.
  public SambaAttributes(final SmbFile smbFile) {
    // Initialization.
    super();
    // A null handle, or any failure while querying the server, leaves both flags false, so
    // isWritable returns false and toString gives "no attrib".
    if (smbFile != null) {
      try {
        // Attributes.
        this.readable = smbFile.canRead();
        this.writable = smbFile.canWrite();
      }
      catch (final Throwable t) {
        // Ignore.
      }
    }
  }

  // Implementation of the standard properties.
  /* Filesystem. */ @Override public final FatType getFatType() { return FatType.FAT_WINDOWS; }
  /* Compression Level. */ @Override public final int getCompressionLevel() { return 10; }
  // Attributes.
  @Override public final boolean isWritable() { return writable; }

  // Layout.
  @Override public final String toString() {
    // Each of the four flag combinations maps to its own label; for example, readable true and
    // writable false gives "read-only".
    return ((readable)&&(writable)) ? "read-write" :
           ((readable)&&(!writable)) ? "read-only" : 
           ((!readable)&&(writable)) ? "write-only" : "no attrib";
  }
}

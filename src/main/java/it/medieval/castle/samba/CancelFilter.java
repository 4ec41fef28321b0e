/*
 * Turns a directory-listing filter into a cancel hook. Every entry is accepted, but once the token
 * reports cancellation the listing is aborted by throwing CancelledException.
 */
package it.medieval.castle.samba;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import it.medieval.castle.util.CancelToken;

final class CancelFilter implements SmbFileFilter {
  // Data.
  private final CancelToken context;

  // Constructor.
  public CancelFilter(final CancelToken context) {
    this.context = context;
  }

  // Abort search on cancel.
  @Override public final boolean accept(final SmbFile file) {
    if (CancelToken.isCancelledSafely(context)) {
      throw new CancelledException();
    }
    return true;
  }
}

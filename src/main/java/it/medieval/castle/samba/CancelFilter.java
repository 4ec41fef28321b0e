package it.medieval.castle.samba;

import b.d.be;
import b.d.bf;

import it.medieval.castle.util.CancelToken;

/**
 * Listing filter that accepts every entry but aborts the whole listing as soon as the token reads
 * as cancelled.
 */
final class CancelFilter implements bf {
  // Data.
  private final CancelToken context;

  // Constructor.
  public CancelFilter(final CancelToken context) {
    this.context = context;
  }

  // Abort search on cancel.
  @Override public final boolean a(final be file) {
    if (CancelToken.isCancelledSafely(context)) {
      throw new CancelledException();
    }
    return true;
  }
}

/*
 * Vector of items used for child and ancestor chains. Constructors treat a null item or collection
 * as empty, and refreshAll replaces entries in place with LinkResolver's results.
 */
package it.medieval.castle.cache;

import it.medieval.castle.util.CancelToken;

import java.util.Collection;
import java.util.Vector;

public class ItemList extends Vector<FileItem> {
  private final static ItemList EMPTY = new ItemList();

  public ItemList() {
    super();
  }

  public ItemList(final int capacity) {
    super(capacity);
  }

  public ItemList(final FileItem item) {
    if (item != null)
      add(item);
  }

  public ItemList(final Collection<FileItem> col) {
    super(col == null ? EMPTY : col);
  }

  public final synchronized void replaceAllFrom(final ItemList other) {
    // Self-assignment is a no-op, because clearing first would empty the source. Being
    // synchronized makes clear plus addAll one step for other synchronized Vector callers.
    if (other != this) {
      clear();
      if (other != null)
        addAll(other);
    }
  }

  final void refreshAll(final FileItem parent, final CancelToken token) {
    // Skipped when the parent's extra 57350 is YES or storage is not writable. Cancellation is
    // checked before and after each resolve. A failure on one item leaves that entry as it was and
    // moves on to the next.
    if (parent != null && parent.getExtra(57350) != FileItem.YES && parent.getDatabase().storage.canWrite()) {
      for (int i = 0; i < size(); i++)
        try {
          if (CancelToken.isCancelledSafely(token))
            return;

          FileItem temp = get(i);
          final FileItem newItem = LinkResolver.resolveItem(temp, token);

          if (CancelToken.isCancelledSafely(token))
            return;
          if (temp != newItem)
            set(i, newItem);
        } catch (Throwable t) {}
    }
  }
}

package it.medieval.castle.samba;

import b.d.bd;
import b.d.be;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.net.MalformedURLException;

/**
 * Filesystem rooted at one be handle; items derive relative paths by cutting rootLength characters
 * off their handles.
 */
public final class SambaFileSystem extends BaseItemAccess {
  // Data.
  protected final be root;
  protected final int rootLength;

  // Constructor.
  public SambaFileSystem(final AggregatorFileSystem parent, final be root) {
    // Initialization.
    super(parent);

    // Sets the filesystem root and its length in characters.
    this.root = root;
    // Items use this length to strip the root prefix from their own path strings.
    this.rootLength = this.root.f().length();
  }

  /////////////
  // Actions //
  /////////////

  // Search a list of children.
  protected final ItemList listChildren(final FileItem parent, final CancelToken cancel) throws bd, MalformedURLException {
    // Initialization.
    final String sambaPath = parent.getPathKey();

    // Search children.
    final be cur = VfsPath.isBlank(sambaPath) ? root : new be(root, VfsPath.withTrailingSlash(sambaPath));
    final be[] children;
    try {
      // Cancel support is done at this level.
      children = cur.a(new CancelFilter(cancel));
    }
    catch (final CancelledException ce) {
      return new ItemList();
    }
    final ItemList list = new ItemList();
    if (children != null) {
      for (int lc = 0, size = children.length; lc < size; lc++) {
        final be newPath = children[lc];

        // Cancel support.
        if (CancelToken.isCancelledSafely(cancel)) {
          break;
        }

        // Creates the child object.
        list.add(new SambaFileItem(this, parent, newPath));
      }
    }
    return list;
  }

  /////////////////////
  // General methods //
  /////////////////////

  // Type label.
  @Override public final String getLabel() {
    return "\ufdd0net-smb";
  }

  // Creates the root item.
  @Override protected final FileItem getRoot() {
    return new SambaFileItem(this, null, root); 
  }
}

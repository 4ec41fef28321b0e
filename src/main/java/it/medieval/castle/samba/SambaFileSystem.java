package it.medieval.castle.samba;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 * Filesystem rooted at one SmbFile; items derive relative paths by cutting rootLength characters
 * off their handles.
 */
public final class SambaFileSystem extends BaseItemAccess {
  // Data.
  protected final SmbFile root;
  protected final int rootLength;

  // Constructor.
  public SambaFileSystem(final AggregatorFileSystem parent, final SmbFile root) {
    // Initialization.
    super(parent);

    // Sets the filesystem root and its length in characters.
    this.root = root;
    // Items use this length to strip the root prefix from their own path strings.
    this.rootLength = this.root.getPath().length();
  }

  /////////////
  // Actions //
  /////////////

  // Search a list of children.
  protected final ItemList listChildren(final FileItem parent, final CancelToken cancel) throws SmbException, MalformedURLException, UnknownHostException {
    // Initialization.
    final String sambaPath = parent.getPathKey();

    // Search children.
    final SmbFile cur = VfsPath.isBlank(sambaPath) ? root : new SmbFile(root, VfsPath.withTrailingSlash(sambaPath));
    final SmbFile[] children;
    try {
      // Cancel support is done at this level.
      children = cur.listFiles(new CancelFilter(cancel));
    }
    catch (final CancelledException ce) {
      return new ItemList();
    }
    final ItemList list = new ItemList();
    if (children != null) {
      for (int lc = 0, size = children.length; lc < size; lc++) {
        final SmbFile newPath = children[lc];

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

/*
 * Adapts one SMB handle to the cache's FileItem model. Type, reparse flag and source type are
 * computed once in the constructor, while size, date, hidden state and attributes are asked of the
 * server on each call. Listing goes through SambaFileSystem.listChildren, and child lookup,
 * creation, rename and remap build new SMB handles from paths and wrap them in new items sharing
 * the same filesystem. Many server failures are turned into neutral values such as false, -1 or
 * null, while stream, listing and creation errors are rethrown unchecked.
 */
package it.medieval.castle.samba;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.category.store.TreePath;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.AbstractMap;

/**
 * FileItem backed by one SmbFile; type, reparse flag and source type are fixed at construction.
 */
final class SambaFileItem extends FileItem {
  // Data.
  private final SambaFileSystem fileSystem;
  /**
   * getRealName and getRootPaths assume that this handle's path and parent both begin with the
   * filesystem root's path.
   */
  private final SmbFile smbFile;
  /**
   * Holds the reparse bit; isLinked ORs it in, so a reparse point reports as linked.
   */
  private final boolean hidden;
  private final ItemType itemType;
  /**
   * The source type derived from the extension, or null for any item whose type is not a leaf.
   */
  private final TreePath capabilities;

  // Constructor.
  SambaFileItem(final SambaFileSystem fileSystem, final FileItem parent, final SmbFile smbFile) {
    // Initialization.
    super();
    // Assigned first because resolveItemType, called below, compares the handle against
    // fileSystem.root.
    this.fileSystem = fileSystem;

    // smbFile.
    this.smbFile = smbFile;

    // Reparse point flag.
    this.hidden = isReparsePoint(smbFile);

    // Item type and source type (files only).
    this.itemType = resolveItemType(smbFile);
    // Must run after itemType is set, because the leaf check reads it.
    this.capabilities = itemType.isLeaf() ? FileItem.typeOf(getExtension()) : null;

    // Copy link information.
    copyLinkFrom(parent);
  }

  /**
   * Order matters: the root handle is matched by equality first, so it becomes IT_FSYS even though
   * it is also a directory. Otherwise a directory wins over a file, and a server error or neither
   * flag gives IT_NONE.
   */
  private final ItemType resolveItemType(final SmbFile smbFile) {
    // The filesystem root.
    if (smbFile.equals(fileSystem.root)) {
      return ItemType.IT_FSYS;
    }

    // Check for item type.
    try {
      // Check from object.
      if (smbFile.isDirectory()) {
        return ItemType.IT_PATH;
      }
      if (smbFile.isFile()) {
        return ItemType.IT_FILE;
      }
    }
    catch (final Throwable t) {
      // Negative.
    }
    return ItemType.IT_NONE;
  }

  // Attribute bit 0x400 marks a reparse point.
  private static boolean isReparsePoint(final SmbFile smbFile) {
    try {
      return ((smbFile.getAttributes() & 0x400) != 0);
    }
    catch (final Throwable t) {
      // Any failure reading the attributes counts as not a reparse point.
      return false;
    }
  }

  // Added hidden to the link flags.
  @Override public final boolean isLinked() {
    return super.isLinked() || hidden;
  }

  @Override public final boolean isRootLevel() {
    // Root-level only when the base class agrees and the item either is the filesystem item or
    // still exists on the server; a server error gives false.
    try {
      return (super.isRootLevel()) && ((isFileSystem()) || (smbFile.exists()));        
    }
    catch (final Throwable t) {
      return false;
    }
  }

  // Lengths.
  @Override public final long getContentLength() {
    try {
      return smbFile.length();
    }
    catch (final Throwable t) {
      // -1 means the size could not be read.
      return -1L;
    }
  }

  @Override public final long getContentDate() {
    try {
      return smbFile.lastModified();
    }
    catch (final Throwable t) {
      // -1 means the date could not be read.
      return -1L;
    }
  }

  // Evaluate the actual availability of the source.
  @Override public final boolean isHidden() {
    // Link members report their target's state, and the filesystem item uses only the base rule.
    // Any other item is hidden when either the server flag or the base rule says so, and a server
    // error counts as not hidden.
    if (isLinkMember()) {
      return getLink().target.isHidden();
    }
    else if (isFileSystem()) {
      return super.isHidden();
    }
    else {
      boolean status;

      // Check for state.
      try {
        status = smbFile.isHidden();
      }
      catch (final Throwable t) {
        status = false;
      }
      return ((status) || (super.isHidden()));
    }
  }

  // Get item info.
  @Override public final FileAttributes getInfo() {
    // A fresh snapshot is built on each call, so it reflects the server at that moment.
    return new SambaAttributes(smbFile);
  }

  // Streams (files only).
  @Override public final InputStream openStream() {
    try {
      // Checks.
      if (!itemType.isLeaf()) {
        // This checked exception is caught just below and rethrown unchanged through rethrow, so
        // callers get it without a throws clause.
        throw new Exception("SambaFileItem::openFileStream> This FileItem can't be opened as stream (not a file).");
      }
      return new SmbFileInputStream(smbFile);
    }
    catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  @Override public final SeekableInputStream openSeekableStream() {
    try {
      // Checks.
      if (!itemType.isLeaf()) {
        throw new Exception("SambaFileItem::openFileSeekable> This FileItem can't be opened as seekable (not a file).");
      }
      // The returned stream holds an open read-only random access file, which the caller owns and
      // should close.
      return new SambaSeekableStream(smbFile);
    }
    catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  // Merge operations.
  @Override public final FileItem remap(final FileItem a, final FileItem b, final AbstractMap map) {
    // Check into the map.
    if ((map != null) && (map.containsKey(this))) {
      // The map memoizes results per source item, so an item met twice in one remap pass yields
      // the same object and the base remap runs only once for it.
      return (FileItem)map.get(this);
    }

    // Initialization.
    FileItem result = super.remap(a, b, map);
    // If the base result is not a Samba item, this item's own filesystem and handle are used for
    // the path rewrite.
    final SambaFileItem fixedResult = (result instanceof SambaFileItem) ? (SambaFileItem)result : this;
    // The rewrite applies only when a and b are both Samba items whose filesystem uid matches the
    // result's.
    if ((a instanceof SambaFileItem) && (b instanceof SambaFileItem) &&
        ((a.getAccess().getUid().equals(fixedResult.fileSystem.getUid()))) &&
        ((b.getAccess().getUid().equals(fixedResult.fileSystem.getUid())))) {
      // Moves the path from under a's path to under b's path.
      final String ourPath = fixedResult.smbFile.getPath();
      final String aPath = ((SambaFileItem)a).smbFile.getPath();
      // The prefix match is textual. For example, a path ending in /a/x.txt, with aPath ending in
      // /a/ and bPath ending in /b/, becomes one ending in /b/x.txt; any error keeps the base
      // result.
      if (ourPath.startsWith(aPath)) {
        try {
          final String bPath = ((SambaFileItem)b).smbFile.getPath();
          result = new SambaFileItem(fixedResult.fileSystem, fixedResult, new SmbFile(bPath + ourPath.substring(aPath.length())));
        }
        catch (final Throwable t) {
          // Ignore on error.
        }
      }
    }

    // Add to the map.
    if (map != null) {
      // The result is recorded even when unchanged, which includes this item mapping to itself.
      map.put(this, result);
    }
    return result;
  }

  // Relative resolution.
  @Override public final FileItem rename(final String relativePath, final CancelToken cancel) throws IOException {
    FileItem result = super.rename(relativePath, cancel);
    // Only when the base rename gives null is a rename attempted on the server.
    if (result == null) {
      final String sysPath = encodeSlashes(relativePath);
      if ((sysPath != null) && (smbFile != null)) {
        // If the original source item is a path, the new object keeps the ending slash.
        final SmbFile smbNewFile = new SmbFile(smbFile.getParent(), smbFile.isDirectory() ? VfsPath.withTrailingSlash(sysPath) : sysPath);
        // When the name is unchanged or the target already exists, nothing is renamed and null is
        // returned; renameTo errors reach the caller as IOException.
        if ((!smbFile.equals(smbNewFile)) && (!smbNewFile.exists())) {
          this.smbFile.renameTo(smbNewFile);

          // Fix target object.
          result = new SambaFileItem(fileSystem, this, smbNewFile);
        }
      }
    }
    return result;
  }

  // Search children.
  @Override public final FileItem getChild(final String fullPath, final Boolean folderState, final CancelToken cancel) throws SmbException, MalformedURLException {
    // Initialization.
    final VfsPath testPath = VfsPath.resolve(new VfsPath(getPathKey()), fullPath);

    // Step 1: ask the filesystem.
    FileItem item = fileSystem.findItem(testPath, folderState);
    // An item found by findItem is returned without probing the server here; only on a miss is a
    // new handle built under the root.
    if (item == null) {
      // Step 2: build a phantom file object and get state.
      final SmbFile newFile;
      try {
        // Initialization.
        newFile = new SmbFile(fileSystem.root, testPath.getPath());

        // Target must exists.
        if (!newFile.exists()) {
          // A missing target, a cancel after the existence check, or any error while building or
          // probing the handle all give null instead of an exception.
          return null;
        }
        if (CancelToken.isCancelledSafely(cancel)) {
          return null;
        }
      }
      catch (final Throwable t) {
        return null;
      }

      // Check for the folder flag.
      if (folderState != UNSET) {
        // YES requires a file and NO requires a directory; for example, YES on a directory returns
        // null.
        if ((folderState == YES) && (!newFile.isFile())) {
          return null;
        }
        if ((folderState == NO) && (!newFile.isDirectory())) {
          return null;
        }
      }

      // Folders must include the trailing slash.
      final SmbFile item2Create = (newFile.isDirectory()) ? new SmbFile(VfsPath.withTrailingSlash(newFile.getPath())) : newFile;

      // Step 3: create item.
      item = new SambaFileItem(fileSystem, this, item2Create);
    }
    return item;
  }

  // Child listing.
  @Override public final ItemList listChildren(final boolean traceRedirects, final boolean followLinks, final CancelToken cancel) {
    // Non-container items throw, and the error surfaces unchecked through rethrow. A cancel during
    // the server call gives an empty list before prepareList runs.
    try {
      // Checks.
      if (!itemType.isContainer()) {
        throw new Exception("SambaFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");
      }

      // Listings.
      return prepareList(fileSystem.listChildren(this, cancel), traceRedirects, cancel);
    }
    catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  // Access to filesystem.
  @Override public final BaseItemAccess getAccess() {
    return fileSystem;
  }
    
  // Adjust capabilities.
  @Override public final boolean hasFlagBit(final int item) {
    // A fixed set of flag values is answered here and all others fall back to the base class. Nine
    // of them always answer true, while the other three depend on not being a link member, on the
    // source name being a local root, and on being the filesystem item.
    switch (item) {
      case 61440 : return true;
      case 61441 : return true;
      case 61442 : return true;
      case 61443 : return true;
      case 61444 : return true;
      case 61445 : return (!isLinkMember());
      case 61446 : return true;
      case 61449 : return true;
      case 61450 : return (isLocalRoot(getSourceName()));
      case 61452 : return true;
      case 61453 : return isFileSystem();
      case 61454 : return true;
      default    : return super.hasFlagBit(item);
    }
  }

  // Access.
  @Override public final boolean delete(final boolean traceRedirects, final CancelToken cancel) {
    // Link members delete through their target. The filesystem item is never deleted and reports
    // false, and for other items any server error also gives false.
    if (isLinkMember()) {
      return getLink().target.delete(traceRedirects, cancel);
    }

    boolean status = false;
    if (!isFileSystem()) {
      try {
        smbFile.delete();
        status = true;
      }
      catch (final Throwable t) {
        // Ignore.
      }
    }
    return status;
  }

  // Toggles or sets the read-only attribute bit (2).
  @Override public final FileItem checkParent(final Boolean flag, final CancelToken cancel) throws IOException {
    // Stays this when the attribute bit changed, and becomes null when there was nothing to change
    // or no handle.
    FileItem result = this;

    // Update this item.
    if (isLinkMember()) {
      return getLink().target.checkParent(flag, cancel);
    }
    else if (isFileSystem()) {
      return super.checkParent(flag, cancel);
    }
    else if (smbFile == null) {
      result = null;
    }
    else {
      // Errors from getAttributes and setAttributes reach the caller as IOException.
      final int bits = smbFile.getAttributes();
      // With flag null the bit is toggled: bits 0x21 has bit 2 clear, so setState is true and
      // newBits is 0x23. With flag TRUE on 0x23, newBits equals bits and null is returned.
      boolean setState = (flag != null) ? flag.booleanValue() : ((bits & 2) == 0);
      final int newBits = setState ? (bits | 2) : (bits & (~2));
      if (bits == newBits) {
        result = null;
      }
      else {
        smbFile.setAttributes(newBits);
      }
    }
    return result;
  }

  // Child creation.
  @Override public final FileItem createChild(final String relativePath, final Boolean overwriteState, final CancelToken cancel) {
    try {
      // Checks.
      if (!itemType.isContainer()) {
        throw new Exception("SambaFileItem::createFile> Can't create a file inside this FileItem (not a path).");
      }

      // A null overwriteState means nothing is created and null is returned.
      if (overwriteState == null) {
        return null;
      }

      // Create the new file.
      final String newRelativeFilePath = encodeSlashes(relativePath);
      final SmbFile smbNewFile = new SmbFile(smbFile, newRelativeFilePath);
      // TRUE on an existing target throws. FALSE lets an existing file through, because a failed
      // createNewFile is tolerated when the file exists afterwards.
      if ((overwriteState) && (smbNewFile.exists())) {
        throw new InstantiationException("SambaFileItem::createFile> File already exists.");
      }
      try {
        smbNewFile.createNewFile();
      }
      catch (final Throwable t) {
        if (!smbNewFile.exists()) {
          throw new Exception("SambaFileItem::createFile> Can't create file \"" + newRelativeFilePath + "\".\n\nReason:\n" + t.toString());
        }
      }
      return new SambaFileItem(fileSystem, this, smbNewFile);
    }
    catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  // Transfers use the same listing as browsing.
  @Override public final ItemList getCachedChildren(final boolean traceRedirects, final boolean followLinks, final CancelToken cancel) {
    try {
      // Checks.
      if (!itemType.isContainer()) {
        throw new Exception("SambaFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");
      }

      // Listings.
      return prepareList(fileSystem.listChildren(this, cancel), traceRedirects, cancel);
    }
    catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  // Implementation of extra properties.
  @Override public final Object getExtra(final int key) {
    switch (key) {
      // One extra key gets a constant answer, and every other key goes to the base class.
      case 57344 : return 32768;
      default    : return super.getExtra(key);
    }
  }

  // Child creation.
  @Override public final FileItem openChild(final String relativePath, final Boolean overwriteState, final CancelToken cancel) {
    // Mirrors createChild for folders: the relative path gets a trailing slash before mkdir, and
    // with overwriteState FALSE an existing folder is accepted.
    try {
      // Checks.
      if (!itemType.isContainer()) {
        throw new Exception("SambaFileItem::createPath> Can't create a path inside this FileItem (not a path).");
      }

      if (overwriteState == null) {
        return null;
      }

      // Create the new directory or see if it exists.
      final String newRelativePath = encodeSlashes(relativePath);
      final SmbFile smbNewPath = new SmbFile(smbFile, VfsPath.withTrailingSlash(newRelativePath));
      if ((overwriteState) && (smbNewPath.exists())) {
        throw new InstantiationException("SambaFileItem::createPath> Path already exists.");
      }
      try {
        smbNewPath.mkdir();
      }
      catch (final Throwable t) {
        if (!smbNewPath.exists()) {
          throw new Exception("SambaFileItem::createPath> Can't create path \"" + newRelativePath + "\".\n\nReason:\n" + t.toString());
        }
      }
      return new SambaFileItem(fileSystem, this, smbNewPath);
    }
    catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  // Get name and paths.
  @Override protected final String getRealName() {
    // Drops the first rootLength characters of the handle's path. For example, with a 20-character
    // root path, a 31-character item path leaves its last 11 characters, which are then
    // normalized.
    return VfsPath.normalize(smbFile.getPath().substring(fileSystem.rootLength));
  }

  @Override protected final VfsPath getRootPaths() {
    // Applies the same cut to the parent path, giving the folder chain relative to the root.
    return new VfsPath(smbFile.getParent().substring(fileSystem.rootLength));
  }

  @Override protected final String getRawName() {
    return VfsPath.normalize(smbFile.getName());
  }

  // Evaluating the "real" type.
  @Override public final ItemType getType() {
    return itemType;
  }

  // Some properties are cached.
  @Override public final TreePath getSourceType() {
    return capabilities;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    // The cast is unchecked, so the original throwable, checked or not, is thrown unchanged; the
    // RuntimeException return type only lets callers write throw rethrow(t).
    throw (T)thrown;
  }
}

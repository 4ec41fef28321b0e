/*
 * Abstract item whose identities are strings built recursively: the URI walks up through the
 * provider's owner item or the link target, and the location walks up through the provider's
 * owner. Both strings are memoised and hashed into cache keys. Subclasses supply the type, access,
 * names, date, length and streams. This class combines them into display names, hashed cache file
 * paths, and keys for the context's shared cache, openFiles and sessions maps. Child lists come
 * from LinkResolver and are stored in sessions, and clone, copyFromCache, remap and detach make
 * copies that differ only in their link.
 */
package it.medieval.castle.cache;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import jcifs.smb.SmbException;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.CodedException;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.mime.MimeTypeCache;
import it.medieval.castle.jni.Hex;
import it.medieval.castle.jni.crc64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

public abstract class FileItem implements Cloneable {
  /**
   * These values are compared with ==. That works because autoboxed true and false are the
   * canonical Boolean.TRUE and Boolean.FALSE. UNSET means no explicit choice, so the code falls
   * back to a default (see hasFlag).
   */
  public final static Boolean UNSET = null;
  public final static Boolean YES = true;
  public final static Boolean NO = false;

  /**
   * Null for ordinary items. When set, the URI is expressed relative to link.target, and
   * isLinkMember tests this item against link.base.
   */
  private ItemLink link;
  /**
   * These are memoised results of getUriHash, getLocationHash, buildUri and buildLocation. clone
   * resets all four, so a copy that gets a new link rebuilds them.
   */
  private String cachedKey;
  private String cachedHash;
  private String cachedUri;
  private String cachedLocation;

  /**
   * Synchronized on this item so the memoised value is computed once. The recursive calls on the
   * owner or target are memoised in those items.
   */
  private final synchronized String buildUri() {
    if (cachedUri != null)
      return cachedUri;

    if (link == null) {
      final ItemProvider provider = getAccess().getItemSource();

      if (provider == null) {
        final String s = getAccess().getLabel();
        // For example, uid text "U", label "L" and path key "x" give "U/L/x". An empty label gives
        // "U/x".
        return cachedUri = getAccess().getUidText()+(s.isEmpty()?"":'/'+s)+'/'+getPathKey();
      }
      final FileItem owner = provider.getItem();
      // A provider with no item contributes "(dummy)". The double slash separates the owner's URI
      // from this item's path key.
      return cachedUri = (owner == null ? "(dummy)" : owner.buildUri())+'/'+'/'+getPathKey();
    }

    // "\ufdd0" marks the start of the part relative to the link base
    return cachedUri = link.target.buildUri()+"\ufdd0"+getPathKey().substring(link.base.getPathKey().length());
  }

  /**
   * Unlike buildUri, this ignores the link entirely. Items without a provider start from "uid/".
   */
  private final synchronized String buildLocation() {
    if (cachedLocation != null)
      return cachedLocation;

    final ItemProvider provider = getAccess().getItemSource();

    if (provider == null) {
      final String s = getAccess().getUidText()+"/";

      if (hasLocalFile())
        return cachedLocation = s+"\ufdd0local"+getPathSegment();
      else {
        final String t = getAccess().getLabel();
        // An empty label yields just "uid/" with no path segment.
        return cachedLocation = s+(t.isEmpty()?"":t+getPathSegment());
      }
    } else {
      final FileItem owner = provider.getItem();
      return cachedLocation = (owner == null ? "(dummy)" : owner.buildLocation())+'/'+getPathSegment();
    }
  }

  /**
   * The location hash, a dot, then hex date and hex length. A change in content date or size gives
   * a different key, so cache entries for stale content are not found.
   */
  private String buildCacheKey() {
    return getLocationHash()+'.'+Hex.toHex(getContentDate())+Hex.toHex(getContentLength());
  }

  /**
   * File-system roots have an empty path key, so every URI suffix and link-relative substring
   * starts from there.
   */
  public final String getPathKey() {
    return isFileSystem() ? "" : getRealName();
  }

  protected String getRealName() {
    return null;
  }

  protected String getRawName() {
    return null;
  }

  protected Object[] getFormatArgs() {
    return null;
  }

  public final VfsPath getRootLocation() {
    return isFileSystem() ? new VfsPath() : getRootPaths();
  }

  protected VfsPath getRootPaths() {
    return null;
  }

  /**
   * When noExt is false and the type is not a container, text from the last dot onward is cut. A
   * dot at index 0, or no dot, leaves the name whole. For example, "a.tar.gz" becomes "a.tar", and
   * ".profile" is unchanged.
   */
  protected final String stripExtension(final String fileName, final boolean noExt) {
    if (!noExt && fileName != null && !getType().isContainer()) {
      final int p = fileName.lastIndexOf('.');
      return p <= 0 ? fileName : fileName.substring(0, p);
    }
    return fileName;
  }

  protected String getRawKey() {
    // Both strings are used without the type prefix. This is the key under which CacheSettings
    // flags are stored.
    return isLinkedOnly() ? getUri(NO) : getLocation(NO);
  }

  public final void registerIn(final FileItem item) {
    // Stores the given item under this item's location-based cache key. A later copyFromCache on
    // an item with the same location, date and length finds it.
    getAccess().getContext().cache.put(buildCacheKey(), item);
  }

  final void setLink(final FileItem t, final FileItem b) {
    link = new ItemLink(t, b);
  }

  final FileItem copyFromCache() {
    try {
      // The clone's link target is this item and its base is the cached value. Any failure,
      // including a cache miss, clone or lookup error, yields null.
      final FileItem value = getAccess().getContext().cache.get(buildCacheKey());

      if (value != null) {
        final FileItem clone = (FileItem)value.clone();

        clone.setLink(this, value);
        return clone;
      }
    } catch (Throwable t) {}
    return null;
  }

  public FileItem remap(final FileItem from, final FileItem to, final AbstractMap map) {
    if (link != null) {
      final FileItem target = link.target;
      final FileItem base = link.base;
      // Each recursive call returns null when nothing changed, which is also what an unlinked item
      // returns here. A clone is made only when the target or the base actually changed.
      final FileItem newTarget = target.remap(from, to, map);
      final FileItem newBase = base.remap(from, to, map);

      // && binds tighter than ||, so each side reads "remapped to a different object".
      if (newTarget != null && newTarget != target || newBase != null && newBase != base) {
        try {
          final FileItem clone = (FileItem)clone();

          clone.link = new ItemLink(newTarget != null ? newTarget : target, newBase != null ? newBase : base);
          return clone;
        } catch (Throwable t) {}
      }
    }
    return null;
  }

  public static final FileItem itemOf(final BaseItemAccess access) {
    return access == null ? null : access.getRoot();
  }

  /**
   * Returns the lowercase text after the last dot. For example, "Photo.JPG" gives "jpg". It
   * returns "" for null, for no dot, and for a leading-dot name such as ".bashrc".
   */
  public static final String extensionOf(final String fileName) {
    if (fileName == null)
      return "";

    final int p = fileName.lastIndexOf('.');
    return p <= 0 ? "" : fileName.substring(p+1).toLowerCase();
  }

  public static final boolean hasExtensionDot(final String s) {
    return s != null && !s.isEmpty() && s.charAt(0) == '.';
  }

  /**
   * All leading dots are stripped, then one dot is added back if def is true or nothing is left.
   * For example, "..txt" with false gives "txt", "txt" with true gives ".txt", and "..." with
   * false gives ".".
   */
  public static final String normalizeExtension(final String extension, final boolean def) {
    if (extension == null)
      return null;

    int i;
    for (i = 0; extension.length() > i && extension.charAt(i) == '.'; i++);

    final String ext = extension.substring(i);
    return def || ext.isEmpty() ? '.'+ext : ext;
  }

  public final String formatName(final Boolean ext, final boolean local) {
    final String extension = getExtension();
    final String source = getSourceName();
    // Local roots take the layout's lookup of the source name plus an optional extension. Link
    // members take the target's source name minus its extension, for example "song.mp3" becomes
    // "song". Everything else goes through getNameOf.
    final String format = isLocalRoot(source)
      ? getAccess().getContext().layout.lookup(source)+(!hasFlag(ext) || extension.isEmpty() ? "" : ('.'+extension))
      : (isLinkMember()
         ? link.target.getSourceName().substring(0, link.target.getSourceName().length() - (link.target.getExtension().isEmpty() ? 0 : link.target.getExtension().length()+1))
         : getNameOf(hasFlag(ext)));

    final Object[] args = local ? getFormatArgs() : null;
    // Format arguments are applied only for local names, and only when the subclass supplies them.
    // The slash encoding keeps the result a single path segment.
    return encodeSlashes(args == null ? format : String.format(format, args));
  }

  protected String getNameOf(final boolean ext) {
    return stripExtension(getSourceName(), ext);
  }

  public final File fileNamed(final String fileName) {
    return fileFor(fileName, getLocation(NO));
  }

  public static final File fileFor(final String fileName, final String location) {
    if (location == null)
      return null;

    // A null location yields null. Otherwise the hashed location becomes a relative path beneath
    // fileName.
    return new File(fileName, hashPath(location));
  }

  protected final void copyLinkFrom(final FileItem item) {
    final String p = getPathKey()+'/';

    // The trailing '/' on both sides keeps base "a" from matching path key "ab". The link is
    // copied only when this item lies at or under the other item's link base.
    if (item != null && item.link != null && p.startsWith(item.link.base.getPathKey()+'/'))
      link = new ItemLink(item.link);
  }

  public void removeCachedEntries() {
    // When extra 57349 is YES, the openFiles and sessions passes are skipped. The cache and
    // link-file passes still run.
    final String s = getExtra(57349) == YES ? null : getLocation(NO);

    if (s != null) {
      // The trailing slash limits matches to the location itself and its descendants, so "/a/b"
      // does not match "/a/bc".
      final String p = VfsPath.withTrailingSlash(s);
      final Map<String, Object> d = getAccess().getContext().openFiles;

      synchronized (d) {
        for (final Iterator<String> i = d.keySet().iterator(); i.hasNext();) {
          final String k = i.next();
          if (k.equals(s) || k.startsWith(p))
            i.remove();
        }
      }
    }

    final String key = getExtra(57349) == YES ? null : getKey(NO);

    if (key != null) {
      final String p = VfsPath.withTrailingSlash(key);
      final Map<String, ItemList> d = getAccess().getContext().sessions;

      synchronized (d) {
        for (final Iterator<String> i = d.keySet().iterator(); i.hasNext();) {
          // Session keys are stored via getKey(null) with the type prefix, so the prefix is
          // removed before comparing with the unprefixed key.
          final String k = ItemType.stripPrefix(i.next());
          if (k.equals(key) || k.startsWith(p))
            i.remove();
        }
      }
    }

    final String uri = getUri(null);

    if (uri != null) {
      synchronized (getAccess().getContext().cache) {
        // The cache is keyed by location hash, so entries for this URI are found by comparing each
        // value's URI instead.
        for (final Iterator<Map.Entry<String, FileItem>> i = getAccess().getContext().cache.entrySet().iterator(); i.hasNext();)
          if (uri.equals(i.next().getValue().getUri(null)))
            i.remove();
      }
    }

    // For a link member, the entries to purge belong to its target.
    final FileItem item = isLinkMember() ? link.target : this;

    if (item.getType().isLeaf() && ResourceCache.getInstance().matchesHotType(item.getSourceType(), HotCategory.HOT_LINKFILE)) {
      final boolean b = item.isLinked();
      final Map<String, ItemList> d = item.getAccess().getContext().sessions;
      final String k = item.getLocation(null)+(b ? item.getPathKey() : "");

      synchronized (d) {
        final Iterator<Map.Entry<String, ItemList>> i = d.entrySet().iterator();

        while (i.hasNext()) {
          final ItemList e = i.next().getValue();

          if (e != null) {
            for (final FileItem k2: e)
              if (k2 != null && k2.isLinkMember() && k.equals(k2.link.target.getLocation(null)+(b ? k2.link.target.getPathKey() : ""))) {
                // The whole session list goes as soon as one member links to this item. break
                // stops scanning a list that is already removed.
                i.remove();
                break;
              }
          }
        }
      }

      if (!b) {
        synchronized (item.getAccess().getContext().cache) {
          final Iterator<String> j = item.getAccess().getContext().cache.keySet().iterator();
          final String h = item.getLocationHash();

          // Every cache key begins with the location hash (see buildCacheKey), so this drops all
          // date and length variants of the location.
          while (j.hasNext())
            if (j.next().startsWith(h))
              j.remove();
        }
      }
    }
  }

  private static final String hashPath(final String path) {
    // Each "//" becomes one character on the preceding segment plus a single slash, so "a//b"
    // splits into two segments. The -1 limit keeps trailing empty segments, so "a/" keeps its
    // final slash.
    final String[] s = path.replaceAll("//", "\ufffe/").split("/", -1);
    final int l = s.length;

    for (int i = 0; i < l; i++)
      if (!s[i].isEmpty())
        s[i] = Hex.toHex(crc64.digest(s[i].getBytes()));

    final StringBuilder b = new StringBuilder(s[0]);
    for (int i = 1; i < l; i++)
      b.append('/').append(s[i]);

    return b.toString();
  }

  public abstract BaseItemAccess getAccess();

  public boolean hasArchive() {
    return getArchive() != null;
  }

  public boolean isLinked() {
    return isLinkMember();
  }

  public final boolean isLinkedOnly() {
    // With the default isLinked, which equals isLinkMember, this is always false. Only overrides
    // of isLinked can make it true.
    return isLinked() && !isLinkMember();
  }

  public final boolean isLinkMember() {
    // True when the link's base is this object or has the same path key.
    return link != null && link.isBaseOf(this);
  }

  public final ItemLink getLink() {
    return link;
  }

  public boolean isContainer() {
    return false;
  }

  public boolean isVirtual() {
    return false;
  }

  public boolean isRootLevel() {
    // Linked items take their level from the end of the link chain.
    return link == null ? true : link.target.isRootLevel();
  }

  public FileProperties getArchive() {
    return null;
  }

  public abstract TreePath getSourceType();

  public abstract ItemType getType();

  public final String getMimeType() {
    return MimeTypeCache.getMimeType(getExtension());
  }

  public final boolean hasLocalFile() {
    return getLocalFile() != null;
  }

  public File getLocalFile() {
    return null;
  }

  public abstract long getContentDate();

  public abstract long getContentLength();

  public boolean isHidden() {
    final Boolean flag = CacheSettings.getFlag(isLinkMember() ? link.target.getRawKey() : getRawKey());

    // Both UNSET and NO mean not hidden.
    return flag == YES;
  }

  public abstract FileAttributes getInfo();

  public final boolean isWritable() {
    final FileAttributes info = getInfo();
    return info != null && info.isWritable();
  }

  public final InputStream openFileStreamCached() {
    try {
      if (!getType().isLeaf())
        throw new Exception("FileItem::openFileStreamCached> This FileItem can't be opened as stream (not a file).");

      final long length = getContentLength();
      // An existing cache file of the expected length is read directly.
      final File file = FileCache.getCacheFileIfExists(this, length);

      if (file != null)
        return new CachedFile(file, length);

      final File newFile = FileCache.makeCacheFile(this, length);
      FileOutputStream out = null;

      try {
        out = new FileOutputStream(newFile);
        // The tee stream copies openStream's bytes into the new cache file as they are read.
        // Overrides of getExtra must return an Integer or null for this key, or the cast fails.
        return new CachingInputStream(openStream(), out, newFile, length, (Integer)getExtra(57344));
      } catch (Exception e) {
        // If either stream fails to open, the half-created cache file is released and the output
        // closed before rethrowing.
        FileCache.release(newFile, false);
        MediaUtils.closeStream(out);
        throw e;
      }
    } catch (Throwable t) {
      // Checked exceptions leave unchanged without being declared.
      throw sneakyThrow(t);
    }
  }

  public final File fileFileStreamCached() {
    try {
      if (!getType().isLeaf())
        throw new Exception("FileItem::fileFileStreamCached> This FileItem can't be opened as stream (not a file).");

      // Only looks up. It returns null when nothing is cached yet and never creates a file.
      return FileCache.getCacheFileIfExists(this, getContentLength());
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public final ItemList getChildren(final CancelToken token) {
    return resolveChildren(null, token);
  }

  private ItemList resolveChildren(final Boolean linkVisible, final CancelToken token) {
    final String key = getKey(null);
    // linkVisible NO always reopens through LinkResolver. YES only reads sessions and never opens.
    // null reads sessions first and opens on a miss.
    ItemList list = linkVisible == NO ? null : getAccess().getContext().sessions.get(key);

    if (list == null && linkVisible != YES) {
      list = LinkResolver.openUri(key, getAccess().getContext(), token);

      // Empty, null or cancelled results are returned but not stored.
      if (list != null && !list.isEmpty() && !CancelToken.isCancelledSafely(token)) {
        final Map<String, ItemList> sessions = getAccess().getContext().sessions;

        sessions.put(key, list);

        // Each element except the last also gets the prefix ending at it. For example, [A,B,C]
        // stores [A] under A's key and [A,B] under B's key. An existing list that already ends
        // with that element is kept.
        for (int i = 0; i < list.size()-1; i++) {
          final FileItem item = list.get(i);
          final String key2 = item.getKey(null);
          final ItemList list2 = sessions.get(key2);

          if (list2 == null || list2.isEmpty() || item != list2.lastElement())
            sessions.put(key2, new ItemList(list.subList(0, i+1)));
        }
      }
    }
    return list;
  }

  /**
   * The same list object is returned in every case. The hash loop runs only when the list is
   * non-empty and not cancelled.
   */
  protected final ItemList prepareList(final ItemList list, final boolean refresh, final CancelToken token) {
    if (list != null && !list.isEmpty()) {
      if (refresh && !CancelToken.isCancelledSafely(token))
        list.refreshAll(this, token);

      if (!CancelToken.isCancelledSafely(token)) {
        // fill the hash caches of every item
        for (final FileItem item: list) {
          item.getUriHash();
          item.getLocationHash();
        }
        return list;
      }
    }
    return list;
  }

  public final FileItem detach() {
    try {
      if (isLinkMember()) {
        // Only the clone loses its link. A failed clone or a non-member returns this unchanged.
        final FileItem clone = (FileItem)clone();
        clone.link = null;
        return clone;
      }
    } catch (Throwable t) {}
    return this;
  }

  public abstract FileItem getChild(String fileName, Boolean ext, CancelToken token) throws SmbException, MalformedURLException;

  public abstract FileItem createChild(String fileName, Boolean ext, CancelToken token) throws OperationApplicationException, RemoteException, CodedException;

  public abstract FileItem openChild(String fileName, Boolean ext, CancelToken token) throws CodedException;

  public final FileItem getFirstChild(final Boolean extension, final CancelToken token) {
    final ItemList list = resolveChildren(extension, token);
    // The extension argument is used as the linkVisible mode. The result is null when nothing
    // resolves or the token is cancelled.
    return list == null || list.isEmpty() || CancelToken.isCancelledSafely(token) ? null : list.lastElement();
  }

  public final FileItem getParent(final CancelToken token) {
    return getFirstChild(null, token);
  }

  public FileItem rename(final String fileName, final CancelToken token) throws IOException {
    if (isLinkMember()) {
      final FileItem item = link.target;
      final String name = encodeSlashes(fileName);
      final String extension = '.'+item.getExtension();

      // The target's extension is appended unless the new name already ends with it, ignoring
      // case. For example, "tune" on target "song.mp3" becomes "tune.mp3".
      return name == null || name.toLowerCase().endsWith(extension) ? item.rename(name, token) : item.rename(name+extension, token);
    } else {
      final String rawName = getSourceName();

      if (isLocalRoot(rawName)) {
        final String name = encodeSlashes(fileName);

        // A null name is accepted only when flag bit 61450 is set.
        if (name == null && !hasFlagBit(61450))
          return null;

        getAccess().getContext().layout.isSame(rawName, name);
        return this;
      }
    }
    // Items that are neither link members nor local roots cannot be renamed here.
    return null;
  }

  public FileItem checkParent(final Boolean parent, final CancelToken token) throws IOException {
    // The flag goes under the target's raw key for link members. The result is this when setFlag
    // reports success, otherwise null.
    return CacheSettings.setFlag(isLinkMember() ? link.target.getRawKey() : getRawKey(), parent) ? this : null;
  }

  public final String getPathOf(final FileUriType type, final Boolean parent) {
    if (type == null)
      return null;

    // A null type or an unmatched constant yields null.
    switch (type) {
    case FUT_URL:
      return getUri(parent);
    case FUT_URI:
      return getKey(parent);
    case FUT_UNC:
      return getLocation(parent);
    }
    return null;
  }

  public final String getPath(final FileUriType type) {
    return getPathOf(type, null);
  }

  public String getKey(final Boolean parent) {
    return getUri(parent);
  }

  public String getLocation(final Boolean parent) {
    // Only NO drops the type prefix. null and YES both prepend getType().toString() to the
    // memoised string.
    return (parent == NO ? "" : getType().toString())+buildLocation();
  }

  public final String getUri(final Boolean parent) {
    return (parent == NO ? "" : getType().toString())+buildUri();
  }

  public boolean delete(final boolean parent, final CancelToken token) {
    return false;
  }

  public final String getDisplayName(final Boolean ext) {
    return formatName(ext, true);
  }

  public final String getFullName() {
    return formatName(null, true);
  }

  public String getExtension() {
    return getType().isLeaf() ? extensionOf(getSourceName()) : "";
  }

  public final String getSourceName() {
    return isFileSystem() ? getAccess().getLabel() : getRawName();
  }

  protected final TreePath getHotPath(final HotCategory type) {
    // Non-leaves have no hot path. When no category carries the hot type, the root path is
    // returned.
    if (!getType().isLeaf())
      return null;

    final Category category = ResourceCache.getInstance().root.findByHot(type);
    final TreePath path = category == null ? TreePath.createRoot() : category.findByKeywordOr(getExtension(), category);

    return path;
  }

  public static final TreePath typeOf(final String extension) {
    final TreePath path = ResourceCache.getInstance().root.findByKeyword(extension);

    return path == null ? TreePath.createRoot() : path;
  }

  public String getPathSegment() {
    return "/"+getPathKey();
  }

  public final String getUriString() {
    return getUri(null);
  }

  public final String getLocationString() {
    return getLocation(null);
  }

  public final String getKeyString() {
    return getKey(null);
  }

  public final String getRelativePath() {
    final FileUri uri = FileUri.tryParse(getKey(null));

    // A key that does not parse gives the literal "(null)".
    if (uri == null)
      return "(null)";

    final String s = uri.format(14);
    // The first 38 characters of the formatted string are dropped. A result of 38 characters or
    // fewer gives "/".
    return s == null || s.length() <= 38 ? "/" : s.substring(38);
  }

  @Override
  public final String toString() {
    return formatName(null, true);
  }

  public abstract InputStream openStream();

  public abstract SeekableInputStream openSeekableStream();

  public abstract ItemList listChildren(boolean linkVisible, boolean trackRedirect, CancelToken token);

  public abstract ItemList getCachedChildren(boolean linkVisible, boolean local, CancelToken token);

  public boolean hasFlagBit(final int cacheFlag) {
    return false;
  }

  public final String getCacheKey() {
    // Same layout as buildCacheKey, but keyed by the URI hash instead of the location hash.
    return getUriHash()+'.'+Hex.toHex(getContentDate())+Hex.toHex(getContentLength());
  }

  public final synchronized String getUriHash() {
    return cachedKey != null ? cachedKey : (cachedKey = sha256Hex(getUri(null)));
  }

  public final synchronized String getLocationHash() {
    return cachedHash != null ? cachedHash : (cachedHash = sha256Hex(getLocation(null)));
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    final FileItem item = (FileItem)super.clone();

    item.cachedKey = null;
    item.cachedHash = null;
    item.cachedUri = null;
    item.cachedLocation = null;
    return item;
  }

  public final AggregatorFileSystem getDatabase() {
    return getAccess().getContext();
  }

  public final boolean isFileSystem() {
    return getType() == ItemType.IT_FSYS;
  }

  public final static String encodeSlashes(final String source) {
    // Replaces '/' with U+2044 so a name stays one path segment. decodeSlashes reverses this, so a
    // name that already contained U+2044 decodes to '/'.
    return source == null ? null : source.replace('/', '\u2044');
  }

  public final static String decodeSlashes(final String fileName) {
    return fileName == null ? null : fileName.replace('\u2044', '/');
  }

  public static final String sha256Hex(final String s) {
    final byte[] d = s.getBytes();

    try {
      final MessageDigest h = MessageDigest.getInstance("SHA-256");
      h.update(d);
      return Hex.toHex(h.digest());
    } catch (Throwable t) {
      // If SHA-256 is unavailable, the hash falls back to CRC64 of the same bytes.
      return Hex.toHex(crc64.digest(d));
    }
  }

  public Object getExtra(final int key) {
    // 57344 is the stream buffer size; items that don't set it get 8192.
    return key == 57344 ? Integer.valueOf(8192) : null;
  }

  private boolean hasFlag(final Boolean b) {
    // An explicit true or false wins. null defaults to true only for leaves with flag bit 61445.
    return b != null ? b.booleanValue() : (getType().isLeaf() && hasFlagBit(61445));
  }

  public static final boolean isLocalRoot(final String path) {
    return path != null && (path.isEmpty() || path.startsWith("\ufdd0"));
  }

  public static final String stripMarker(final String path) {
    // Drops the final character whatever it is. Callers check endsWithMarker first when that
    // matters.
    return path == null || path.isEmpty() ? path : path.substring(0, path.length()-1);
  }

  public static final boolean endsWithMarker(final String path) {
    return path != null && path.endsWith("\ufdd0");
  }

  public static final String replaceHashSuffix(final String key, final String newName) {
    if (key == null)
      return null;

    final int s = key.lastIndexOf("~");

    if (s == -1)
      return null;

    final int p = s+1;
    final String suffix = sha256Hex(newName);
    final int l = key.length()-suffix.length();

    // The text after the last '~' must have exactly the length of a sha256Hex result. Only then is
    // it replaced by the hash of newName, otherwise the result is null.
    return p != l ? null : key.substring(0, p)+suffix;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
    throw (T)t;
  }
}

/*
 * Presents one bookmark entry held by a BookCache as a FileItem, identified by its key, its parent
 * path and whether it is virtual. A virtual entry acts as a folder of bookmarks: its children come
 * from the cache's entry listings, and new links are exported into it. A non-virtual entry points
 * at a target item: most queries fetch the live item through getLatest, compare its answer with
 * the snapshot decoded from the cache's extra text, ask the cache to rebuild its record through
 * buildItem on a mismatch, and fall back to the snapshot when no live item is available. Streams
 * and child operations on non-virtual entries are delegated to items obtained from getParent or
 * getFirstChild.
 */
package it.medieval.castle.cache2;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.CodedException;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUri;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.category.store.TreePath;

import java.io.File;
import java.io.InputStream;

public final class BookmarkFile extends FileItem {
	/**
	 * Fixed at construction; true for bookmark folders, whose listings and counts come from the
	 * cache rather than from a target item.
	 */
	private final boolean isVirtual;
	/**
	 * key names this entry in the cache and may be null, which getType treats as the file-system
	 * root and isRootLevel as root level; parentPath is the folder path that getRealName joins in
	 * front of the key.
	 */
	private final String key, parentPath;
	/**
	 * Every lookup, refresh and listing goes through this cache, which getAccess also returns.
	 */
	private final BookCache manager;

	public BookmarkFile(BookCache entries, boolean flag, String parent, String name) {
		key = name;
		isVirtual = flag;
		parentPath = parent;
		manager = entries;
	}

	/**
	 * Decodes the cached snapshot for this entry from the cache's extra text; null when key is
	 * null, otherwise whatever CacheItem.fromString yields for that text.
	 */
	private final CacheItem buildCacheKey() {
		return (key == null) ? null : CacheItem.fromString(manager.getExtra(key));
	}

	@Override
	public final boolean hasArchive() {
		// With the prefix removed from the primary text (empty when there is none), a "//" found
		// after the first character counts as an archive; a virtual entry never has one.
		return !isVirtual && (ItemType.stripPrefixOr(manager.getPrimary(key), "").indexOf("//") > 0);
	}

	@Override
	public final boolean isVirtual() {
		// A non-virtual entry whose primary text ends in "//" reports itself virtual to callers,
		// while a bookmark folder reports false here.
		if (!isVirtual) {
			final String primary = manager.getPrimary(key);
			return ((primary != null) && primary.endsWith("//"));
		}
		return false;
	}

	@Override
	public final FileProperties getArchive() {
		if (isVirtual) return null;
		// The live item's archive is used when the target can be reached, otherwise the inherited
		// default.
		FileItem item = manager.getLatest(key);
		if (item != null) return item.getArchive();
		return super.getArchive();
	}

	@Override
	public final boolean isLinked() {
		return false;
	}

	@Override
	public final boolean isRootLevel() {
		// True for a null key or for any key the cache reports as existing.
		return (key == null) || (manager.exists(key));
	}

	@Override
	public final synchronized long getContentLength() {
		if (!isVirtual) {
			FileItem item = manager.getLatest(key);
			CacheItem cacheKey = buildCacheKey();
			// Example: a live length of 2048 with a cached size of 1024, or with no snapshot,
			// triggers buildItem and returns 2048; with no live item the cached 1024 is returned;
			// a virtual entry or no data at all gives -1.
			if (item != null) {
				long result = item.getContentLength();
				if ((cacheKey == null) || !MediaUtils.safeEquals(Long.valueOf(result), Long.valueOf(cacheKey.size)))
					manager.buildItem(key, item);
				return result;
			} else if (cacheKey != null) return cacheKey.size;
		}
		return -1;
	}

	@Override
	public final synchronized long getContentDate() {
		// For virtual folders the extra text holds a number that is parsed as the date, not an
		// encoded snapshot.
		if (isVirtual) return BookCache.safeParseLong(manager.getExtra(key));
		FileItem item = manager.getLatest(key);
		CacheItem cacheKey = buildCacheKey();
		if (item != null) {
			long result = item.getContentDate();
			if ((cacheKey == null) || !MediaUtils.safeEquals(Long.valueOf(result), Long.valueOf(cacheKey.date)))
				manager.buildItem(key, item);
			return result;
		} else if (cacheKey != null) return cacheKey.date;
		return -1;
	}

	@Override
	protected final String getRawKey() {
		// The cache uid and this entry's path key joined by '/'; String.valueOf turns a null uid
		// into the text "null".
		return String.valueOf(manager.getUidText()) + '/' + getPathKey();
	}

	@Override
	public final synchronized FileAttributes getInfo() {
		// Virtual folders get a fresh ReadOnlyPolicy on each call; targets follow the
		// live-then-snapshot pattern, giving null when neither exists.
		if (isVirtual) return new ReadOnlyPolicy();
		FileItem item = manager.getLatest(key);
		CacheItem cacheKey = buildCacheKey();
		if (item != null) {
			FileAttributes result = item.getInfo();
			if ((cacheKey == null) || !MediaUtils.safeEquals(result, cacheKey.policy))
				manager.buildItem(key, item);
			return result;
		}
		return (cacheKey != null) ? cacheKey.policy : null;
	}

	@Override
	public final InputStream openStream() {
		try {
			// Only leaf types can be streamed; anything else raises an exception that rethrow
			// passes on unchecked, as it does every failure from the delegate.
			if (!getType().isLeaf())
				throw new java.lang.Exception("BookmarkFileItem::openFileStream> This FileItem can't be opened as stream (not a file).");
			// The stream comes from the item getParent returns, and is null when that item is
			// null.
			final FileItem item = getParent((CancelToken)null);
			return (item != null) ? item.openStream() : null;
		} catch (Throwable e) { throw rethrow(e); }
	}

	@Override
	public final SeekableInputStream openSeekableStream() {
		try {
			if (!getType().isLeaf())
				throw new java.lang.Exception("BookmarkFileItem::openFileSeekable> This FileItem can't be opened as seekable (not a file).");
			// Same leaf check and delegation as openStream, returning a seekable stream instead.
			final FileItem item = getParent((CancelToken)null);
			return (item != null) ? item.openSeekableStream() : null;
		} catch (Throwable e) { throw rethrow(e); }
	}

	@Override
	public final FileItem getChild(String name, Boolean exportMode, CancelToken cancel) {
		// Resolves name against this entry's path and asks the cache first; only when that finds
		// nothing is the last segment treated as a bookmark key.
		final VfsPath pathObj = VfsPath.resolve(new VfsPath(getPathKey()), name);
		FileItem item = manager.findItem(pathObj, exportMode);
		if (item == null) {
			final String[] segments = pathObj.getSegments();
			final String key = segments[segments.length - 1];
			// Example: for a resolved path a/b/c the key is c, both a and b must be blocked in the
			// cache (the same test that marks an entry virtual) or null is returned, and c's
			// recorded parent must equal a/b.
			if (manager.exists(key)) {
				for (int i = 0; i < segments.length - 1; i++)
					if (!manager.isBlocked(segments[i]))
						return null;
				final String parent = manager.getKey(key);
				// The home key skips the parent comparison, though the blocked check on earlier
				// segments still applies to it.
				if (!"\ufdd0abs-book_home".equals(key)) {
					pathObj.removeLastSegment();
					if (!pathObj.getPath().equals(parent))
						return null;
				}
				final boolean virtual = manager.isBlocked(key);
				// With exportMode YES only non-virtual, non-container entries pass; with NO only
				// virtual or container ones pass; null accepts all.
				if (exportMode != null) {
					final ItemType type = ItemType.typeOf(manager.getPrimary(key));
					if ((exportMode == YES) && (virtual || type.isContainer()))
						return null;
					else if ((exportMode == NO) && !virtual && !type.isContainer())
						return null;
				}
				return new BookmarkFile(manager, virtual, parent, key);
			}
		}
		return item;
	}

	@Override
	public final ItemList listChildren(boolean stable, boolean parallel, CancelToken cancel) {
		// Non-virtual entries list the children of the item getFirstChild yields, or null when it
		// yields none; folders list the cache entries under their own path and shape them with
		// prepareList.
		if (!isVirtual) {
			final FileItem item = getFirstChild((Boolean)null, cancel);
			return (item != null) ? item.listChildren(stable, parallel, cancel) : null;
		}
		final ItemList kids = manager.listEntries(getPathKey(), cancel);
		return prepareList(kids, stable, cancel);
	}

	@Override
	public final BaseItemAccess getAccess() { return manager; }

	@Override
	public final synchronized boolean hasFlagBit(int mask) {
		switch (mask) {
			case 61445:
			case 61447: return false;
			case 61446: return true;
			case 61448: return true;
			case 61449: return true;
			case 61450: return ((key == null) || "\ufdd0abs-book_home".equals(key));
			case 61451: return true;
			case 61452: return true;
			case 61453: return true;
			case 61454: return true;
			default:
				// Other masks on a virtual folder are true only for 61441; targets use the live
				// item and refresh the cache when the snapshot disagrees, falling back to the
				// snapshot and then to the inherited answer.
				if (isVirtual) return (mask == 61441);
				FileItem item = manager.getLatest(key);
				CacheItem cacheKey = buildCacheKey();
				if (item != null) {
					boolean result = item.hasFlagBit(mask);
					if ((cacheKey == null) || !MediaUtils.safeEquals(Boolean.valueOf(result), Boolean.valueOf(cacheKey.hasFeature(mask))))
						manager.buildItem(key, item);
					return result;
				} else if (cacheKey != null)
					return cacheKey.hasFeature(mask);
				return super.hasFlagBit(mask);
		}
	}

	public final boolean addChild(String name, FileItem item, boolean symlink) {
		// Only a virtual folder accepts children, and only items whose tag 57349 is not FALSE;
		// since getExtra gives FALSE for virtual entries, virtual BookmarkFile instances are
		// refused. Success means exportEntry returned a key.
		return isVirtual && (item != null) && (item.getExtra(57349) != Boolean.FALSE) && (manager.exportEntry(getPathKey(), name, item, symlink) != null);
	}

	@Override
	public final boolean delete(boolean createMode, CancelToken cancel) {
		if (key != null) {
			// Targets can always be removed, folders only when the cache reports them empty; true
			// is returned after the calls without checking any of their results.
			if (!isVirtual || manager.isEmptyEntry(getPathKey())) {
				getAccess().getContext().layout.isSame(key, null);
				manager.promoteFallback(key);
				return true;
			}
		}
		return false;
	}

	@Override
	public final FileItem createChild(String name, Boolean exportMode, CancelToken cancel) {
		try {
			if (isVirtual)
				throw new java.lang.Exception("BookmarkFileItem::createFile> Feature not supported.");
			// A null exportMode is passed on as TRUE when choosing the first child and any other
			// value as null; the child is then created inside that item.
			final FileItem item = getFirstChild((exportMode == null) ? Boolean.TRUE : null, cancel);
			return (item != null) ? item.createChild(name, exportMode, cancel) : null;
		} catch (Throwable e) { throw rethrow(e); }
	}

	@Override
	public final ItemList getCachedChildren(boolean stable, boolean parallel, CancelToken cancel) {
		if (!isVirtual) {
			final FileItem item = getFirstChild((Boolean)null, cancel);
			return (item != null) ? item.getCachedChildren(stable, parallel, cancel) : null;
		}
		final ItemList kids = manager.listEntries(getPathKey(), cancel);
		return prepareList(kids, stable, cancel);
	}

	@Override
	public final synchronized Object getExtra(int tag) {
		switch (tag) {
			// For folders tag 57345 gives the cache's count under their path; tag 57349 marks
			// folders FALSE and targets TRUE, which addChild, setAsHome and createLink test.
			case 57345: return (isVirtual ? manager.getCount(getPathKey()) : null);
			case 57349: return (isVirtual ? Boolean.FALSE : Boolean.TRUE);
			case 57350: return (!isVirtual && FileUri.hasFragment(manager.getPrimary(key))) ? Boolean.TRUE : null;
			case 57356: return manager.getLatest(key);
			default:
				if (!isVirtual) {
					FileItem item = manager.getLatest(key);
					CacheItem cacheKey = buildCacheKey();
					if (item != null) {
						Object result = item.getExtra(tag);
						// The live value is returned without a rebuild when a snapshot exists and
						// the tag is either not a snapshot field or matches it; a missing snapshot
						// or a differing field triggers buildItem first. Virtual folders leave the
						// switch and get null for these tags.
						if ((cacheKey != null) && (!CacheItem.isExtraKey(tag) || MediaUtils.safeEquals(result, cacheKey.getExtra(tag))))
							return result;
						manager.buildItem(key, item);
						return result;
					} else if (cacheKey != null)
						return cacheKey.getExtra(tag);
					return super.getExtra(tag);
				}
		}
		return null;
	}

	@Override
	public final FileItem openChild(String name, Boolean exportMode, CancelToken cancel) throws CodedException {
		if (!isVirtual) {
			// Targets open the child inside their first child item; folders create a cache entry
			// under their path only when exportMode is non-null, with the name passed through
			// encodeSlashes.
			final FileItem item = getFirstChild((exportMode == null) ? Boolean.TRUE : null, cancel);
			if (item != null) return item.openChild(name, exportMode, cancel);
		} else if (exportMode != null)
			return manager.createEntry(getPathKey(), encodeSlashes(name));
		return null;
	}

	@Override
	public final String getLocation(Boolean withPtr) {
		if (isVirtual) return super.getLocation(withPtr);
		final FileItem item = manager.getLatest(key);
		// The cache's secondary text is the stored location; a live location that differs is saved
		// back through saveRecord. withPtr FALSE strips the prefix from the live or stored value,
		// and with neither a live item nor a stored value the inherited location is used.
		final String cached = manager.getSecondary(key);
		String result;
		if (item != null) {
			result = item.getLocation((Boolean)null);
			if (!MediaUtils.safeEquals(result, cached))
				manager.saveRecord(key, item);
			if (withPtr == Boolean.FALSE) result = ItemType.stripPrefix(result);
		} else if (cached == null) result = super.getLocation(withPtr);
		else if (withPtr != Boolean.FALSE) result = cached;
		else result = ItemType.stripPrefix(cached);
		return result;
	}

	public final boolean setAsHome(FileItem item) {
		// Accepts null, where a successful saveHomeEntry is followed by forgetting the home entry,
		// or a non-leaf item whose tag 57349 is not FALSE; any other item, or a failed
		// saveHomeEntry, gives false.
		if ((item == null) || (!item.getType().isLeaf() && (item.getExtra(57349) != Boolean.FALSE))) {
			if (manager.saveHomeEntry(item)) {
				if (item == null)
					manager.forgetEntry("\ufdd0abs-book_home");
				return true;
			}
		}
		return false;
	}

	public final FileItem createLink(FileItem item) {
		if (isVirtual && (item != null) && (item.getExtra(57349) != Boolean.FALSE)) {
			// Exports the item into this folder with no name and as a link; the returned key
			// becomes a new non-virtual entry under this folder's path, and a null key means the
			// export failed.
			String parent = getPathKey(), key = manager.exportEntry(parent, null, item, true);
			if (key != null) return new BookmarkFile(manager, false, parent, key);
		}
		return null;
	}

	@Override
	protected final String getRealName() {
		// Example: parent a/b with key c gives a/b/c; a null or empty parent gives c alone.
		return ((parentPath == null) || parentPath.isEmpty()) ? key : (parentPath + '/' + key);
	}

	@Override
	public final String getKey(Boolean withPtr) {
		// Targets return the cache's primary text for the key, with the prefix stripped when
		// withPtr is FALSE.
		if (isVirtual) return super.getKey(withPtr);
		String result = manager.getPrimary(key);
		if (withPtr == Boolean.FALSE) result = ItemType.stripPrefix(result);
		return result;
	}

	@Override
	protected final VfsPath getRootPaths() {
		// Holds only the parent folder's path, without this entry's own key.
		return new VfsPath(parentPath);
	}

	@Override
	protected final String getRawName() {
		return key;
	}

	@Override
	public final synchronized String getExtension() {
		// Folders have no extension; targets follow the live-then-snapshot pattern with the
		// inherited extension last.
		if (isVirtual) return "";
		FileItem item = manager.getLatest(key);
		CacheItem cacheKey = buildCacheKey();
		if (item != null) {
			String result = item.getExtension();
			if ((cacheKey == null) || !MediaUtils.safeEquals(result, cacheKey.extension))
				manager.buildItem(key, item);
			return result;
		}
		return (cacheKey != null) ? cacheKey.extension : super.getExtension();
	}

	@Override
	public final ItemType getType() {
		// A null key is the file-system root; a key without primary text, or whose primary text
		// names a container type, is reported as IT_PATH.
		ItemType result;
		if (key == null) result = ItemType.IT_FSYS;
		else {
			final String primary = manager.getPrimary(key);
			if (primary == null) result = ItemType.IT_PATH;
			else {
				result = ItemType.typeOf(primary);
				if (result.isContainer()) result = ItemType.IT_PATH;
			}
		}
		return result;
	}

	@Override
	public final synchronized File getLocalFile() {
		// Folders have no local file; a live file that differs from the snapshot's triggers
		// buildItem.
		if (isVirtual) return null;
		FileItem item = manager.getLatest(key);
		CacheItem cacheKey = buildCacheKey();
		if (item != null) {
			File result = item.getLocalFile();
			if ((cacheKey == null) || !MediaUtils.safeEquals(result, cacheKey.file))
				manager.buildItem(key, item);
			return result;
		}
		return (cacheKey != null) ? cacheKey.file : super.getLocalFile();
	}

	@Override
	public final synchronized TreePath getSourceType() {
		// Unlike the other getters this never rebuilds the cache; without a live item the type is
		// derived from the snapshot's extension, or is null.
		if (isVirtual) return null;
		FileItem item = manager.getLatest(key);
		CacheItem cacheKey = buildCacheKey();
		if (item != null) return item.getSourceType();
		return ((cacheKey != null) && (cacheKey.extension != null)) ? typeOf(cacheKey.extension) : null;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
		// the RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}

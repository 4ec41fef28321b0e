/*
 * Stores one book's bookmark tree in BookmarkDatabase, with every row tagged by the book id from
 * getUidText, and exposes the rows as BookmarkFile items. createEntry makes folder rows and
 * exportEntry makes file rows. Both mint a random key with newKey and register a display name on
 * the context's layout, while listEntries, getEntry and the field getters read rows back. When
 * promoteFallback deletes a row, its primary and secondary values stay in two in-memory tables, so
 * lookups keep answering until forgetEntry drops them. The constructor opens BookmarkDatabase
 * before any getInstance call.
 */
package it.medieval.castle.cache2;

import android.content.Context;
import android.database.Cursor;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileSystemOps;
import it.medieval.castle.cache.FileUri;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BookCache extends
	BaseItemAccess {
	
	/**
	 * Scopes every database call in this class to this book.
	 */
	private final String bookId;
	/**
	 * Primary values kept after promoteFallback deletes their row; getPrimary reads them only when
	 * the database returns null.
	 */
	private final Hashtable fallbackValues;
	/**
	 * Same as fallbackValues, for the field getSecondary reads.
	 */
	private final Hashtable fallbackExtras;
	
	public BookCache (AggregatorFileSystem context, Context androidContext) {
		super (context);
		this.bookId = getUidText ();
		// Must run before the maps and before any method here calls BookmarkDatabase.getInstance.
		BookmarkDatabase.open (androidContext);
		this.fallbackValues = new Hashtable ();
		this.fallbackExtras = new Hashtable ();
	}
	
	/**
	 * True only when the database returns Boolean.TRUE; null or any other result counts as no
	 * link.
	 */
	private final boolean hasLink (String key, String link) {
		return BookmarkDatabase.getInstance ().hasPathUri (this.bookId, key, link) == Boolean.TRUE;
	}

	/**
	 * Updates the row when target already exists, otherwise inserts it as a non-folder row, with
	 * the reference's location and its CacheItem JSON as meta. Synchronized so the existence check
	 * and the write do not interleave with other synchronized methods of this instance.
	 */
	private final synchronized boolean saveEntry (String key, String target, String link, FileItem reference) {
		final String location = reference.getLocationString ();
		final String meta = CacheItem.toText (reference);
		return (exists (target) ? 
			BookmarkDatabase.getInstance ().updateEntry (this.bookId, target, key, link, location, meta) :
			BookmarkDatabase.getInstance ().insertEntry (this.bookId, target, false, key, link, location, meta)
		) == Boolean.TRUE;
	}	
	
	@Override
	protected final FileItem getRoot () {
		// The root is a folder with an empty key and no link.
		return new BookmarkFile (this, true, "", null);
	}

	@Override
	public final String getLabel () {
		return "\ufdd0abs-book";
	}
	
	public final boolean isAvailable () {
		return BookmarkDatabase.getInstance ().hasBook (this.bookId) == Boolean.TRUE;
	}
	
	/**
	 * Column 1 holds the link that saveEntry stores and renameEntry replaces.
	 */
	protected final String getPrimary (String link) {
		final String value = BookmarkDatabase.getInstance ().queryField (this.bookId, link, 1);
		return value == null ? (String) this.fallbackValues.get (link) : value;
	}
	
	/**
	 * Column 2 holds the location string that saveEntry writes and renameEntry treats as a hash;
	 * it falls back like getPrimary.
	 */
	protected final String getSecondary (String link) {
		final String value = BookmarkDatabase.getInstance ().queryField (this.bookId, link, 2);
		return value == null ? (String) this.fallbackExtras.get (link) : value;
	}	
		
	protected final String getExtra (String link) {
		return BookmarkDatabase.getInstance ().queryField (this.bookId, link, 3);
	}
	
	protected final String getKey (String link) {
		return BookmarkDatabase.getInstance ().queryField (this.bookId, link, 0);
	}	
	
	/**
	 * A null link counts as blocked, and so does a folder row; getEntry uses this to refuse
	 * folders, and areSegmentsValid uses it to require folder segments.
	 */
	protected final boolean isBlocked (String link) {
		return link == null || BookmarkDatabase.getInstance ().isDirectory (this.bookId, link) == Boolean.TRUE;
	}

	/**
	 * Returns the new row's key, or null when the reference has no key string, the folder path
	 * fails areSegmentsValid, checkDuplicates finds the link already in that folder, or the save
	 * fails.
	 */
	protected final String exportEntry (String key, String handle, FileItem reference, boolean checkDuplicates) {
		String link = reference.getKeyString ();
		String target;
		if (link != null && areSegmentsValid (key) && (!checkDuplicates || !hasLink (key, link))) {
			target = newKey (false);
			if (saveEntry (key, target, link, reference)) {
				// Register link on layout manager
				getContext ().layout.isSame (target, handle == null ? reference.getDisplayName (Boolean.FALSE) : handle);
			} else {
				target = null;
			}
		} else {
			target = null;
		}
		return target;
	}
	
	/**
	 * Builds the getLabel prefix, a dash, 'a' for folders or 'b' for files, then a random UUID, so
	 * uniqueness rests on the UUID.
	 */
	private static String newKey (boolean newFolder) {
		return "\ufdd0abs-book" + "-" + (newFolder ? "a" : "b") + UUID.randomUUID ().toString ();
	}
	
	/**
	 * Folder rows store no link or location; their meta holds the creation time in milliseconds as
	 * text. Returns null when handle is null, the path fails validation or the insert fails.
	 */
	protected final synchronized FileItem createEntry (String key, String handle) {
		if (handle != null && areSegmentsValid (key)) {
			final String target = newKey (true);
			if (BookmarkDatabase.getInstance ().insertEntry (this.bookId, target, true, key, null, null, Long.toString (System.currentTimeMillis ())) == Boolean.TRUE) {
				getContext ().layout.isSame (target, handle);
				return new BookmarkFile (this, true, key, target);
			}
			return null;
		}
		return null;
	}	
	
	/**
	 * Maps each file row's key to the last item LinkResolver opens for its link. A row whose link
	 * throws is skipped so the others still load, and on cancellation the map built so far is
	 * returned.
	 */
	public final synchronized HashMap loadLatestEntries (CancelToken token) {
		final HashMap items = new HashMap ();
		final Cursor c = BookmarkDatabase.getInstance ().queryFilesByUuid (this.bookId);
		try { 
			String link;
			String target;
			if (!CancelToken.isCancelledSafely (token) && c != null && c.moveToFirst ()) {
				do {
					target = c.getString (0);
					link = c.getString (1);
					try {
						final ItemList targetItems = LinkResolver.openUri (link, getContext (), token);
						if (!CancelToken.isCancelledSafely (token) && targetItems != null && !targetItems.isEmpty ()) {
							items.put (target, targetItems.lastElement ());
						}
					} catch (Throwable ex) {
					}
				} while (!CancelToken.isCancelledSafely (token) && c.moveToNext ());
			}
		} finally {
			// Runs on every exit, including cancellation and exceptions, so the cursor is
			// released.
			MediaUtils.closeCursor (c);
		}
		return items;
	}

	/**
	 * Afterwards getPrimary and getSecondary return only what the database holds.
	 */
	protected final void forgetEntry (String link) {
		if (link != null) {
			this.fallbackValues.remove (link);
			this.fallbackExtras.remove (link);
		}
	}
	
	/**
	 * A null entry deletes the home row through promoteFallback. Otherwise the entry is saved
	 * under a null folder key, unless its link is null or equals the current home link, which
	 * returns false without writing.
	 */
	protected final boolean saveHomeEntry (FileItem entry) {
		if (entry != null) {
			final String link = entry.getKeyString ();
			final String key = "\ufdd0abs-book_home";
			final String home = exists (key) ? getPrimary (key) : null;
			return link != null && !link.equals (home) && saveEntry (null, key, link, entry);
		} else {
			return promoteFallback ("\ufdd0abs-book_home");
		}
	}
	
	/**
	 * Returns true only when the delete succeeds; only non-null values read beforehand are kept,
	 * and nothing is kept on failure.
	 */
	protected final synchronized boolean promoteFallback (String link) {
		// Remember the current values so later lookups still find them
		final String primary = getPrimary (link);
		final String secondary = getSecondary (link);
		if (BookmarkDatabase.getInstance ().deleteEntry (this.bookId, link) == Boolean.TRUE) {
			if (primary != null) {
				this.fallbackValues.put (link, primary);
			}
			if (secondary != null) {
				this.fallbackExtras.put (link, secondary);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Column 1 equal to 1 marks a folder; listing stops early on cancellation.
	 */
	protected final ItemList listEntries (String link, CancelToken token) {
		final Cursor c = BookmarkDatabase.getInstance ().queryEntry (this.bookId, link);
		try {
			final ItemList ret = new ItemList ();
			if (!CancelToken.isCancelledSafely (token) && c != null && c.moveToFirst ()) {
				int folderFlag;
				String handle;
				String target;
				do {
					handle = c.getString (0);
					folderFlag = c.getInt (1);
					target = c.getString (2);
					// Columns 2 and 0 go where getEntry passes an entry's folder key and its link.
					ret.add (new BookmarkFile (this, folderFlag == 1, target, handle));
				} while (!CancelToken.isCancelledSafely (token) && c.moveToNext ());
			}
			return ret;
		} finally {
			MediaUtils.closeCursor (c);
		}
	}	
	
	/**
	 * For each link present in both maps whose two items differ, rewrites the row from the target
	 * item and adds a BookmarkFile to the result. Links missing from targetTags, or whose save
	 * fails, are left out, and null maps give an empty list.
	 */
	public final synchronized ItemList migrateEntries (HashMap sourceItems, HashMap targetTags) {
		final ItemList fileItems = new ItemList ();
		String linkTmp;
		if (sourceItems != null && targetTags != null) {
			FileItem sourceItem;
			FileItem targetTag;
			for (Map.Entry<String, FileItem> entry : (Set<Map.Entry<String, FileItem>>) sourceItems.entrySet ()) {
				linkTmp = entry.getKey ();
				sourceItem = entry.getValue ();
				targetTag = (FileItem) targetTags.get (linkTmp);
				if (targetTag != null && sourceItem != targetTag && (linkTmp != null && targetTag != null ? saveEntry (null, linkTmp, targetTag.getKeyString (), targetTag) : false)) {
					fileItems.add (new BookmarkFile (this, false, getKey (linkTmp), linkTmp));
					final String oldUri = sourceItem.getKeyString ();
					final String newUri = targetTag.getKeyString ();
					// Storage is touched only when both URIs carry a fragment, and its calls take
					// the SHA-256 hex of each URI.
					if (FileUri.hasFragment (oldUri) && FileUri.hasFragment (newUri)) {
						final FileSystemOps storage = getContext ().storage;
						final String oldHash = FileItem.sha256Hex (oldUri);
						final String newHash = FileItem.sha256Hex (newUri);
						final long size = storage.sizeOf (oldHash);
						storage.setTime (newHash, size);
						storage.exists (oldHash);
					}
				}
			}
		}
		return fileItems;
	}
	
	protected final boolean saveRecord (String linkTmp, FileItem tag) {
		return BookmarkDatabase.getInstance ().updateEntry (this.bookId, linkTmp, null, null, tag.getLocationString (), null) == Boolean.TRUE;
	}
	
	/**
	 * Replaces the fragment of the stored link, derives the new hash from the old one and returns
	 * both. Returns null when there is no fragment, the URI is unchanged, the new URI is already
	 * bookmarked in the same folder, no hash can be derived, or the update fails.
	 */
	public final String[] renameEntry (String link, String fragment) {
		final String oldUri = getPrimary (link);
		if (FileUri.hasFragment (oldUri)) {
			String newUri = FileUri.replaceFragment (oldUri, fragment);
			if (!oldUri.equals (newUri) && !hasLink (getKey (link), newUri)) {
				final String oldHash = getSecondary (link);
				final String newHash = FileItem.replaceHashSuffix (oldHash, fragment);
				if (newHash != null && BookmarkDatabase.getInstance ().updateEntry (this.bookId, link, null, newUri, newHash, null) == Boolean.TRUE) {
					// Perform additional cleanup and return
					getContext ().sessions.remove (oldUri);
					return new String[] { oldHash, newHash };
				}
			}
		}
		return null;
	}	
	
	/**
	 * The record is returned even when the update does not succeed.
	 */
	protected final CacheItem buildItem (String linkTmp, FileItem item) {
		final CacheItem ret = CacheItem.fromEntry (item);
		BookmarkDatabase.getInstance ().updateEntry (this.bookId, linkTmp, null, null, null, ret.toString ());
		return ret;
	}

	/**
	 * An unknown (null) count gives false, so only a confirmed zero or less counts as empty.
	 */
	protected final boolean isEmptyEntry (String link) {
		final Long ret = BookmarkDatabase.getInstance ().countBookmarks (this.bookId, link);
		return ret != null && ret.intValue () <= 0;
	}
		
	protected final int getCount (String key) {
		final Long ret = BookmarkDatabase.getInstance ().countBookmarks (this.bookId, key);
		// -1 marks an unknown count, unlike a real zero.
		return ret == null ? -1 : ret.intValue ();
	}
	
	/**
	 * Returns the last item of the session list stored under the entry's primary link; null if any
	 * step finds nothing.
	 */
	protected final FileItem getLatest (String link) {
		String key;
		if (link != null && (key = getPrimary (link)) != null) {
			final ItemList entries = (ItemList) getContext ().sessions.get (key);
			if (entries != null && !entries.isEmpty ()) {
				return (FileItem) entries.lastElement ();
			}
		}
		return null;
	}	
	
	protected static final long safeParseLong (String txt) {
		try {
			return Long.parseLong (txt);
		} catch (Throwable ex) {
		}
		// Null or malformed text gives -1.
		return -1;
	}
	
	/**
	 * An empty normalized key (the root) passes; otherwise every '/'-separated segment must be
	 * blocked, so 'x/y' passes only when x and y are both folder keys.
	 */
	private final boolean areSegmentsValid (String key) {
		key = VfsPath.normalize (key);
		if (!key.isEmpty ()) {
			final String[] keys = key.split ("/");
			for (String segment : keys) {
				if (!isBlocked (segment)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Null for rows that don't exist and for folders.
	 */
	public final BookmarkFile getEntry (String link) {
		return exists (link) && !isBlocked (link) ? new BookmarkFile (this, false, getKey (link), link) : null;
	}
	
	protected final boolean exists (String link) {
		return BookmarkDatabase.getInstance ().hasEntry (this.bookId, link) == Boolean.TRUE;
	}
}

/*
 * Presents installed Android packages as a read-only virtual folder tree with three levels. The
 * root has no path and no label. Category folders use a category key as their label. Package files
 * are backed by the package's source file. ApplicationFileSystem listings build these items, and
 * getChild also builds them on demand: it asks the package manager for the package and checks it
 * against the category's user/system filter. Folder items recount their children through the
 * shared file system when constructed, and getExtra later reads that count back. Creating and
 * opening children throws, and deleting always fails.
 */
package it.medieval.castle.filesystem.apk;

import android.content.pm.ApplicationInfo;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.file.CachedFileItem;
import it.medieval.castle.util.CancelToken;

import java.io.File;
import java.util.AbstractMap;

final class ApplicationFileItem extends CachedFileItem {
	/**
	 * Parent folder of a package item, which is its category path. It is empty for category items
	 * and null for the root, and getRealName and getRootPaths build on it.
	 */
	private final VfsPath path;
	/**
	 * Display name. For package items it is the application label with slashes encoded, for
	 * category folders it is the category key, and for the root it is null.
	 */
	private final String label;
	/**
	 * Non-null only for package items. getRawName prefers it over the label, so keys and real
	 * names use the package name.
	 */
	private final String packageName;
	private final ApplicationFileSystem fileSystem;
	
	/**
	 * Used by remap to keep every identity field of an item while pointing it at a renamed backing
	 * file.
	 */
	private ApplicationFileItem(final ApplicationFileItem source, final File file) {
		super(file);
		this.fileSystem = source.fileSystem;
		this.path = source.path;
		this.label = source.label;
		this.packageName = source.packageName;
	}
	
    /**
     * Package item backed by the installed APK at cachePath. The label is stored in its
     * slash-encoded form, which getNameOf then returns.
     */
    ApplicationFileItem(final ApplicationFileSystem fileSystem, final VfsPath path, final String label, final String packageName, final String cachePath) {
    	super(new File(new String(cachePath)));
    	this.fileSystem = fileSystem;
    	this.path = path;
    	this.label = encodeSlashes(label);
		this.packageName = new String(packageName);
    }

	/**
	 * Category folder with no backing file and an empty path. Building one refreshes that
	 * category's counter, so it queries the package manager every time.
	 */
	ApplicationFileItem(final ApplicationFileSystem fileSystem, final String category) {
		super(null, (byte) 0);
		this.fileSystem = fileSystem;
		this.path = new VfsPath();
		this.label = category;
		this.packageName = null;

		// Recount the items of this folder
		fileSystem.countItems(category);
	}
	
	/**
	 * Root item. Having both path and label null is what makes getType report IT_FSYS.
	 */
	ApplicationFileItem(final ApplicationFileSystem fileSystem) {
		super(null, (byte) 0);
		this.fileSystem = fileSystem;
		this.path = null;
		this.label = null;
		this.packageName = null;
		
		// Recount the items of the root folder
		fileSystem.countItems("");
	}

	@Override
	public final boolean isRootLevel() {
		// A root-level item with a backing file counts as root only while that file exists.
		// File-less items qualify whenever the superclass says they are root-level.
		return super.isRootLevel() ? (file != null ? file.exists() : true) : false;
	}

	@Override
	protected final String getRawKey() {
		// Non-root items append their raw name to the root URI. Because the category is not part
		// of it, the same package listed under two categories yields the same key.
		return isFileSystem() ? getUri(false) : new StringBuilder(String.valueOf(fileSystem.getRoot().getUri(false))).append(getRawName()).toString();
	}

	@Override
	public final FileItem remap(final FileItem itemX, final FileItem itemY, final AbstractMap mergeMap) {
		FileItem item;
		
		// Look for supplied merging map, and eventually retrieve a previous merged item with the same hash
		if ((mergeMap != null) && mergeMap.containsKey(this)) {
			item = (FileItem) mergeMap.get(this);
		}
		else {
			// Setup target FileItem, and eventually rename its name accordingly to resolved name
			item = super.remap(itemX, itemY, mergeMap);
			// When the superclass result is not one of these items, the rename is resolved against
			// this item instead.
			final ApplicationFileItem target = (item instanceof ApplicationFileItem) ? (ApplicationFileItem) item : this;
			final File renamed = target.resolveRenamed(itemX, itemY);

			// A non-null rename produces a copy with the same path, label and package but the
			// renamed file.
			if (renamed != null) {
				item = new ApplicationFileItem(target, renamed);
			}
			if (mergeMap != null) {
				mergeMap.put(this, item);
			}
		}
		return item;
	}

	@Override
	public final FileItem getChild(final String itemName, final Boolean exists, final CancelToken cancelToken) {
		// The child path is this item's path key plus the name; for example, a category key plus a
		// package name gives two segments.
		final VfsPath itemPath = VfsPath.resolve(new VfsPath(getPathKey()), itemName);
		// The file system lookup is tried first. Deduction from the path segments below runs only
		// when that lookup finds nothing.
		FileItem item = fileSystem.findItem(itemPath, exists);
		
		// Deduce item type from path
		if (item == null) {
			final String[] segments = itemPath.getSegments();
			
			// 1) "Category"
			if ((segments.length == 1) && (!CancelToken.isCancelledSafely(cancelToken))) {
				final String category = segments[0];
				
				if ("\ufdd0os-apk_all".equals(category)) {
					item = new ApplicationFileItem(fileSystem, category);
				}
				else if ("\ufdd0os-apk_user".equals(category)) {
					item = new ApplicationFileItem(fileSystem, category);
				}
				else if ("\ufdd0os-apk_system".equals(category)) {
					item = new ApplicationFileItem(fileSystem, category);
				}
			}
			// 2) "Package name"
			if ((segments.length == 2) && (!CancelToken.isCancelledSafely(cancelToken))) {
				final String category = segments[0];
				final String key = segments[1];
				ApplicationInfo info = null;
				
				// Retrieve the package itself
				try {
					// Throws for a package that is not installed; any failure leaves info null, so
					// the result stays null.
					info = fileSystem.packageManager.getApplicationInfo(key, 0);
				}
				catch (Throwable e) {
					// Package not installed
				}

				// Accept found item, if still not cancelled
				if ((info != null) && (!CancelToken.isCancelledSafely(cancelToken))) {
					final boolean isAll = "\ufdd0os-apk_all".equals(category);
					final boolean isUser = "\ufdd0os-apk_user".equals(category);
					final boolean isSystem = "\ufdd0os-apk_system".equals(category);
					final boolean apkIsSystem = ApplicationFileSystem.isSystemApp(info);
					
					// The all category accepts any package, user accepts only non-system ones, and
					// system accepts only system ones. For example, a system package requested
					// under the user category yields null.
					if (isAll || (isUser && (!apkIsSystem)) || (isSystem && apkIsSystem)) {
						item = new ApplicationFileItem(fileSystem, new VfsPath(category), fileSystem.getAppLabel(info), key, info.sourceDir);
					}
				}
			}
		}
		return item;
	}

	@Override
	public final ItemList listChildren(final boolean getFileItems, final boolean getPathItems, final CancelToken cancelToken) {
		ItemList list = null;

		try {
			final ItemList source;
			
			// Only file-less items, meaning the root or a category, can be listed; package items
			// throw.
			if (file == null) {
				source = fileSystem.getListing(new VfsPath(getPathKey()), cancelToken);
			}
			else {
				throw new Exception("ApplicationFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");
			}
			list = prepareList(source, getFileItems, cancelToken);
		}
		catch (Throwable e) {
			// rethrow passes the original throwable through unwrapped, checked ones included.
			throw rethrow(e);
		}
		return list;
	}

	@Override
	public final BaseItemAccess getAccess() {
		return fileSystem;
	}

	@Override
    protected final String getNameOf(final boolean retainExtension) {
        // With retainExtension the result is label, a dot, then the extension; for example, label
        // L and extension E give L.E. Items without a label defer to the superclass.
        return label == null ? super.getNameOf(retainExtension) : retainExtension ? new StringBuilder(label).append('.').append(getExtension()).toString() : label;
    }

	@Override
    public final boolean hasFlagBit(final int flag) {
		boolean result = false;
		
		// Four flags are answered here: one is always set, one is always clear, one follows
		// isLocalRoot of the source name, and one is set only when there is no backing file. Every
		// other flag goes to the superclass.
		switch (flag) {
			case 61450:
				result = isLocalRoot(getSourceName());
				break;
				
			case 61453:
				result = true;
				break;
				
			case 61445:
				result = false;
				break;
				
			case 61449:
				result = file == null;
				break;
				
			default:
				result = super.hasFlagBit(flag);
				break;
		}
		return result;
    }

	@Override
	public final boolean delete(final boolean writeable, final CancelToken cancelable) {
		// Nothing can be deleted through this item; the call always reports failure.
		return false;
	}

	@Override
	public final FileItem createChild(final String name, final Boolean encoded, final CancelToken cancelToken) {
		try {
			throw new Exception("ApplicationFileItem::createFile> Feature not supported.");
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
    public final ItemList getCachedChildren(final boolean getFileItems, final boolean getPathItems, final CancelToken cancelToken) {
		ItemList list = null;
		
		try {
			final ItemList source;
			
			// Package items have no children.
			if (file != null) {
				throw new Exception("ApplicationFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");
			}
			else {
				// The root has no category path of its own, so its transfer listing uses the all
				// category and contains every installed package.
				final String pathKey = isFileSystem() ? "\ufdd0os-apk_all" : getPathKey();
				source = fileSystem.getListing(new VfsPath(pathKey), cancelToken);
			}
			list = prepareList(source, getFileItems, cancelToken);
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
    	return list;
    }

	@Override
	public final Object getExtra(final int index) {
		Object value = null;
		
		switch (index) {
			case 57345:
				// For folders this extra is the counter that countItems stored under the
				// normalized label; package items give null.
				value = file != null ? null : fileSystem.getCounter(VfsPath.normalize(label));
				break;
				
			default:
				value = super.getExtra(index);
				break;
		}
		return value;
	}

	@Override
	public final FileItem openChild(final String path, final Boolean encoded, final CancelToken cancelToken) {
		try {
			throw new Exception("ApplicationFileItem::createPath> Feature not supported.");
		}
		catch (Throwable e) {
			throw rethrow(e);
		}
	}

	@Override
	protected final String getRealName() {
		// The real name is the parent category path joined with the package name, or with the
		// category key for folders.
		return VfsPath.joinPaths(path, getRawName());
	}
	
	@Override
	protected final VfsPath getRootPaths() {
		return new VfsPath(path);
	}	
	
	@Override
	protected final String getRawName() {
		return packageName != null ? packageName : label;
	}

	@Override
	public final ItemType getType() {
		// The item is the root when both path and label are null, a folder when there is no
		// backing file, and a file otherwise.
		return path == null && label == null ? ItemType.IT_FSYS : file == null ? ItemType.IT_PATH : ItemType.IT_FILE;
	}

    @Override
    public final TreePath getSourceType() {
    	return getHotPath(HotCategory.HOT_ANDROID);
    }

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The unchecked cast erases to Throwable, so the throwable is thrown as-is. The
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}

/*
 * Wraps one local file, directory or the storage root as a cached item, answering queries and
 * changes through java.io.File calls on the real disk. Each instance holds its owning
 * LocalFileSystem, which supplies the base directory, exclusion rules and per-directory item
 * counters. Child lookups, listings, creations, renames and remaps hand back new LocalFileItem
 * objects bound to the same file system, leaving this one pointing at its old path. Link members
 * pass hidden checks, deletion and parent checks to their link target. Renames report the old and
 * new canonical paths to MediaStoreHelper.
 */
package it.medieval.castle.filesystem.local;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.file.CachedFileItem;
import it.medieval.castle.file.MediaStoreHelper;
import it.medieval.castle.file.PathResolver;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;

final class LocalFileItem extends CachedFileItem
{
	private final LocalFileSystem fileSystem;
	/**
	 * Sampled from disk at construction, so a later change to the path (deleted, replaced by a
	 * directory) does not change the reported type.
	 */
	private final ItemType kind;
	/**
	 * Source type derived from the file extension, set only for leaf kinds and null for
	 * directories and the root.
	 */
	private final TreePath mountInfo;

	/**
	 * Builds the item for the base directory itself, typed IT_FSYS; updateItemCount skips the base
	 * directory unless it reports no total space.
	 */
	LocalFileItem(final LocalFileSystem fileSys)
	{
		super(fileSys.baseDir, (byte)0);
		this.fileSystem = fileSys;
		this.kind = ItemType.IT_FSYS;
		this.mountInfo = null;
		this.fileSystem.updateItemCount(fileSys.baseDir);
	}

	/**
	 * Builds an item for a path under the base; link data comes from the item passed as link,
	 * which callers set to the parent or to the item being replaced.
	 */
	LocalFileItem(final LocalFileSystem fileSys, final FileItem link, final File path)
	{
		super(path);
		this.fileSystem = fileSys;
		this.kind = LocalFileSystem.getKind(path);
		this.mountInfo = this.kind.isLeaf() ? FileItem.typeOf(getExtension()) : null;
		this.fileSystem.updateItemCount(path);
		copyLinkFrom(link);
	}

	@Override
	public final boolean isContainer()
	{
		return PathResolver.isBindMount(file);
	}

	@Override
	public final boolean isRootLevel()
	{
		// A root-level item counts only while it is the file system itself or its file still
		// exists.
		return (super.isRootLevel() && (isFileSystem() || file.exists()));
	}

	@Override
	public final boolean isHidden()
	{
		// The file-system root also reads as hidden when its directory is missing or unreadable.
		return (isLinkMember() ? getLink().target.isHidden() : (isFileSystem() ? (!file.exists() || !file.canRead() || super.isHidden()) : super.isHidden()));
	}

	/**
	 * After the base remap, resolveRenamed on the local result (or on this item) may give a new
	 * file, which then gets a fresh item. With a cacheMap, each item is remapped once and later
	 * calls reuse the stored answer.
	 */
	@Override
	public final FileItem remap(final FileItem first, final FileItem second, final AbstractMap cacheMap)
	{
		FileItem out;
		// containsKey rather than a null check from get, so a stored null result is also reused.
		if ((cacheMap != null) && cacheMap.containsKey(this))
		{
			out = (FileItem)cacheMap.get(this);
		}
		else
		{
			out = super.remap(first, second, cacheMap);
			final LocalFileItem mergedWith = ((out instanceof LocalFileItem) ? (LocalFileItem)out : this);
			final File newFile = mergedWith.resolveRenamed(first, second);
			if (newFile != null)
				out = new LocalFileItem(fileSystem, mergedWith, newFile);
			if (cacheMap != null)
				cacheMap.put(this, out);
		}
		return out;
	}

	@Override
	public final FileItem rename(final String path, final CancelToken signal) throws IOException
	{
		// The base class gets the first chance; only when it returns null is the file renamed on
		// disk inside its current parent directory.
		FileItem out = super.rename(path, signal);
		if (out == null)
		{
			// Sanitize the requested name and try to rename the file to it.
			final File dest;
			final String newName = canonicalName(path);
			if ((newName != null) && (file != null))
				dest = new File(file.getParent(), newName);
			else
				dest = null;

			// Refuses when the name is unchanged, the target already exists (no overwrite) or
			// renameTo fails, returning null. Example: renaming /sd/a.txt to "b.txt" gives
			// /sd/b.txt only if that file did not exist.
			if ((dest != null) && !file.equals(dest) && !dest.exists() && file.renameTo(dest))
			{
				MediaStoreHelper.moveMedia(this, PathResolver.getCanonicalPath(file), PathResolver.getCanonicalPath(dest));
				// Returns a new item; this one still refers to the old path.
				out = new LocalFileItem(fileSystem, this, dest);
			}
			else
			{
				out = null;
			}
		}
		return out;
	}

	/**
	 * Resolves path against this item's key, tries the file system's findItem first and only then
	 * checks the disk. isLeaf filters the kind: YES needs a file, NO a directory, UNSET takes
	 * either; a missing, excluded or cancelled child gives null.
	 */
	@Override
	public final FileItem getChild(final String path, final Boolean isLeaf, final CancelToken signal)
	{
		FileItem out = null;
		final VfsPath myPath = new VfsPath(this.getPathKey());
		final VfsPath chldPath = VfsPath.resolve(myPath, path);
		if (!fileSystem.isExcludedPath(chldPath.getPath()))
		{
			if ((out = fileSystem.findItem(chldPath, isLeaf)) == null)
			{
				final File chldFile;
				final boolean cancelled;
				// Any failure while building or probing the File gives null instead of throwing.
				try
				{
					// The resolved path is appended to baseDir, so it is read as relative to the
					// file-system base.
					chldFile = new File(fileSystem.baseDir, chldPath.getPath());
					if (!chldFile.exists())
						return out;
					cancelled = CancelToken.isCancelledSafely(signal);
				}
				catch (final Throwable t)
				{
					return out;
				}
				// Example: isLeaf == YES with a directory fails the first inner clause, so out
				// stays null.
				if (!cancelled && ((isLeaf == UNSET) || (((isLeaf != YES) || chldFile.isFile()) && ((isLeaf != NO) || chldFile.isDirectory()))))
				{
					if (!fileSystem.isExcludedDir(chldFile))
						out = new LocalFileItem(fileSystem, this, chldFile);
				}
			}
		}
		return out;
	}

	@Override
	public final ItemList listChildren(final boolean adultContent, final boolean includeManagers, final CancelToken signal)
	{
		try
		{
			// Only container kinds can be listed; the checked Exception is rethrown unwrapped by
			// sneakyThrow even though the method declares none.
			if (!kind.isContainer())
				throw new Exception("Local_FileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");
			return prepareList(fileSystem.listChildren(this, signal), /* propagate */adultContent, /* propagate */signal);
		}
		catch (final Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@Override
	public final BaseItemAccess getAccess()
	{
		return fileSystem;
	}

	/**
	 * Three flag values are always reported set, one is cleared for link members, one depends on
	 * whether the source name is a local root, and every other flag is decided by the base class.
	 */
	@Override
	public final boolean hasFlagBit(final int flag)
	{
		boolean hasIt = true;
		switch (flag)
		{
			case 61440:
			case 61441:
			case 61449:
			{
				// These are always enabled for Local_FileItems.
				break;
			}
			case 61445:
			{
				if (isLinkMember())
					hasIt = false;
				break;
			}
			case 61450:
			{
				hasIt = isLocalRoot(getSourceName());
				break;
			}
			default:
			{
				hasIt = super.hasFlagBit(flag);
			}
		}
		return hasIt;
	}

	@Override
	public final boolean delete(final boolean includePvtData, final CancelToken ignored)
	{
		// Link members delete through the link target and the root is never deleted. A plain item
		// reports true only when File.delete succeeded, which for a directory needs it to be
		// empty.
		boolean forwarded = false;
		if (isLinkMember())
			forwarded = getLink().target.delete(includePvtData, ignored);
		else if (!isFileSystem() && file.delete())
		{
			if (canonicalName == null)
				MediaStoreHelper.deleteMedia(this, PathResolver.getCanonicalPath(file));
			forwarded = true;
		}
		return forwarded;
	}

	/**
	 * Renames the file in place to normalizeExtension's form of its name, passing preferSD when
	 * given and otherwise whether the file is not hidden. Returns null when the name is already in
	 * that form, the target exists or the rename fails.
	 */
	@Override
	public final FileItem checkParent(final Boolean preferSD, final CancelToken ignored) throws IOException
	{
		FileItem out = null;
		if (isLinkMember())
			out = getLink().target.checkParent(preferSD, ignored);
		else if (isFileSystem())
			out = super.checkParent(preferSD, ignored);
		else if (file == null)
			out = null;
		else
		{
			boolean writeable = (preferSD != null) ? preferSD.booleanValue() : !file.isHidden();
			final String newName = normalizeExtension(file.getName(), writeable);
			final File dest = new File(file.getParent(), newName);
			if (!file.equals(dest) && !dest.exists() && file.renameTo(dest))
			{
				MediaStoreHelper.moveMedia(this, PathResolver.getCanonicalPath(file), PathResolver.getCanonicalPath(dest));
				out = new LocalFileItem(fileSystem, this, dest);
			}
			else
			{
				out = null;
			}
		}
		return out;
	}

	@Override
	public final FileItem createChild(final String fileName, final Boolean allowTakeOver, final CancelToken ignored)
	{
		try
		{
			if (!kind.isContainer())
				throw new Exception("Local_FileItem::createFile> Can't create a file inside this FileItem (not a path).");
			FileItem out = null;
			if (allowTakeOver != null)
			{
				final String newName = canonicalName(fileName);
				// A name rejected by canonicalName (null) makes this File constructor throw, and
				// the catch rethrows it.
				final File newFile = new File(file, newName);
				if (!allowTakeOver || !newFile.exists())
				{
					if (newFile.createNewFile() || newFile.exists())
					{
						// The parent's counter is reset to null because its child count has just
						// changed.
						fileSystem.setCounter(PathResolver.getCanonicalPath(file), null);
						out = new LocalFileItem(fileSystem, this, newFile);
					}
					else
					{
						throw new Exception("Local_FileItem::createFile> Can't create file \"" + newName + "\".");
					}
				}
				else
				{
					throw new InstantiationException("Local_FileItem::createFile> File already exists.");
				}
			}
			return out;
		}
		catch (final Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Same listing as listChildren, read from disk through the file system.
	 */
	@Override
	public final ItemList getCachedChildren(final boolean adultContent, final boolean includeManagers, final CancelToken signal)
	{
		try
		{
			if (!kind.isContainer())
				throw new Exception("Local_FileItem::getTransferListing> Can't get listing of this FileItem (not a path).");
			return prepareList(fileSystem.listChildren(this, signal), /* propagate */adultContent, /* propagate */signal);
		}
		catch (final Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@Override
	public final Object getExtra(final int key)
	{
		Object o;
		if (key == 57345)
		{
			o = fileSystem.getCounter(PathResolver.getCanonicalPath(file));
		}
		else if ((key == 57346) && isFileSystem())
		{
			final long[] space = {
						file.getTotalSpace(), file.getUsableSpace()
			};
			o = space;
			if (space[0] <= 0L)
				o = null;
		}
		else
		{
			o = super.getExtra(key);
		}
		return o;
	}

	@Override
	public final FileItem openChild(final String pathName, final Boolean allowTakeOver, final CancelToken ignored)
	{
		try
		{
			if (!kind.isContainer())
				throw new Exception("Local_FileItem::createPath> Can't create a path inside this FileItem (not a path).");
			FileItem out = null;
			if (allowTakeOver != null)
			{
				final String newName = canonicalName(pathName);
				final File newPath = new File(file, newName);
				if (!allowTakeOver || !newPath.exists())
				{
					if (newPath.mkdir() || newPath.exists())
					{
						fileSystem.setCounter(PathResolver.getCanonicalPath(file), null);
						out = new LocalFileItem(fileSystem, this, newPath);
					}
					else
					{
						throw new Exception("Local_FileItem::createPath> Can't create path \"" + newName + "\".");
					}
				}
				else
				{
					throw new InstantiationException("Local_FileItem::createPath> Path already exists.");
				}
			}
			return out;
		}
		catch (final Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@Override
	protected final String getRealName()
	{
		// Strips the base prefix by length, so the file path must start with basePath. Example:
		// base /sdcard and file /sdcard/Music/a.mp3 leave /Music/a.mp3 before normalizing.
		return VfsPath.normalize(file.getPath().substring(fileSystem.basePathLength));
	}

	@Override
	protected final VfsPath getRootPaths()
	{
		// Same prefix stripping, applied to the parent directory path.
		return new VfsPath(file.getParent().substring(fileSystem.basePathLength));
	}

	@Override
	protected final String getRawName()
	{
		return file.getName();
	}

	@Override
	public final ItemType getType()
	{
		return kind;
	}

	@Override
	public final TreePath getSourceType()
	{
		return mountInfo;
	}

	/**
	 * A typed name as a local file name: '/' becomes U+2044, as in every item name. Null rejects a
	 * null, blank, "." or ".." name and one holding a NUL.
	 */
	private static String canonicalName(final String name)
	{
		final String s = encodeSlashes(name);
		return ((s == null) || s.trim().isEmpty() || s.equals(".") || s.equals("..") || (s.indexOf('\0') >= 0)) ? null : s;
	}

	// Rethrows any throwable (checked ones included) without wrapping it.
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}

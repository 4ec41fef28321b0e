/*
 * Gives item access to the directory tree under basePath, minus excluded subtrees, and builds
 * LocalFileItem objects for it. Listings use the native ioutils directory handle when that library
 * is loaded, else a FileArrayTask; both skip excluded directories and stop early on cancellation,
 * keeping what was gathered. Paths are compared after VfsPath.normalize, and a path is within
 * another when equal to it or prefixed by it plus a slash. Item counts are stored as counters
 * keyed by canonical path.
 */
package it.medieval.castle.filesystem.local;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.CountingItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.file.PathResolver;
import it.medieval.castle.jni.ioutils;

import java.io.File;

public abstract class LocalFileSystem extends CountingItemAccess
{
	protected final File baseDir;
	protected final String basePath;
	protected final int basePathLength;
	/**
	 * Normalized at construction; null means nothing is excluded.
	 */
	protected final String[] excludedPaths;

	protected LocalFileSystem(final AggregatorFileSystem parent, final String basePath, final String[] excludedPaths)
	{
		super(parent);
		String[] paths = null;
		if (excludedPaths != null)
		{
			paths = new String[excludedPaths.length];
			for (int i = 0; i < paths.length; i++)
				paths[i] = VfsPath.normalize(excludedPaths[i]);
		}
		this.excludedPaths = paths;
		this.basePath = VfsPath.normalize(basePath);
		this.baseDir = toFile(this.basePath);
		this.basePathLength = this.basePath.length();
	}

	private final static int countItems(final File f)
	{
		// -1 signals failure, e.g. listFiles returning null for an unreadable directory, whose
		// exception is swallowed.
		int n = -1;
		try
		{
			n = f.listFiles().length;
		}
		catch (final Throwable t)
		{
		}
		return n;
	}

	private final static boolean isPathWithin(final String base, final String newPath)
	{
		// The trailing-slash prefix keeps a sibling such as /ab from counting as inside /a.
		return ((base != null) && (newPath != null) && (newPath.equals(base) || newPath.startsWith(VfsPath.withTrailingSlash(base))));
	}

	private final ItemList listChildrenFallback(final FileItem parent, final CancelToken signal)
	{
		ItemList out = null;
		final String parentPath = VfsPath.normalize(parent.getLocalFile().getPath());
		if (!this.isExcludedPath(parentPath))
		{
			final File dir = toFile(parentPath);
			updateItemCount(dir);
			// A null array (unreadable directory) leaves the result null.
			final File[] list = (new FileArrayTask(dir, signal).getFiles());
			if (list != null)
			{
				out = new ItemList();
				for (final File fn : list)
				{
					if (CancelToken.isCancelledSafely(signal))
						break;
					else if (!isExcludedDir(fn))
						out.add(new LocalFileItem(this, parent, fn));
				}
			}
		}
		return out;
	}

	protected final static ItemType getKind(final File f)
	{
		return (f.isDirectory() ? ItemType.IT_PATH : (f.isFile() ? ItemType.IT_FILE : ItemType.IT_NONE));
	}

	private final static File toFile(final String path)
	{
		// A blank path maps to the file-system root "/".
		return new File(VfsPath.isBlank(path) ? "/" : path);
	}

	protected final ItemList listChildren(final FileItem parent, final CancelToken signal)
	{
		ItemList out = null;
		if (ioutils.isLoaded())
		{
			final String parentPath = VfsPath.normalize(parent.getLocalFile().getPath());
			if (!this.isExcludedPath(parentPath))
			{
				final File dir = toFile(parentPath);
				updateItemCount(dir);
				// A zero handle means the directory could not be opened, and the result stays
				// null.
				final int h = ioutils.openPath(dir.getPath());
				if (h != 0)
				{
					out = new ItemList();
					String fn;
					while (((fn = ioutils.nextItem(h)) != null) && !CancelToken.isCancelledSafely(signal))
					{
						final File fp = new File(dir, fn);
						if (!isExcludedDir(fp))
							out.add(new LocalFileItem(this, parent, fp));
					}
					// Closed after the loop, including when it ended through cancellation.
					ioutils.closePath(h);
				}
			}
		}
		else
		{
			out = listChildrenFallback(parent, signal);
		}
		return out;
	}

	/**
	 * Builds type + uid + '/' + label + '/' + path relative to basePath, or null when the file is
	 * outside the base, excluded or the base directory is missing. Example: base /sdcard and file
	 * /sdcard/DCIM/x.jpg give DCIM/x.jpg; the base itself gives an empty path typed IT_FSYS.
	 */
	public final String toUri(final File f, final boolean adultsOn)
	{
		String uri = null;
		if ((f != null) && baseDir.exists())
		{
			String relPath = PrimaryStorage.countItems(f);
			if (relPath == null)
			{
				if (adultsOn)
					relPath = PathResolver.getCanonicalPath(f);
				else
					relPath = f.getPath();
			}
			relPath = VfsPath.normalize(relPath);
			if (this.basePath.isEmpty() || isPathWithin(this.basePath, relPath))
			{
				final boolean isBasePath = this.basePath.equals(relPath);
				if (!isBasePath)
				{
					// The extra character drops the separator after the base path.
					if (!this.basePath.isEmpty())
						relPath = relPath.substring(this.basePath.length() + 1);
				}
				else
				{
					relPath = "";
				}
				if (relPath.isEmpty() || !isExcludedPath(adultsOn ? relPath : VfsPath.normalize(PathResolver.getCanonicalPath(f))))
				{
					final ItemType type = isBasePath ? ItemType.IT_FSYS : getKind(f);
					uri = type.toString() + getUidText() + '/' + getLabel() + '/' + relPath;
				}
			}
		}
		return uri;
	}

	protected final void updateItemCount(final File newPath)
	{
		// The base directory is counted only when it reports no total space; the native fast count
		// is used when loaded, else listFiles with -1 on failure.
		if ((newPath != null) && newPath.isDirectory() && (!baseDir.equals(newPath) || (newPath.getTotalSpace() <= 0)))
		{
			final Integer nItems = (ioutils.isLoaded() ? ioutils.countItemsFast(newPath) : countItems(newPath));
			setCounter(PathResolver.getCanonicalPath(newPath), nItems);
		}
	}

	protected final boolean isExcludedDir(final File fn)
	{
		boolean ret = false;
		// Uses the canonical path, so links are judged by their real target. A directory is
		// excluded when it lies in an excluded subtree or when the base path lies within it, as a
		// link pointing to / would for base /sdcard.
		if (fn.isDirectory())
		{
			final String dirName = PathResolver.getCanonicalPath(fn);
			String normalizedPath = VfsPath.normalize(dirName);
			ret = isExcludedPath(normalizedPath) || isPathWithin(normalizedPath, basePath);
		}
		return ret;
	}

	protected final boolean isExcludedPath(final String dirName)
	{
		boolean ret = false;
		if ((dirName != null) && (this.excludedPaths != null))
		{
			for (final String ex : this.excludedPaths)
			{
				if (isPathWithin(ex, dirName))
				{
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	protected final FileItem getRoot()
	{
		// Each call builds a new root item.
		return new LocalFileItem(this);
	}
}

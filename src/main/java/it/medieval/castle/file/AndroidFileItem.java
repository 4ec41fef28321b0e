/*
 * Adapts a java.io.File to the cache layer's FileItem contract. Size, date, permissions, streams,
 * path segment and extension are all read from the wrapped file, with fixed fallbacks when it is
 * null. The link name resolved by PathResolver at construction marks the item as linked and
 * replaces the canonical path as its path segment. resolveRenamed lets a subclass recompute its
 * own path after an ancestor is renamed. Both stream openers rethrow checked I/O errors unchecked.
 */
package it.medieval.castle.file;

import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.RandomAccessZipFile;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;

public abstract class AndroidFileItem
	extends FileItem
{
	protected final java.io.File file;
	/**
	 * Non-null only when the file itself is a link, and then holds the link's canonical target
	 * path.
	 */
	protected final String canonicalName;
	
	protected AndroidFileItem(final java.io.File file,final String canonicalName)
	{
		this.file = file;
		this.canonicalName = canonicalName;
	}
	
	/**
	 * The link lookup goes through PathResolver's cache, so items built for a path already seen
	 * reuse the stored result instead of touching the disk.
	 */
	protected AndroidFileItem(final java.io.File file) { this(file,PathResolver.getLinkName(file)); }
	
	@Override public final boolean isLinked() { return ( canonicalName != null ) || super.isLinked(); }
	
	@Override
	public final long getContentLength()
	{
		return this.file != null ? this.file.length() : -1L;
	}

	@Override
	public final long getContentDate()
	{
		return this.file != null ? this.file.lastModified() : -1L;
	}

	@Override
	public final FileAttributes getInfo()
	{
		// Without a file the item reports readable and executable but not writable, which prints
		// as "R-X".
		return this.file != null ? new FilePermissions(this.file) : new FilePermissions(false,true);
	}

	@Override
	public final java.io.InputStream openStream()
	{
		// Only leaf types backed by a file can be opened. A missing file's FileNotFoundException
		// reaches the caller unchanged through sneakyThrow rather than wrapped.
		try {
            if(getType().isLeaf() && this.file != null)
                return new java.io.FileInputStream(this.file);
            throw new Exception("AndroidFileItem::openFileStream> This FileItem can't be opened as stream (not a file).");
        } catch (java.lang.Throwable ex) {
            throw AndroidFileItem.<RuntimeException>sneakyThrow(ex);
        }
	}

	@Override
	public final SeekableInputStream openSeekableStream()
	{
		try {
            if(getType().isLeaf() && this.file != null)
                return new RandomAccessZipFile(this.file);
            throw new Exception("AndroidFileItem::openFileSeekable> This FileItem can't be opened as seekable (not a file).");
        } catch (java.lang.Throwable ex) {
            throw AndroidFileItem.<RuntimeException>sneakyThrow(ex);
        }
	}

	@Override
	public boolean hasFlagBit(final int attribute)
	{
		switch(attribute)
		{
		// These attribute keys are set for every item of this type. 61453 depends on isFileSystem,
		// and any other key defers to the superclass.
		case 61442	:
		case 61443	:
		case 61444	:
		case 61446	:
		case 61452	: return true;
		case 61453	: return this.isFileSystem();
		default		: return super.hasFlagBit(attribute);
		}
	}
	
	/** Returns this file's path with the segment of the renamed item replaced by its new name, or null when the path doesn't go through it. **/
	
	protected final java.io.File resolveRenamed(final FileItem oldItem,final FileItem newItem)
	{
		if(this.file != null && oldItem instanceof CachedFileItem)
		{
			final AndroidFileItem of = (AndroidFileItem)oldItem;
			if(of.file != null)
			{
				final String[] segments = new VfsPath(this.file.getPath()).getSegments();
				final String osn = of.getSourceName();
				
				if(java.util.Arrays.asList(segments).contains(osn))
				{
					final String opp = PathResolver.getCanonicalPath(of.file.getParentFile()),path = PathResolver.getCanonicalPath(of.file);
					final String nsn = newItem.getSourceName();
					final boolean ol = ( of.canonicalName != null );
					
					int i = -1;
					String nodePath = "";
					// Starts at the root, so a first segment sitting directly under root is
					// compared against the old item's parent canonical path correctly.
					String prvPath = java.io.File.separator;
					final String[] newSegments = (String[])segments.clone();
					
					// Example: this file is /sd/old/x.txt and the old item /sd/old is renamed to
					// new. At the second segment nodePath is /sd/old, its canonical path equals
					// the old item's, and the previous node /sd matches its parent, so sd, old,
					// x.txt become sd, new, x.txt. A segment that only shares the name elsewhere
					// in the path fails the canonical checks and is kept.
					for(final String seg : segments)
					{
						nodePath += ( "/" + seg );
						++i;
						
						final java.io.File nodeFile = new java.io.File(nodePath); 
						
						final String curPath = PathResolver.getCanonicalPath(nodeFile);
						
						/** the node must be the same item on disk, in the same parent and of the same link kind **/
						if
						(
							seg.equals(osn) &&
							curPath.equals(path) &&
							opp.equals(prvPath) &&
							ol == PathResolver.isSymlink(nodeFile)
						)
							newSegments[i] = nsn;
						// Carries the canonical form of the node just visited, so the parent test
						// compares resolved paths even when earlier segments are links.
						prvPath = curPath;
					}
					
					if(!java.util.Arrays.equals(segments,newSegments))
					{
						final VfsPath path2 = VfsPath.join(newSegments);
						// A single segment is written in leading-slash form so the result stays
						// absolute.
						return new java.io.File((newSegments.length > 1) ? path2.getPath() : path2.toLeadingSlashString());
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public Object getExtra(final int key)
	{
		switch(key)
		{
		case 57344	: return 65536;
		default		: return super.getExtra(key);
		}
	}

	/**
	 * A linked item is named by its link target path and any other item by its canonical path;
	 * without a file the superclass decides.
	 */
	@Override public final String getPathSegment() { return ( this.file != null ) ? ( this.canonicalName != null ) ? this.canonicalName : PathResolver.getCanonicalPath(this.file) : super.getPathSegment(); }
	@Override public final String getExtension() { return ( this.file != null && !this.file.isDirectory() ) ? extensionOf(this.file.getName()) : ""; }
	
	@Override public final java.io.File getLocalFile() { return this.file; }
	
	/** Rethrows any throwable, checked ones included, without wrapping it. **/
	
	@SuppressWarnings("unchecked")
	private static <T extends java.lang.Throwable> RuntimeException sneakyThrow(final java.lang.Throwable th) throws T
	{
		throw (T)th;
	}
}

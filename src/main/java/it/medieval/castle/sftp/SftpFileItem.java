/*
 * Represents one remote SFTP entry, or the file-system root when it has no attributes, as a cache
 * FileItem. Each instance is built from a virtual parent path, a name, the entry's attributes and,
 * for directories, a canonical server path. Construction classifies the item from the mode bits
 * and registers its virtual path in the owning SftpFileSystem's directory and rename tables.
 * Listing, creating, renaming and deleting go through that file system's SftpClient. rename,
 * checkParent and remap return new items instead of changing this one, and remap reads the shared
 * tables to retrace renames of ancestor folders.
 */
package it.medieval.castle.sftp;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.core.ssh.sftp.SftpAttributes;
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
import java.util.AbstractMap;
import java.util.Arrays;

final class SftpFileItem
	extends FileItem {
	// Private fields.
	private final String canonicalPath;
	/**
	 * Owning file system; it supplies the SFTP client and the shared rename and directory tables.
	 */
	private final SftpFileSystem fileSystem;
	
	/**
	 * Canonical server path of the parent directory, as returned by the server when the item was
	 * built.
	 */
	private final VfsPath rootPath;
	/**
	 * Virtual parent path; joined with fileName it gives getRealName, the key used in the shared
	 * tables.
	 */
	private final VfsPath basePath;
	/**
	 * Entry name; it is null only for the root item.
	 */
	private final String fileName;
	private final boolean hidden;
	
	/**
	 * Holds the link-target attributes when the package constructor received them, so type, size
	 * and date describe the target.
	 */
	private final SftpAttributes attributes;
		
	private final ItemType itemType;
	/**
	 * Source type looked up from the extension; only leaf items get one, directories and the root
	 * get null.
	 */
	private final TreePath metadata;
		
	// Constructors.
	private SftpFileItem(final SftpFileSystem fileSystem, final FileItem parent, final VfsPath rootPath, final VfsPath basePath, final String fileName, final SftpAttributes attributes, final String canonicalPath) {
		// Used by rename, checkParent and remap. Unlike the package constructor, it stores the
		// attributes exactly as given, because callers pass ones that were already resolved.
		this.fileSystem = fileSystem;
		this.rootPath = rootPath;
		this.basePath = basePath;
		this.fileName = fileName;
		this.attributes = attributes;
		this.canonicalPath = canonicalPath;
		// Hidden state is fixed from the name at construction, so a renamed item recomputes it
		// from its new name.
		this.hidden = hasExtensionDot(this.fileName);
		
		this.itemType = fileTypeOf(this.attributes);
		this.metadata = this.itemType.isLeaf() ? typeOf(this.getExtension()) : null;
		
		// buildLocation reads basePath, fileName, canonicalPath and rootPath, so it must run after
		// every one of them is assigned.
		this.buildLocation();
		this.copyLinkFrom(parent);
	}
		
	/**
	 * Used by SftpFileSystem for lookups, listings, creations and the root. When linkTargetAttrs
	 * is non-null, it replaces the entry's own attributes.
	 */
	SftpFileItem(final SftpFileSystem fileSystem, final FileItem parent, final VfsPath rootPath, final VfsPath basePath, final String fileName, final SftpAttributes attributes, final String canonicalPath, final SftpAttributes linkTargetAttrs) {
		this.fileSystem = fileSystem;
		this.rootPath = rootPath;
		this.basePath = basePath;
		this.fileName = fileName;
		this.attributes = (linkTargetAttrs == null) ? attributes : linkTargetAttrs;
		this.canonicalPath = canonicalPath;
		this.hidden = hasExtensionDot(this.fileName);
		
		this.itemType = fileTypeOf(this.attributes);
		this.metadata = this.itemType.isLeaf() ? typeOf(this.getExtension()) : null;
		
		this.buildLocation();
		this.copyLinkFrom(parent);
	}
	
	// Private methods.
	private final boolean buildCacheKey() {
		// Treats the item as a directory when it has a canonical path or its attributes say
		// directory. SftpFileSystem sets a canonical path only for entries whose attributes report
		// a directory.
		return ((this.canonicalPath != null) || ((this.attributes != null) && this.attributes.isDirectory()));
	}
	
	private final String buildUri() {
		return new VfsPath(this.getPathKey()).toLeadingSlashString();
	}
	
	private final void buildLocation() {
		// The key is the virtual real name with a leading slash. It records the directory flag
		// under that key and maps the key to the server path from getPathSegment; recordRename
		// ignores the pair when both are equal.
		final String key = Character.toString('/').concat(this.getRealName());
		this.fileSystem.recordDirectory(key, this.buildCacheKey());
		this.fileSystem.recordRename(key, this.getPathSegment());
	}
	
	// Private static methods.
	private static final ItemType fileTypeOf(final SftpAttributes obj) {
		// Uses the POSIX file-type field (mask 0170000). The value 040000 gives IT_PATH and
		// 0100000 gives IT_FILE; for example, 0100644 is a file. Symlinks, devices or a missing
		// permissions value give IT_NONE, and null attributes (the root) give IT_FSYS.
		return (obj == null) ? ItemType.IT_FSYS :
			((obj.permissions != null) && ((obj.permissions.intValue() & 0170000) == 040000)) ? ItemType.IT_PATH :
				((obj.permissions != null) && ((obj.permissions.intValue() & 0170000) == 0100000)) ? ItemType.IT_FILE : ItemType.IT_NONE;
	}
	
	/**
	 * Rewrites the segments of thisPath where they name the renamed source item, and returns null
	 * when nothing changed. For example, segments a, b, c with a source named b at remote /a/b
	 * renamed to x give a, x, c. A segment with the same name but a different remote location or
	 * parent is left untouched.
	 */
	private final String[] remapPaths(final String thisPath, final SftpFileItem fromItem, final SftpFileItem toItem, final boolean ignoreType) {
		final String[] tSegments = new VfsPath(thisPath).getSegments();
		final String fName = fromItem.fileName;
		
		// Quick exit: if no segment carries the old name, no prefix can match.
		if (Arrays.asList(tSegments).contains(fName)) {
			// Compute absolute old path and old parent path of source item.
			final VfsPath fromPath = new VfsPath(fromItem.getRealName());
			final String oldPath = this.fileSystem.toRemotePath(fromPath);
			
			fromPath.removeLastSegment();
			final String oldPPath = this.fileSystem.toRemotePath(fromPath);
			// The identity test below works because both sides come from autoboxing, which reuses
			// Boolean.TRUE and Boolean.FALSE. A path never recorded yields null and never matches.
			final Boolean fromDir = fromItem.buildCacheKey();
			
			// Check all possible source paths for rename.
			final String tName = toItem.fileName;
			final String[] rSegments = tSegments.clone();
			
			// Starting at "/" lets a first segment match a source directly under the root, whose
			// parent toRemotePath reports as "/".
			String tmpParent = "/";
			String tmpPath = "";
			int index = -1;
			
			for (final String segment : tSegments) {
				++index;
				
				tmpPath += "/" + segment;
				final String linkPath = this.fileSystem.mapPath(tmpPath);
				
				if (segment.equals(fName) && linkPath.equals(oldPath) && tmpParent.equals(oldPPath) && (ignoreType || (fromDir == this.fileSystem.isDirectory(tmpPath))))
					rSegments[index] = tName;
				
				// The next segment's parent is this prefix's mapped server path, so later
				// comparisons see earlier renames.
				tmpParent = linkPath;
			}
			// ---
			
			return Arrays.equals(tSegments, rSegments) ? null : rSegments;
		} else
			return null;
	}
	
	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thr)
		throws T {
		// Generic erasure lets a checked throwable escape without a throws clause. Callers write
		// "throw sneakyThrow(...)" so the compiler treats the branch as ending.
		throw (T) thr;
	}
	
	// Public methods.
	@Override
	public final boolean isLinked() {
		// Directory-like items count as linked even when the superclass says otherwise.
		return super.isLinked() || this.buildCacheKey();
	}
	
	@Override
	public final boolean isContainer() {
		return this.rootPath.equals(this.canonicalPath);
	}
	
	@Override
	public final boolean isRootLevel() {
		// The superclass answer is checked against the server: a missing entry or any failure in
		// the lookup turns it to false. The file-system root skips the lookup.
		boolean res = super.isRootLevel();
		
		if (res) {
			try {
				if (!this.isFileSystem() && (this.fileSystem.sftpClient.getAttributes(this.buildUri()) == null))
					res = false;
			} catch (final Throwable thr) {
				res = false;
			}
		}
		return res;
	}
		
	@Override
	public final long getContentLength() {
		// Size in bytes from the attributes, or -1 for the root.
		return (this.attributes != null) ? this.attributes.size.longValue() : -1L;
	}
	
	@Override
	public final long getContentDate() {
		// Modification time arrives in seconds and is scaled to milliseconds, so 1000 s becomes
		// 1,000,000 ms; the root gives -1.
		return (this.attributes != null) ? this.attributes.modifiedTime.intValue() * 1000L : -1L;
	}
	
	@Override
	public final boolean isHidden() {
		// A link member reports its target's hidden state instead of its own.
		return this.isLinkMember() ? this.getLink().target.isHidden() : this.hidden || super.isHidden();
	}

	@Override
	public final FileAttributes getInfo() {
		// A fresh Permissions object is built on each call from the stored attributes.
		return new Permissions(this.attributes);
	}
	
	@Override
	public final InputStream openStream() {
		// Only regular files (leaf items) can be opened; other items raise an exception that is
		// rethrown unchecked. Reading starts at offset 0 of the server path, with the attribute
		// size as the known length.
		try {
			// Check if this FileItem can be opened as stream.
			if (!this.itemType.isLeaf())
				throw new Exception("SFTPFileItem::openFileStream> This FileItem can't be opened as stream (not a file).");
			// ---
			
			// Get file input stream and return.
			return new SftpSeekableStream(
				this.fileSystem.sftpClient.openForRead(this.getPathSegment()), this.getContentLength()
			);
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	@Override
	public final SeekableInputStream openSeekableStream() {
		try {
			// Check if this FileItem can be opened as seakable.
			if (!this.itemType.isLeaf())
				throw new Exception("SFTPFileItem::openFileSeekable> This FileItem can't be opened as seekable (not a file).");
			// ---
			
			// Create and return seekable stream for input stream.
			return new SftpSeekableStream(
				this.fileSystem.sftpClient.openForRead(this.getPathSegment()), this.getContentLength()
			);
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	@Override
	public final FileItem remap(final FileItem one, final FileItem two, final AbstractMap pool) {
		// The pool memoizes results per source item, including null results, so an item reached
		// twice is remapped only once.
		FileItem result = null;
		
		if ((pool != null) && pool.containsKey(this))
			result = (FileItem) pool.get(this);
		else {
			result = super.remap(one, two, pool);
			final SftpFileItem me = (result instanceof SftpFileItem) ? (SftpFileItem) result : this;
			
			// Remapping applies only when both rename endpoints are SFTP items of this same file
			// system, compared by uid.
			if ((me.fileName != null) &&
				(one instanceof SftpFileItem) && (two instanceof SftpFileItem) &&
				one.getAccess().getUid().equals(me.fileSystem.getUid()) &&
				two.getAccess().getUid().equals(me.fileSystem.getUid())) {
				final SftpFileItem itmOne = (SftpFileItem) one;
				final SftpFileItem itmTwo = (SftpFileItem) two;
				
				// The real name is checked against the recorded directory flags. The canonical
				// root and canonical paths ignore type, because they already are server paths.
				final String[] nSegments = me.remapPaths(me.getRealName(), itmOne, itmTwo, false);
				final String[] nBasePaths = me.remapPaths(me.rootPath.getPath(), itmOne, itmTwo, true);
				final String[] nRelPaths = me.remapPaths(me.canonicalPath, itmOne, itmTwo, true);
				
				if ((nSegments != null) || (nBasePaths != null) || (nRelPaths != null)) {
					String nRel = me.canonicalPath;
					String nPath = me.fileName;
					VfsPath nPaths = me.basePath;
					VfsPath nBase = me.rootPath;
					
					if (nSegments != null) {
						// The last rewritten segment becomes the new name, and the segments before
						// it become the new virtual parent path.
						final int index = nSegments.length - 1;
						nPath = nSegments[index];
						nPaths = VfsPath.joinRange(nSegments, 0, index);
					}
					
					if (nBasePaths != null)
						nBase = VfsPath.join(nBasePaths);
					
					if (nRelPaths != null)
						nRel = VfsPath.join(nRelPaths).toLeadingSlashString();
						
					// The current item is passed as the parent, so the new item copies its link
					// state.
					result = new SftpFileItem(me.fileSystem, me, nBase, nPaths, nPath, me.attributes, nRel);
				}
			}
			
			// The result is stored under the original item even when no path changed, so later
			// lookups return the same object.
			if (pool != null)
				pool.put(this, result);
		}
		return result;
	}
	
	/**
	 * The superclass handles the rename first. The server is contacted only when it returns null.
	 */
	@Override
	public final FileItem rename(final String newName, final CancelToken token)
		throws IOException {
		// Let superclass do its work.
		FileItem result = super.rename(newName, token);
		
		// Check if renaming.
		if (result == null) {
			final String oldName = this.fileName;
			final String fixName = encodeSlashes(newName);
			
			// A null or unchanged name returns null and leaves the server untouched.
			if ((fixName != null) && (oldName != null))
				if (!fixName.equals(oldName)) {
					final String oldPath = Character.toString('/').concat(VfsPath.joinPaths(this.basePath, oldName));
					final String newPath = Character.toString('/').concat(VfsPath.joinPaths(this.basePath, fixName));
					
					this.fileSystem.sftpClient.renameFile(oldPath, newPath);
					// The new item reuses this item's parent paths and attributes with the new
					// name. This item still describes the old name.
					result = new SftpFileItem(this.fileSystem, this, this.rootPath, this.basePath, fixName, this.attributes, this.canonicalPath);
				}
		}
		return result;
	}
	
	@Override
	public final FileItem getChild(final String newName, final Boolean allowDir, final CancelToken token) {
		// The cache is tried first. On a miss, resolveItem queries the server and may itself
		// return null on errors or cancellation.
		final VfsPath loc = VfsPath.resolve(new VfsPath(this.getPathKey()), newName);
		FileItem result = this.fileSystem.findItem(loc, allowDir);
		
		return (result != null) ? result : this.fileSystem.resolveItem(this, loc, token);
	}
	
	@Override
	public final ItemList listChildren(final boolean doSort, final boolean isView, final CancelToken token) {
		// Only directories can be listed. The raw server listing is handed to prepareList for
		// sorting and filtering.
		try {
			// Check if this FileItem can be used as parent.
			if (!this.itemType.isContainer())
				throw new Exception("SFTPFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");
			// ---
			
			// Process file list.
			return prepareList(this.fileSystem.listDirectory(this, token), doSort, token);
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	@Override
	public final BaseItemAccess getAccess() { return this.fileSystem; }
	
	@Override
	public final boolean hasFlagBit(final int fType) {
		// The listed ids answer true unconditionally. The ids with special handling depend on link
		// membership, the source name or being the root, and any other id goes to the superclass.
		switch (fType) {
			case 61440:
			case 61441:
			case 61442:
			case 61443:
			case 61444:
			case 61446:
			case 61449:
			case 61452:
				return true;
			case 61445:
				return this.isLinkMember() ? false : true;
			case 61450:
				return this.isLocalRoot(this.getSourceName());
			case 61453:
				return this.isFileSystem();
			default:
				return super.hasFlagBit(fType);
		}
	}
	
	@Override
	public final boolean delete(final boolean reuse, final CancelToken token) {
		// Link members delete through their target, and the root cannot be deleted.
		if (this.isLinkMember())
			return this.getLink().target.delete(reuse, token);
		else if (!this.isFileSystem())
			try {
				// Any server error is turned into a false result instead of an exception.
				final String uri = this.buildUri();
				
				// A folder that resolves to its own path is removed as a folder, a link to one as a file.
				if (this.itemType.isContainer() && uri.equals(this.canonicalPath))
					this.fileSystem.sftpClient.removeDirectory(uri);
				else
					this.fileSystem.sftpClient.removeFile(uri);
				return true;
			} catch (final Throwable thr) {
				return false;
			}
		else
			return false;
	}
	
	@Override
	public final FileItem checkParent(final Boolean forceUpperCase, final CancelToken token)
		throws IOException {
		// Link members defer to their target, and the root defers to the superclass.
		if (this.isLinkMember())
			return this.getLink().target.checkParent(forceUpperCase, token);
		else if (this.isFileSystem())
			return super.checkParent(forceUpperCase, token);
		else if (this.fileName != null) {
			FileItem result = null;
			
			final String oldName = this.fileName;
			// When no case is forced, visible items get upper case and hidden items do not.
			final String newName = normalizeExtension(oldName, (forceUpperCase != null) ? forceUpperCase.booleanValue() : !this.hidden); 
			
			// An unchanged name returns null without a server call. Otherwise the entry is renamed
			// in place and a new item describing it is returned.
			if (!newName.equals(oldName)) {
				final String oldPath = Character.toString('/').concat(VfsPath.joinPaths(this.basePath, oldName));
				final String newPath = Character.toString('/').concat(VfsPath.joinPaths(this.basePath, newName));
				
				this.fileSystem.sftpClient.renameFile(oldPath, newPath);
				result = new SftpFileItem(this.fileSystem, this, this.rootPath, this.basePath, newName, this.attributes, this.canonicalPath);
			}
			return result;
		} else
			return null;
	}
	
	@Override
	public final FileItem createChild(final String name, final Boolean access, final CancelToken token) {
		// Creates a file inside this directory. A null access flag returns null; otherwise it is
		// passed on as noReplace, so true fails on an existing entry.
		try {
			// Check if this FileItem can be used as parent.
			if (!this.itemType.isContainer())
				throw new Exception("SFTPFileItem::createFile> Can't create a file inside this FileItem (not a path).");
			// ---
			
			// Create the new file and return related FileItem.
			return (access == null) ? null : this.fileSystem.createFileItem(this, new VfsPath(this.getPathKey()), encodeSlashes(name), access.booleanValue());
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	@Override
	public final ItemList getCachedChildren(final boolean doSort, final boolean isTemp, final CancelToken token) {
		// Same listing path as listChildren; the sort flag is honoured and the temporary flag is
		// not used here.
		try {
			// Check if this FileItem can be used as parent.
			if (!this.itemType.isContainer())
				throw new Exception("SFTPFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");
			// ---
			
			// Process file list.
			return prepareList(this.fileSystem.listDirectory(this, token), doSort, token);
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	@Override
	public final Object getExtra(final int id) {
		switch (id) {
			case 57344:
				return Integer.valueOf(32768);
			default:
				return super.getExtra(id);
		}
	}
	
	@Override
	public final FileItem openChild(final String name, final Boolean access, final CancelToken token) {
		// Creates a subdirectory with the same rules as createChild: null access returns null and
		// true refuses an existing entry.
		try {
			// Check if this FileItem can be used as parent.
			if (!this.itemType.isContainer())
				throw new Exception("SFTPFileItem::createPath> Can't create a path inside this FileItem (not a path).");
			// ---
			
			// Create the new directory and return related FileItem.
			return (access == null) ? null : this.fileSystem.createDirectoryItem(this, new VfsPath(this.getPathKey()), encodeSlashes(name), access.booleanValue());
			// ---
		} catch (final Throwable thr) {
			throw sneakyThrow(thr);
		}
	}
	
	@Override
	protected final String getRealName() { return VfsPath.joinPaths(this.basePath, this.fileName); }
	
	@Override
	protected final VfsPath getRootPaths() { return new VfsPath(this.basePath); }
	
	@Override
	protected final String getRawName() { return this.fileName; }
	
	@Override
	public final String getPathSegment() {
		// Server path: the canonical path for directories, "/" for the root, otherwise "/"
		// followed by the parent's canonical path joined with the name.
		return (this.canonicalPath != null) ? this.canonicalPath :
			(this.isFileSystem() ? "/" : Character.toString('/').concat(VfsPath.joinPaths(this.rootPath, this.fileName)));
	}
	
	@Override
	public final ItemType getType() { return this.itemType; }
	
	@Override
	public final TreePath getSourceType() { return this.metadata; }
}

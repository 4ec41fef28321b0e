package it.medieval.castle.archive2;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemProvider;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Item access backed by an archive.
 * <p>
 * The archive contents are read through an {@link ArchiveHandler}, which is
 * shared per archive location through the database's open files. Entries are
 * exposed as {@link ArchiveItem} instances.
 * </p>
 */
public final class ArchiveAccess extends BaseItemAccess implements ItemProvider {

	/**
	 * Open archive backing this access session.
	 */
	protected final ArchiveHandler archive;
	
	/**
	 * Chain of archive part items; the last one is the main archive file.
	 */
	protected final ItemChain chunks;
		
	/**
	 * Usage table for the location of this archive.
	 */
	protected final UsageTable index;

	/** archive file item this access was opened on */
	private final FileItem parent;
	
	/** type of archive being accessed */
	private final ArchiveType archiveType;
	
	/** Cache of name to index mappings */
	private final HashMap indexCache;
	
	/**
	 * Creates an access with no archive behind it.
	 * @param provider provider
	 */
	public ArchiveAccess(final AggregatorFileSystem provider) {
		super(provider);
		this.archive = null;
		this.chunks = new ItemChain();
		// With no volume the usage table is the one stored under the null key, so every access
		// built this way shares a single table.
		this.index = ArchiveIndex.indexFor(null);
		this.parent = null;
		this.archiveType = null;
		this.indexCache = new HashMap();
	}

	/**
	 * Archive constructor
	 *
	 * @param chunks chain of archive parts, the last being the main archive file
	 * @param archive the already opened archive handler
	 */
	public ArchiveAccess(final ItemChain chunks, final ArchiveHandler archive) {
		super(chunks.getLast().getDatabase());
		// Stores the given handler under the main archive file's location, replacing any handler
		// already registered there.
		register(chunks.getLast(), archive);
		this.archive = archive;
		this.chunks = chunks;
		this.index = ArchiveIndex.indexFor(chunks.getLast());
		this.parent = null;
		this.archiveType = null;
		this.indexCache = new HashMap();
	}

	/**
	 * Copy constructor used when rebasing.
	 *
	 * @param parentArchive the access being copied
	 * @param chunks the new chunk chain, or null to keep the copied one
	 * @param parent the new archive file item
	 */
	private ArchiveAccess(final ArchiveAccess parentArchive, final ItemChain chunks, final FileItem parent) {
		super(parentArchive.getContext());
		this.archive = parentArchive.archive;
		// A null chain keeps the copied access's chain, so the copy shares the same chain object.
		this.chunks = (chunks == null ? parentArchive.chunks : chunks);
		this.index = parentArchive.index;
		this.parent = parent;
		this.archiveType = parentArchive.archiveType;
		// The handler, usage table and index cache are shared with the copied access, so entries
		// cached by either one are seen by both.
		this.indexCache = parentArchive.indexCache;

		// Registers the shared handler under the new item's location as well, so tryOpen on that
		// location finds it.
		if ((this.archive != null)) {
			FileItem item = this.getItem();
			if (item != null) register(item, this.archive);	// shared
		}

	}

	/**
	 * Creates an access for an archive file, sharing its handler if one is
	 * already registered for its location.
	 *
	 * @param dir the archive file item
	 * @param archType the type of archive being accessed
	 */
	public ArchiveAccess(final FileItem dir, final ArchiveType archType) {
		super(dir.getDatabase());
		this.archive = ArchiveAccess.getOrCreateArchive(dir, archType);
		this.chunks = new ItemChain();
		this.index = ArchiveIndex.indexFor(dir);
		this.parent = dir;
		this.archiveType = archType;
		this.indexCache = new HashMap();
	}

	/**
	 * Returns the handler registered for the item's location, creating and
	 * registering a new one if there is none.
	 */
	private static final ArchiveHandler getOrCreateArchive(final FileItem directory, final ArchiveType archType) {
		Map files = directory.getDatabase().openFiles;
		String physPath = directory.getLocation(Boolean.FALSE);
		ArchiveHandler ret;
		// The lookup and insert happen under one lock on the map, so two callers of this method
		// for one location get the same handler.
		synchronized (files) {
			ret = (ArchiveHandler)files.get(physPath);
			if (ret == null) {
				files.put(physPath, ret = ArchiveTypes.createHandler(archType));
			}
		}
		return ret;
	}

	/**
	 * Opens an already opened archive
	 * @param chain chain of archive parts, the last being the main archive file
	 * @return the access, or null if no open handler is registered for the chain
	 */
	public static final ArchiveAccess tryOpen(final ItemChain chain) {
		if (chain == null) return null;

		FileItem mainArchiveItem = chain.getLast();
		ArchiveHandler ret = (ArchiveHandler)mainArchiveItem.getDatabase().openFiles.get(
			mainArchiveItem.getLocation(Boolean.FALSE)
		);

		if (ret == null) return null;
		// A handler that is registered but no longer open yields null rather than a new access.
		synchronized (ret) {
			if (!ret.isOpen()) return null;
		}
		return new ArchiveAccess(chain, ret);
	}

	/**
	 * Saves an already opened archive
	 *
	 * @param mainArchiveItem file reference to the underlying parent archive
	 * @param archive the archive being registered
	 */
	private static final void register(final FileItem mainArchiveItem, final ArchiveHandler archive) {
		mainArchiveItem.getDatabase().openFiles.put(
			mainArchiveItem.getLocation(Boolean.FALSE),
			archive
		);
	}
	
	/**
	 * Returns the index of the specified entry and caches the value, or -1 if the archive is not ready
	 * @param path path
	 * @return index
	 */
	protected final int indexOf(java.lang.String path) {
		// Nothing is cached while the archive is not ready.
		if (!this.isReady()) return -1;
		synchronized (this.indexCache) {
			Integer xlat = (Integer)this.indexCache.get(path);
			if (xlat == null) {
				// Whatever getEntryIndex returns is cached as is, so later lookups of the same
				// path skip the handler until close clears the cache.
				this.indexCache.put(path, xlat = Integer.valueOf(this.archive.getEntryIndex(path)));
			}
			return xlat.intValue();
		}
	}

	protected final ArchiveAccess rebase(final FileItem oldsrc, final FileItem newsrc, final AbstractMap completed) {
		// The completed map holds each access's result, including null, so an access reached twice
		// is rebased only once.
		if ((completed != null) && completed.containsKey(this)) return (ArchiveAccess)completed.get(this);
		ArchiveAccess ret;

		// An empty chain means the archive was not loaded yet, so only the parent item identifies
		// it.
		if (this.chunks.isEmpty()) {
			FileItem myP = (this.parent == null ? null : this.parent.remap(oldsrc, newsrc, completed));
			if (myP != null) {
				// The same access is returned when the parent is unchanged; a null result means
				// the parent could not be remapped.
				ret = myP == this.parent ? this : new ArchiveAccess(this, (ItemChain)null, myP);
			} else {
				ret = null;
			}

		} else {
			ItemChain nc = this.chunks.remap(oldsrc, newsrc, completed);
			if (nc != null) {
				ret = nc == this.chunks ? this : new ArchiveAccess(this, nc, (FileItem)null);
			} else {
				ret = null;
			}
		}
				
		if (completed != null) completed.put(this, ret);
		return ret;
	}

	@Override
	public final FileItem getItem() {
		// Before load fills the chain this is the parent item; afterwards it is the main archive
		// file.
		return this.chunks.isEmpty() ? this.parent :  (FileItem)this.chunks.getLast();
	}
	
	/**
	 * Retrieves a list of items in a directory
	 *
	 * @param directory directory to search for content within
	 * @return list of directory contents
	 */
	protected final ItemList listChildren(final FileItem directory, final CancelToken token) {
		this.load(token);

		if (!this.isReady()) return null;

		java.lang.String dir = directory.getPathKey();
		// Non-blank keys get a trailing slash so the handler receives a directory prefix, e.g.
		// "docs" becomes "docs/"; a blank root key is kept unchanged.
		dir = VfsPath.isBlank(dir) ? dir : dir + '/';

		java.util.ArrayList files = this.archive.listDirectory(dir, token);
		if (files == null) return null;

		ItemList ret = new ItemList();
		Iterator fx = files.iterator();
		// On cancellation the items gathered so far are returned.
		while (fx.hasNext() && !CancelToken.isCancelledSafely(token)) {
			FileProperties item = (FileProperties)fx.next();
			if (item != null) ret.add(new ArchiveItem(this, directory, item));
		}

		return ret;
	}
	
	/**
	 * Ensures the archive is prepared and ready for
	 * consumption.  Opens it if need be.
	 *
	 * @return true if successful, false otherwise
	 */
	public final boolean load(final CancelToken token) {
		// The handler may already have been opened by another access sharing it; then only this
		// access's empty chain is filled, without reopening.
		if (this.isReady()) {
			if (this.chunks.isEmpty()) {
				ItemList files = ArchiveTypes.listArchive(this.parent, this.archiveType, token);
				if ((files != null) && !CancelToken.isCancelledSafely(token)) this.chunks.appendItems(files);
			}
			return true;
		}
		// Only an access created from an archive file item and type can open the archive.
		if ((this.archive == null) || (this.parent == null) || (this.archiveType == null)) return false;

		boolean ret = false;
		// Opening happens under the handler's lock, the same lock isReady and tryOpen use.
		synchronized (this.archive) {
			ItemList files = ArchiveTypes.listArchive(this.parent, this.archiveType, token);
			if (!CancelToken.isCancelledSafely(token)) {
				ItemChain chain = new ItemChain(files);
				this.archive.extractEntry(chain, token);
				// Parts are appended only after a successful open, so a failed open leaves the
				// chain empty and a later call tries again.
				if (this.archive.isOpen()) {
					this.chunks.appendItems(files);
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Retrieves the list of all entries in the archive.
	 * @return the entries, or null if the archive is not ready.
	 */
	public final List listAll(final CancelToken token) {
		return this.isReady() ? this.archive.listEntries(token) : null;
	}

	/**
	 * Closes this access, clearing the chunk chain and the index cache and
	 * invalidating the archive handler.
	 */
	@Override
	public final void close() throws IOException {
		super.close();
		this.chunks.clear();
		this.indexCache.clear();
		// The handler can be shared through the open files map and rebased copies, so invalidating
		// it here reaches those accesses too.
		if (this.archive != null) this.archive.invalidate();
	}

	@Override
	public final String getLabel() {
		return "\ufdd0abs-arch";
	}
	
	@Override
	public final ItemProvider getItemSource() {
		return this;
	}
	
	@Override
	protected final FileItem getRoot() {
		// The root item has no parent directory and no entry properties.
		return new ArchiveItem(this, null, null);
	}

	/**
	 * Returns true if the underlying archive handler is open and ready for
	 * entry access.
	 *
	 * @return true if the archive is ready; otherwise false.
	 */
	protected final boolean isReady() {
		if (this.archive == null) return false;
		synchronized (this.archive) {
			return this.archive.isOpen();
		}
	}
}

/*
 * Base class for item access objects that resolve relative paths against a shared
 * AggregatorFileSystem. Subclasses supply the root item and a label. findItem builds a key from
 * the root's key plus the path, then looks it up in the aggregator's sessions table under each
 * type prefix in turn. getContext decides which aggregator that is, and the UID methods read it
 * from the same place.
 */
package it.medieval.castle.cache;

import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

public abstract class BaseItemAccess implements Closeable {
	//////////////////////
	// Static member(s) //
	//////////////////////
	
	private static final String[] allTypes = { 
		ItemType.IT_FSYS.toString(), 
		ItemType.IT_PATH.toString(), 
		ItemType.IT_FILE.toString(), 
		ItemType.IT_NONE.toString() 
	};
	/**
	 * Prefixes searched when the caller wants a container item.
	 */
	private static final String[] dirTypes = {
		ItemType.IT_FSYS.toString(), 
		ItemType.IT_PATH.toString()
	};
	/**
	 * Prefixes searched when the caller wants a leaf item.
	 */
	private static final String[] fileTypes = {
		ItemType.IT_FILE.toString(), 
		ItemType.IT_NONE.toString()
	};
	
	////////////////////
	// Member field/s //
	////////////////////
	
	private final AggregatorFileSystem context;
	
	//////////////////////////
	// Contructor interface //
	//////////////////////////
	
	protected BaseItemAccess(AggregatorFileSystem context) {
		super();
		this.context = context;
	}
	
	////////////////////////
	// Abstract method/s //
	////////////////////////
	
	protected abstract FileItem getRoot();
	
	public abstract String getLabel();
	
	//////////////////////
	// Public method/s //
	//////////////////////
	
	public final AggregatorFileSystem getContext() {
		// An instance that is itself an aggregator resolves to itself, whatever context it was
		// built with.
		return ((this instanceof AggregatorFileSystem) ? 
				 (AggregatorFileSystem)this : context);
	}
	
	public ItemProvider getItemSource() {
		// No provider by default; subclasses may override.
		return null;
	}
	
	/////////////////////////
	// Overriden interface //
	/////////////////////////
	
	@Override
	public void close() throws IOException {
		;
	}
	
	//////////////////////
	// Public method/s //
	//////////////////////
	
	public final FileItem findItem(VfsPath relativePath, Boolean isItemLeaf) {
		// Get the root item first...
		final FileItem root = getRoot();
		
		// Is the path a non-empty pathname
		if (!VfsPath.isNullOrEmpty(relativePath)) {
			// Get the aggregator file system
			final String key = root.getKey(Boolean.FALSE) + relativePath.getPath();
			
			// Walk the session table first
			final AggregatorFileSystem fileSystem = getContext();
			// FileItem.NO searches only container prefixes, FileItem.YES only leaf prefixes, and
			// any other value searches all four. The order matters: for all four, an fsys entry
			// wins over a path entry, and so on.
			for (String fs : ((isItemLeaf == FileItem.NO) ? dirTypes : 
						     ((isItemLeaf == FileItem.YES) ? fileTypes : allTypes))) {
				@SuppressWarnings("unchecked")
				final ItemList list = (ItemList)fileSystem.sessions.get(fs + key);
				// An empty list is skipped like a missing one. The most recently added element of
				// the first non-empty list is the result.
				if ((list != null) && (!list.isEmpty()))
					return (FileItem)list.lastElement();
			}
			
			// No luck, item not found
			return null;
		}
		
		// Return the root item as result
		return root;
	}
	
	public final UUID getUid() {
		// The UID comes from the resolved context, so an aggregator reports its own uuid.
		return getContext().uuid;
	}
	
	public final String getUidText() {
		return getContext().uuid.toString();
	}
}

package it.medieval.castle.cache;

import java.util.ArrayList;

/**
 * A list of paths that rejects equal entries and entries that are textual suffixes of one another.
 */
final class PathList extends ArrayList {
	private PathList() { super(); }
	
	PathList(byte unused) {
		this();
	}
	
	// Adds a path to the internal list only if is not added by other path
	@SuppressWarnings("unchecked")
	public final boolean addUnique(Object path) {
		// Null is ignored. If an existing entry ends with the new path, the new path is dropped.
		// If the new path ends with an existing entry, that entry is lengthened in place: "b/c"
		// becomes "a/b/c". The match is plain text, so "ab/c" also overlaps "b/c".
		if (path != null) {
			// Retrieve what is the item type to check
			final boolean isPathType = (path instanceof VfsPath);
			// Makes a VFS path a simple way...
			final String normalized = (isPathType ? path.toString() : null);
			// Check if the current pathname can be added to this list
			for (Object next : this) {
				// Check first if the two object are equals
				if (next.equals(path))
					return false;
				// If the item is also a VfsPath we can fix other strange strings
				if (isPathType) {
					// Pathname of the listed element to check
					final String zipped = next.toString();
					// If the current tested VFS pathname "next" ends with the "path" one
					if (zipped.endsWith(normalized))
						return false;
					// Has in general the "next" a pathname that ends with the name of "path"???
					else if (normalized.endsWith(zipped)) {
						((VfsPath)next).setPath(normalized);
						return false;
					}
				}
			}
			// Add to the list now... this object
			add(path);
			// Has been added to the list
			return true;
		}
		// Nothing to do well with it...
		return false;		
	}
}

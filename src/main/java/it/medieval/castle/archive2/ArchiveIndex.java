package it.medieval.castle.archive2;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.VfsPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Registry of {@link UsageTable}s keyed by item location or volume id.
 */
public final class ArchiveIndex {
	/**
	 * Keys are item locations or volume id strings; the null key holds the table for accesses
	 * without a volume.
	 */
	private static final HashMap indexes = new HashMap();

	/**
	 * Removes all indices and their entry data.
	 */
	public static final void clearAll() {
		synchronized (indexes) {
			indexes.clear();
		}
	}

	/**
	 * Removes the index of the given item and all indices nested below it,
	 * unless the item is linked.
	 *
	 * @param volume volume item.
	 */
	public static final void remove(FileItem volume) {
		// Linked items leave the registry untouched.
		if ((volume == null) || volume.isLinked()) return;
		removeKey(volume.getLocation(Boolean.FALSE));
	}

	/**
	 * Re-associates the volume index starting at oldItem with a new
	 * index prefixed by newItem.
	 *
	 * @param oldItem old volume item.
	 * @param newItem new volume item.
	 */
	public static final void renameVolume(FileItem oldItem, FileItem newItem) {
		if ((oldItem == null) || (newItem == null) || oldItem.isLinked() || newItem.isLinked()) return;
		renameKey(oldItem.getLocation(Boolean.FALSE), newItem.getLocation(Boolean.FALSE));
	}

	/**
	 * Removes an index and all nested indices below it.
	 *
	 * @param key index key.
	 */
	private static final void removeKey(String key) {
		// A null or empty key removes nothing.
		if ((key == null) || "".equals(key)) return;
		// For "a/b" this removes "a/b" and "a/b/c" but not "a/bc".
		String childPrefix = VfsPath.withTrailingSlash(key);
		synchronized (indexes) {
			for (Iterator ix = indexes.keySet().iterator(); ix.hasNext();) {
				String v = (String)ix.next();
				// keys below the prefix belong to nested items and are dropped too
				if ((v != null) && (v.equals(key) || v.startsWith(childPrefix))) ix.remove();
			}
		}
	}

	/**
	 * Re-associates all indexes with oldKey and all nested indices below it
	 * with a new index prefixed by newKey.
	 *
	 * @param oldKey old index key.
	 * @param newKey new index key.
	 */
	public static final void renameKey(String oldKey, String newKey) {
		if ((oldKey == null) || (newKey == null) || newKey.equals(oldKey)) return;
		synchronized (indexes) {
			// The map is rebuilt from a copy because matching keys change during the walk;
			// renaming "a/b" to "x" turns "a/b/c" into "x/c".
			HashMap oldIndexes = new HashMap(indexes);
			String childPrefix = VfsPath.withTrailingSlash(oldKey);
			indexes.clear();
			for (Iterator ix = oldIndexes.entrySet().iterator(); ix.hasNext();) {
				Map.Entry v = (Map.Entry)ix.next();
				String key = (String)v.getKey();

				if ((key != null) && (key.equals(oldKey) || key.startsWith(childPrefix))) {
					indexes.put(newKey + key.substring(oldKey.length()), v.getValue());
				} else {
					indexes.put(key, v.getValue());
				}
			}
		}
	}
	
	/**
	 * Removes the volume index starting at the specified id
	 *
	 * @param id volume id
	 */
	public static final void removeId(UUID id) {
		if (id == null) return;
		removeKey(id.toString());
	}

	/**
	 * Renames the volume index starting at oldId prefixed by newId
	 *
	 * @param oldId old volume id.
	 * @param newId new volume id.
	 */
	public static final void renameId(UUID oldId, UUID newId) {
		if ((oldId == null) || (newId == null)) return;
		renameKey(oldId.toString(), newId.toString());
	}

	/**
	 * Returns the index for the specified volume, creating it if absent
	 *
	 * @param volume volume item
	 * @return index
	 */
	static final UsageTable indexFor(FileItem volume) {
		String key = (volume == null) ? null : volume.getLocation(Boolean.FALSE);
		synchronized (indexes) {
			UsageTable ret = (UsageTable)indexes.get(key);
			// Tables are created on first request and kept until removed or cleared.
			if (ret == null) indexes.put(key, ret = new UsageTable());
			return ret;
		}
	}
}

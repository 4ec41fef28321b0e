/*
 * Local file system for the internal shared storage root. Its aliases are the app's external cache
 * and files folders and, when it lies under the internal root, the external storage path.
 */
package it.medieval.castle.filesystem.local;

import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.ArrayList;

public final class InternalSdStorage extends LocalFileSystem {
	private final static String[] aliases;
	
	static {
		final ArrayList us = new ArrayList();
		final String es;
		
		// Statically initialize aliases
		us.add(StorageLocations.getLocation("\ufdd0cache_ext"));
		us.add(StorageLocations.getLocation("\ufdd0files_ext"));

		// If external memory physically belongs to the same volume containing internal one, add it last
		es = StorageLocations.getLocation("\ufdd0shd-ext");
		
		// A prefix test: for example, an external path starting with the internal root is treated
		// as the same volume and is added last.
		if (es.startsWith(StorageLocations.getLocation("\ufdd0shd-int"))) {
			us.add(es);
		}
		aliases = (String[]) us.toArray(new String[0]);
	}
	
	public InternalSdStorage(final AggregatorFileSystem fileAggregator) {
		super(fileAggregator, StorageLocations.getLocation("\ufdd0shd-int"), aliases);
	}

	@Override
	public final String getLabel() {
		return "\ufdd0shd-int";
	}
}

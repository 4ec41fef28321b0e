/*
 * Local file system rooted at the path StorageLocations holds under this class's own label, with
 * no aliases.
 */
package it.medieval.castle.filesystem.local;

import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

public final class MicroSdStorage extends LocalFileSystem {
	private final static String[] aliases = null;
	
	public MicroSdStorage(final AggregatorFileSystem fileAggregator) {
		super(fileAggregator, StorageLocations.getLocation("\ufdd0rem-msd"), aliases);
	}

	@Override
	public final String getLabel() {
		return "\ufdd0rem-msd";
	}
}

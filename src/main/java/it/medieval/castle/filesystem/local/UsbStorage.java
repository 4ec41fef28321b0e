/*
 * Local file system rooted at the path StorageLocations holds under this class's own label, with
 * no aliases.
 */
package it.medieval.castle.filesystem.local;

import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

public final class UsbStorage extends LocalFileSystem {
	private final static String[] aliases = null;
	
	public UsbStorage(final AggregatorFileSystem fileAggregator) {
		super(fileAggregator, StorageLocations.getLocation("\ufdd0rem-usb"), aliases);
	}

	@Override
	public final String getLabel() {
		return "\ufdd0rem-usb";
	}
}

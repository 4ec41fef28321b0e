/*
 * Holds what one dialog needs for a copy or move: the pages involved, the item, the storage
 * channel used to find the browser session, and the listing.
 */
package it.medieval.castle.gui;

import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.Page;

public final class PendingTransfer {

	public final Page firstFolder;
	public final FileItem fileItem;
	public final Page secondFolder;
	public final ServiceChannel storage;
	/**
	 * Not final because CopyMoveDialog swaps in the current clipboard content.
	 */
	public ItemList listing;
	
	public PendingTransfer(Page firstFolder, FileItem fileItem, Page secondFolder, 
		ServiceChannel storage, ItemList listing) {
		this.firstFolder = firstFolder;
		this.fileItem = fileItem;
		this.secondFolder = secondFolder;
		this.storage = storage;
		this.listing = listing;
	}
	
}

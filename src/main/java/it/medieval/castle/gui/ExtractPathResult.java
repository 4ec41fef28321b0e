package it.medieval.castle.gui;

import android.app.Activity;
import android.content.Intent;
import it.medieval.castle.R;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.archive2.ArchiveTypes;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.Iterator;

/**
 * Routes back the destination path request.
 */
public final class ExtractPathResult extends ActivityResultRouter {

	/**
	 * Item affected by the request.
	 */
	public final Page item;
	
	/**
	 * Listing to extract.
	 */
	public final ItemList listing;
	
	/**
	 * @param item
	 *    Item that requested a destination path.
	 * @param listing
	 *    Listing to extract after choosing the destination.
	 */
	private ExtractPathResult(Page item, ItemList listing) {
		this.item = item;
		this.listing = listing;
	}
	
	/**
	 * Creates a new callback for items using {@link Page} as owner.  
	 * 
	 * @param launcher
	 *    Activity that launches the new activity request.
	 * @param item
	 *    Item that requested a destination path.
	 * @param listing
	 *    Listing to extract after choosing the destination.
	 */
	public final static void start(Activity launcher, Page item, ItemList listing) {
		int requestCode;
		
		// Ensure the listing has something to extract
		if (isExtractable(listing, true)) {
			requestCode = ActivityResultRouter.register(new ExtractPathResult(item, listing));
			launcher.startActivityForResult(A_AmbientSelectPath.createIntent(launcher, item), requestCode);
		} else 
			MessageDialog.showDialog(launcher, R.string.dl_cantExtract_title, R.string.dl_cantExtract_text, R.drawable.ic_request, null);
	}
	
	/**
	 * Checks whether the given listing is non-empty and contains at least one item
	 * that can be extracted.
	 * 
	 * @param listing
	 *    Listing.
	 * @param lookInsideArchives
	 *    Set to <code>true</code> to also accept a single selected item with a
	 *    known archive type.
	 * @return
	 *    <code>true</code> if the listing can be extracted.
	 */
	private static boolean isExtractable(ItemList listing, boolean lookInsideArchives) {
		FileItem item;
		Iterator iterator;
		
		if ((listing == null) || listing.isEmpty())
			return (false);
		// A single file with a known archive type qualifies even when hasArchive() is false for
		// it.
		if (lookInsideArchives && (listing.size() == 1)) {
			// The listing must hold FileItem objects, otherwise this cast throws
			// ClassCastException.
			item = (FileItem)listing.firstElement();
			if ((item != null) && item.getType().isLeaf() && ArchiveTypes.getItemArchiveType(item) != null)
				return (true);
		}
		iterator = listing.iterator();
		while (iterator.hasNext()) {
			item = (FileItem)iterator.next();
			// Otherwise any non-null entry with hasArchive() qualifies. Null entries are skipped.
			if ((item != null) && item.hasArchive())
				return (true);
		}
		return (false);
	}

	/**
	 * Called by <tt>A_Ambient.onActivityResult()</tt> when the activity requested
	 * for a destination path choice returns a result.
	 */
	@Override
	public final void onActivityResult(A_Ambient activity, int resultCode, Intent result) {
		TypedPreferences parms;
		ArchiveType archType;
		FileItem entry;
		String filePath, uriString;
		
		if ((resultCode == Activity.RESULT_OK) && (result != null)) {
			// Get the directory Uri and its path
			uriString = filePath = null;
			if (result.hasExtra("file_uri"))
				uriString = result.getStringExtra("file_uri");
			if (result.hasExtra("file_path"))
				filePath = result.getStringExtra("file_path");
			// Both the directory Uri and its path are required, otherwise nothing happens.
			if ((uriString != null) && (filePath != null)) {
				parms = new TypedPreferences();
				parms.put("file_uri", uriString);
				parms.put("file_path", filePath);
				
				// Perform either a "extract from archive" or a "extract from folder" task,
				// determined by the number of files in the listing
				if ((listing != null) && (listing.size() == 1)) {
					entry = (FileItem)listing.firstElement();
					archType = ArchiveTypes.getItemArchiveType(entry);
					if (archType != null) {
						parms.put("arch_type", archType);
						parms.put("file_item", entry);
						if (item.getState().runTask(activity.getDelegate(), OperationType.OP_FILE_ARCHIVE_OPEN, parms))
							return;
					}
				}
				
				// Extract from a list of files
				if (isExtractable(listing, false)) {
					parms.put("file_listing", listing);
					item.getState().runTask(activity.getDelegate(), OperationType.OP_FILE_EXTRACT, parms);
				}
			}
		}
	}
}

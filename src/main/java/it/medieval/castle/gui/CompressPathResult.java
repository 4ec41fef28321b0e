package it.medieval.castle.gui;

import android.app.Activity;
import android.content.Intent;

import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

/**
 * Routes the results back from compressed archive path choice.
 */
public final class CompressPathResult extends ActivityResultRouter {

	/**
	 * Item affected by the request.
	 */
	public final Page item;
	
	/**
	 * Listing to compress into a new archive.
	 */
	public final ItemList listing;
	
	/**
	 * @param item
	 *    Item that requested a compressed archive path.
	 * @param listing
	 *    Listing choose to compress with the upcoming choice.
	 */
	private CompressPathResult(Page item, ItemList listing) {
		this.item = item;
		this.listing = listing;
	}
	
	/**
	 * Creates a new callback and starts an activity for result.
	 * 
	 * @param launcher
	 *    Activity that launches the new activity request.
	 * @param item
	 *    Item that requested a compressed archive path.
	 * @param listing
	 *    Listing choose to compress with the upcoming choice.
	 */
	public final static void start(Activity launcher, Page item, ItemList listing) {
		int requestCode;
		
		// Registered before launching so the code is mapped by the time a result can arrive.
		requestCode = ActivityResultRouter.register(new CompressPathResult(item, listing));
		launcher.startActivityForResult(A_AmbientSelectPath.createIntent(launcher, item), requestCode);
	}
	
	/**
	 * Called by <tt>A_Ambient.onActivityResult()</tt> when the activity requested
	 * for a compressed file "save-as" choice returns a result.
	 */
	@Override
	public final void onActivityResult(A_Ambient activity, int resultCode, Intent result) {
		TypedPreferences parms;
		String filePath;
		
		// A cancelled choice or a missing result Intent does nothing.
		if ((resultCode == Activity.RESULT_OK) && (result != null)) {
			filePath = null;
			if (result.hasExtra("file_path"))
				filePath = result.getStringExtra("file_path");
			// Without a "file_path" extra no task is started.
			if (filePath != null) {
				// Start the compress task with the chosen path
				parms = new TypedPreferences();
				parms.put("file_path", filePath);
				parms.put("file_listing", listing);
				// Whether the task was accepted is not checked.
				item.getState().runTask(activity.getDelegate(), OperationType.OP_FILE_COMPRESS_PARM, parms);
			}
		}
	}
}

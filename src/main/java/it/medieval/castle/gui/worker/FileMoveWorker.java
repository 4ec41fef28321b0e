package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

/**
 * Validates the move or copy parameters; is_move defaults to false when absent.
 */
final class FileMoveWorker extends StatsWorker {

	// Custom fields
	private final boolean isMove;
	private final FileItem targetItem;
	private final ItemList sourceListing;
	
	// Constructor
	FileMoveWorker(final Page[] ambients, final BatchCallback callback, final OperationType opType, final TypedPreferences pref, final boolean retain) {
		super(ambients, callback, opType, pref, retain);
		isMove = (params != null) ? params.getBooleanOrDefault("is_move", false).booleanValue() : false;
		targetItem = (params == null) ? null : (FileItem)params.get("file_item");
		sourceListing = (params != null) ? (ItemList)params.get("file_listing") : null;
	}
	
	@Override
	protected final Throwable runInBackground(final Void ... params) {
		Throwable exc = null;
		// Validation failures and interrupts are returned, not thrown, so onFinished shows them as
		// errors.
		try {
			//  Test (target item)
			if (targetItem == null || targetItem.getType() == ItemType.IT_NONE)
				throw new Exception("Target file item is null or invalid (parameter).");
			
			// Test (file listing)
			if (sourceListing == null || sourceListing.isEmpty())
				throw new Exception("Source file listing is null or empty (parameter).");
			
			// Run test
			Thread.sleep(30000L);

			// Done
			return exc;
		} catch (Throwable ign) {
			exc = ign;
			return exc;
		}
	}
	
	@Override
	public final BaseFragment createFragment(final Page ambient) {
		if (!this.containsTarget(ambient)) return null;
		return MoveConfirmDialog.newInstance(taskId, ambient, this.getPendingProgress(ambient), isMove);
	}

	@Override
	protected final void onFinished(final Throwable result) {
		
		// Error
		if (result != null)
			showErrorNotice(R.string.wr_error, result);
		super.onFinished(result);
	}
	
	@Override
	protected final void onError(final Throwable result) {
		
		// Error
		if (result != null)
			showErrorNotice(R.string.wr_error, result);
		super.onError(result);
	}
}

/*
 * Base for handlers whose drop targets are file items. Subclasses resolve the item for a view with
 * findItem, and this class rates it and performs the drop using the source page supplied through
 * SourceDragHandler.
 */
package it.medieval.castle.gui.drag;

import android.view.View;

import it.medieval.castle.R;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.ItemActionDialog;
import it.medieval.castle.gui.ListingInfo;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.cache.FileItem;

abstract class ItemDragHandler extends SourceDragHandler {
	
	
	
	
	//
	public ItemDragHandler(final Page source, final boolean continuous) {
		super(source, continuous);
	}


	/*======================================================================================*/
	
	// ===================================== PRIVATE =======================================
	
	protected abstract FileItem findItem(final View dragView);

	
	/*======================================================================================*/
	
	// ===================================== OVERRIDE ======================================
	
	@Override
	protected final DragFeedbackEntry createFeedback(final View viewUnder, final ListingInfo source) {
		final FileItem target = findItem(viewUnder);
		// A view with no item gives a FALSE flag, so it can never receive a drop.
		if (target != null) {
			// A FALSE extra defers to BookmarkDragHandler. Otherwise writable decides both the flag
			// and the message.
			if (target.getExtra(57349) == Boolean.FALSE)
				return BookmarkDragHandler.feedbackFor(target, source);
			else {
				// Example: a writable item yields TRUE with the open-to-where tip, which allows
				// the drop; a read-only one yields FALSE with the open-this tip, so DragHandler
				// refuses the drop.
				final boolean writable = target.isWritable();
				return new DragFeedbackEntry(
						writable,
						(writable ? R.string.drag_string_tip_open_to_where : R.string.drag_string_tip_open_this),
						target.getFullName());
			}
        }
		else
			return new DragFeedbackEntry(false, R.string.drag_string_tip_cant_see);
	}
	
	@Override
	protected final boolean dropOn(
			final View toView,
			final A_Ambient ambient,
			final Page data, // Dropped data
			final Page target, // Destination
			final ListingInfo source) {
		// The item is resolved again from the view under the drop; target is the page returned by
		// getTarget, which SourceDragHandler fixes to the source page.
		final FileItem dragged = findItem(toView);
		if (dragged != null) {
			// Try to perform the drag'n'drop to the opened/loaded file otherwise show the action dialog
			if (dragged.getExtra(57349) == Boolean.FALSE)
				return BookmarkDragHandler.performDrop(dragged, ambient, data, target, source);
			else {
				ItemActionDialog.newInstance(
						/*from:*/target, /*this file:*/dragged, /*source for action:*/data,
		    			/*where is the listing:*/source.connection, source.listing).showDialog(ambient.getFragmentManager());
				// True reports the drop as handled; the action is chosen in the dialog.
				return true;
			}
		}
		else
			return false;
	}


	/*======================================================================================*/
}

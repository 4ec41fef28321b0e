/*
 * Drag handler for action buttons and tabs that stand for pages. It rates a dragged listing
 * against the directory currently shown by the action's page. On a drop it either hands off to
 * BookmarkDragHandler or opens an ItemActionDialog. createFeedback and dropOn resolve the same
 * action, page and directory, so the flag that let DragHandler allow the drop matches the branch
 * taken here.
 */
package it.medieval.castle.gui.drag;

import android.view.View;

import it.medieval.castle.R;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.ItemActionDialog;
import it.medieval.castle.gui.ListingInfo;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.widget.ActionAbs;
import it.medieval.castle.gui.widget.ActionBtn;
import it.medieval.castle.gui.widget.ActionTab;
import it.medieval.castle.cache.FileItem;

public final class ActionDragHandler extends DragHandler {
	
	
	/*======================================================================================*/
	
	// ===================================== OVERRIDE ======================================
	
	@Override
	protected final DragFeedbackEntry createFeedback(final View viewUnder, final ListingInfo source) {
		// The view under the drag is either an ActionBtn itself or a view carrying the action in
		// its tag, the two cases accepts lets through.
		final ActionAbs action = ((viewUnder instanceof ActionBtn) ? ((ActionBtn)viewUnder) : ((ActionAbs)viewUnder.getTag()));
        final BasePage page = action.getCurrentPage().getState();
		// Refusals are checked in order (no loadable page, page not ready, page busy), and each
		// returns a FALSE flag with its own message.
		if (!(page instanceof LoadablePage)) // Check if can be processed
		    return new DragFeedbackEntry(false, R.string.drag_cant_go_there);
		//
		final LoadablePage viewPage = (LoadablePage)page;
		if (!viewPage.isReady())
			return new DragFeedbackEntry(false, R.string.drag_cant_go_it_is_loading);
		if (viewPage.isRunningNow())
			return new DragFeedbackEntry(false, R.string.drag_cant_go_it_is_grinding);
		// Check the item shown by the page
        final FileItem target = viewPage.getCurrentResult().navigation.getCurrentDir();
	    // A FALSE extra defers to BookmarkDragHandler. No item gives a neutral flag, and an item with
	    // info allows the drop.
	    if ((target != null) && (target.getExtra(57349) == Boolean.FALSE))
	    	return BookmarkDragHandler.feedbackFor(target, source);
	    else if (target == null)
	    	return new DragFeedbackEntry(null, R.string.drag_tip_insert_list, action.getTitle(), null);
	    else if (target.isWritable())
	    	return new DragFeedbackEntry(true, R.string.drag_tip_insert_test, action.getTitle(), target.getFullName());
	    else
	    	return new DragFeedbackEntry(false, R.string.drag_tip_insert_list, action.getTitle(), target.getFullName());
	}
	
	@Override
	protected final boolean accepts(final View dragView) {
		// Only action buttons and views tagged with an ActionTab take part; a null view is
		// refused.
		return ((dragView != null) && ((dragView instanceof ActionBtn) || (dragView.getTag() instanceof ActionTab)));
	}
	
	@Override
	protected final Page getTarget(final View dragView) {
		final ActionAbs action = ((dragView instanceof ActionBtn) ? ((ActionBtn)dragView) : ((ActionAbs)dragView.getTag()));
		return action.getCurrentPage();
	}
	
	@Override
	protected final boolean dropOn(
			final View toView,
			final A_Ambient ambient,
			final Page data, // Dropped data
			final Page target, // Destination
			final ListingInfo source) {
		final ActionAbs action = ((toView instanceof ActionBtn) ? ((ActionBtn)toView) : ((ActionAbs)toView.getTag()));
        final BasePage page = action.getCurrentPage().getState();
		if (!(page instanceof LoadablePage))
		    return false;
        // The directory is looked up again rather than carried over, because DragHandler passes
        // only the view and recomputes feedback at the drop point.
        final FileItem targetFile = ((LoadablePage)page).getCurrentResult().navigation.getCurrentDir();
	    //
        if ((targetFile != null) && (targetFile.getExtra(57349) == Boolean.FALSE)) {
		    // Try to perform the drag'n'drop from the list to the opened/loaded file
        	return BookmarkDragHandler.performDrop(targetFile, ambient, data, target, source);
	    }
        else {
	        // Otherwise show the action dialog
        	ItemActionDialog.newInstance(
        			/*from:*/target, /*this file:*/targetFile, /*source for action:*/data,
        			/*where is the listing:*/source.connection, source.listing).showDialog(ambient.getFragmentManager());
        	// True reports the drop as handled; the action itself is picked later in the dialog.
        	return true;
        }
	}


	/*======================================================================================*/
}

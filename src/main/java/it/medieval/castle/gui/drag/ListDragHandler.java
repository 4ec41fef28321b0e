/*
 * Continuous drag handler for explorer list views. It maps the pointer to a visible child, lets
 * ListEdgeScroller scroll the list, highlights only when autoScroll returns true, and resolves
 * items through the list's adapter. The adapters are captured in accepts at drag start and read by
 * findTarget and findItem for the rest of that drag.
 */
package it.medieval.castle.gui.drag;

import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.file_explorer.ExplorerListView;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.file_explorer.FileExplorerAdapter;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.gui.file_explorer.TFileView;
import it.medieval.castle.cache.FileItem;

public final class ListDragHandler extends ItemDragHandler {
	
	
	
	
	// Vars
	private final ListEdgeScroller scrollHelper;
	private FileSelectionAdapter fileAdapter;
	private FileExplorerAdapter listingAdapter;
	
	//
	public ListDragHandler(final Page dragPage) {
		super(dragPage, true);
        //
		scrollHelper = new ListEdgeScroller();
	}
	
	
	/*======================================================================================*/
	
	// ====================================== OVERRIDE =====================================
	
	@Override
	protected final Integer findTarget(final View dragView, final DragEvent event) {
		// Example: a point over adapter position 12 with position 10 first visible gives child
		// index 2, the form findChildAt expects.
		final AbsListView listView = (AbsListView)dragView;
		// Find on what file the drop has been performed
		final int pointToPos =
			listView.pointToPosition(
		        Math.round(event.getX()),
		        Math.round(event.getY()));
		// Not over any item
		if (pointToPos == AdapterView.INVALID_POSITION)
			return (dragView instanceof TFileView) ? null : -1;
		// Rules of drag and drop, perform drop only on files not on folders
		if (fileAdapter != null) {
			// Check if the drop has been performed on a 'file' (not on a folder)
			final FileItem dropOn = fileAdapter.getItemAt(pointToPos);
			// With a FileSelectionAdapter, a missing item or a container falls back to the whole
			// list rather than the row; with only a FileExplorerAdapter every row counts.
			if ((dropOn == null) || dropOn.getType().isContainer())
				return -1;
		}
		//
		return (pointToPos - listView.getFirstVisiblePosition());
	}
	
	@Override
	protected final boolean accepts(final View dragView) {
		if (!(dragView instanceof ExplorerListView) || !(dragView instanceof AbsListView))
			return false;
		//
		final ListAdapter adapter = ((AbsListView)dragView).getAdapter();
		// Both fields are reset at every drag start, so a list whose adapter changed is rated
		// afresh; the drag is accepted only if ListEdgeScroller attaches.
		fileAdapter = (adapter instanceof FileSelectionAdapter) ? (FileSelectionAdapter)adapter : null;
		listingAdapter = (adapter instanceof FileExplorerAdapter) ? (FileExplorerAdapter)adapter : null;
		if ((fileAdapter != null) || (listingAdapter != null))
			return scrollHelper.attach((AbsListView)dragView);
		//
		return false;
	}
	
	@Override
	protected final boolean canHighlight(final View dragView, final DragEvent event) {
		return scrollHelper.autoScroll((AbsListView)dragView, event.getY());
	}
	
	@Override
	protected final void onDragEnded(final View dragView) {
		// Runs on exit as well as at drag end, releasing the scroller each time.
		scrollHelper.detach((AbsListView)dragView);
	}
	
	@Override
	protected final FileItem findItem(final View dragView) {
		final Object dragged = dragView.getTag();
		// The tag decides first. The list itself, reached when findTarget returned -1, falls back
		// to the selection adapter's current item.
		return
			(dragged instanceof FileItem) ? (FileItem)dragged :
			(dragged instanceof ExplorerNode) ? ((ExplorerNode)dragged).getItem() :
			    (((dragView instanceof AbsListView) && (fileAdapter != null)) ?
			    fileAdapter.getCurrentItem() :
			    null);
	}
		
	
	/*======================================================================================*/
}

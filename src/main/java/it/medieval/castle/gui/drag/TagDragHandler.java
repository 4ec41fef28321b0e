/*
 * Non-continuous handler for views whose tag is a FileSelectionAdapter or a PathListAdapter. The
 * default findTarget makes the whole view the target, and the item rated and dropped on is that
 * adapter's current item.
 */
package it.medieval.castle.gui.drag;

import android.view.View;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.PathListAdapter;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.cache.FileItem;

public final class TagDragHandler extends ItemDragHandler {
	
	
	
	
	//
	public TagDragHandler(final Page dragPage) {
		super(dragPage, false);
	}
	
	
	/*======================================================================================*/
	
	// ===================================== OVERRIDE ======================================
	
	@Override
	protected final FileItem findItem(final View dragView) {
		final Object dragged = dragView.getTag();
		// A tag of any other type gives no item, which ItemDragHandler rates as a refused target.
		return
			(dragged instanceof FileSelectionAdapter) ? ((FileSelectionAdapter)dragged).getCurrentItem() :
			(dragged instanceof PathListAdapter) ? ((PathListAdapter)dragged).getCurrentItem() :
				null;
	}
	
	@Override
	protected final boolean accepts(final View dragView) {
		// A null view or any other tag refuses the drag at its start.
		final Object target = (dragView == null) ? null : dragView.getTag();
		return
			(target instanceof FileSelectionAdapter) ||
			(target instanceof PathListAdapter);
	}
	
	
	/*======================================================================================*/
}

package it.medieval.castle.gui.file_explorer;

import android.content.Context;

import it.medieval.castle.gui.dialog.EnabledControl;

/**
 * A zoomable list of an explorer page (files or folder tree).
 */
public interface ExplorerListView extends ZoomControl, EnabledControl
	{
	ItemView createItemView( Context context, ExplorerListAdapter adapter );

	/** wires pinch zoom, and with isItem long press and drag, to the callback; null removes them */
	void setDragEnabled( DragCallback callback, boolean isItem );

	/** true when the given convert view can be reused by this list */
	boolean isSelectable( Object convertView );

	/** restores the zoom state written by getCurrentPath() */
	boolean matchesFilter( String filter );

	void setScrollPosition( int position );

	void resetScroll();

	/** the zoom state as text */
	String getCurrentPath();
	}

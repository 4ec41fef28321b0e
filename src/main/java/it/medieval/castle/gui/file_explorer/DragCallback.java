package it.medieval.castle.gui.file_explorer;

import android.view.ScaleGestureDetector;
import android.widget.AbsListView;

/**
 * Receives the gestures of an explorer list: pinch (scale), long press (picked) and long press
 * followed by a move (dragged). A position of -1 means the list itself.
 */
public interface DragCallback extends ScaleGestureDetector.OnScaleGestureListener
	{
	void onItemPicked( AbsListView view, int position );

	void onItemDragged( AbsListView view, int position );
	}

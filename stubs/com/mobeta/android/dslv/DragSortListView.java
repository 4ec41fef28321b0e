package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import it.medieval.castle.gui.file_explorer.XFileViewList;

/**
 * Small stand-in for the drag-sort list view: a list whose rows are reordered by dragging
 * their handle; its controller (DragSortController) tracks the drag and the drop goes to the adapter when it
 * implements the drop listener (n). As the app's lists do, it is a file list view (XFileViewList: rows,
 * zoom, thumbnails); while it is enabled, its controller sees each touch before any touch listener set later (pinch zoom).
 */
public class DragSortListView extends XFileViewList {

	private n dropListener;
	private DragSortController controller;
	boolean dragEnabled;

	public DragSortListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		dropListener = (adapter instanceof n) ? (n) adapter : null;
		super.setAdapter(adapter);
	}

	/** Sets the controller that draws the dragged row. */
	public void setFloatViewManager(final DragSortController controller) {
		this.controller = controller;
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		return ((controller != null) && isEnabled() && controller.onTouch(this, ev)) || super.dispatchTouchEvent(ev);
	}

	/** Enables dragging. */
	public void c() {
		dragEnabled = true;
	}

	/** Moves a row, as a finished drag does. */
	final void drop(final int from, final int to) {
		if (dragEnabled && (dropListener != null) && (from != to))
			dropListener.a(from, to);
	}
}

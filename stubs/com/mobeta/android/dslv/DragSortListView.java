package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Small stand-in for the drag-sort list view: a ListView whose rows are reordered by dragging
 * their handle; its controller (DragSortController) tracks the drag and the drop goes to the adapter when it
 * implements the drop listener (n).
 */
public class DragSortListView extends ListView {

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

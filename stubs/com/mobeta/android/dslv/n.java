package com.mobeta.android.dslv;

/**
 * Stand-in for the drag-sort list's drop listener: a(from, to) moves the row at from to to. An
 * adapter that implements it is registered by DragSortListView.setAdapter.
 */
public interface n {

	void a(int from, int to);
}

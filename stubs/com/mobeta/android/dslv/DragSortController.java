package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Small stand-in for the drag-sort controller: a touch that starts on a row's drag handle picks the
 * row up (shown in the background colour), and releasing it over another row drops it there.
 */
public class DragSortController implements View.OnTouchListener {

	private final DragSortListView list;
	private int handleId, color, from = AdapterView.INVALID_POSITION;
	private boolean sortEnabled;
	private View dragged;
	private Drawable background;

	public DragSortController(final DragSortListView list) {
		this.list = list;
	}

	/** Drags start only on the handle: the one mode of this controller. */
	public void a() {
	}

	/** Sets the id of the drag handle view inside a row. */
	public void a(final int id) {
		handleId = id;
	}

	/** Sets the colour of the row being dragged. */
	public void setBackgroundColor(final int color) {
		this.color = color;
	}

	/** Enables reordering. */
	public void a(final boolean enabled) {
		sortEnabled = enabled;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent ev) {
		final int x = (int) ev.getX(), y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			final int pos = list.pointToPosition(x, y);
			if (!sortEnabled || (pos == AdapterView.INVALID_POSITION))
				return false;
			final View row = list.getChildAt(pos - list.getFirstVisiblePosition());
			final View handle = (row == null) ? null : row.findViewById(handleId);
			final Rect hit = new Rect();
			if (handle == null)
				return false;
			handle.getHitRect(hit);
			for (View p = (View) handle.getParent(); (p != row) && (p != null); p = (View) p.getParent())
				hit.offset(p.getLeft(), p.getTop());
			hit.offset(row.getLeft(), row.getTop());
			if (!hit.contains(x, y))
				return false;
			from = pos;
			dragged = row;
			background = row.getBackground();
			row.setBackgroundColor(color);
			return true;
		case MotionEvent.ACTION_MOVE:
			return from != AdapterView.INVALID_POSITION;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (from == AdapterView.INVALID_POSITION)
				return false;
			int to = list.pointToPosition(x, y);
			if (to == AdapterView.INVALID_POSITION)
				to = (y < 0) ? 0 : list.getCount() - 1;
			dragged.setBackground(background);
			if (ev.getActionMasked() == MotionEvent.ACTION_UP)
				list.drop(from, to);
			from = AdapterView.INVALID_POSITION;
			dragged = null;
			return true;
		}
		return false;
	}
}

/*
 * Horizontal scroller that defers fullScroll requests and saved scroll positions until its next
 * layout, when child sizes are known. onLayout first tries a snapshot restored from a Bundle. It
 * applies a pending full scroll only if no snapshot was used. Touches are ignored while disabled.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class PBCHorizontalScrollView extends HorizontalScrollView {

	private final AtomicInteger pendingScroll;
	private final AtomicReference<ScrollSnapshot> savedState;

	public PBCHorizontalScrollView(Context context) {
		super(context);
		this.pendingScroll = new AtomicInteger();
		this.savedState = new AtomicReference<ScrollSnapshot>();
	}

	public PBCHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.pendingScroll = new AtomicInteger();
		this.savedState = new AtomicReference<ScrollSnapshot>();
	}

	public PBCHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.pendingScroll = new AtomicInteger();
		this.savedState = new AtomicReference<ScrollSnapshot>();
	}

	//
	//	Save and restore state methods

	public final void restoreState(Bundle savedState) {
		// The snapshot waits until the next onLayout consumes it.
		if (savedState != null && savedState.containsKey("state_pbc")) {
			this.savedState.set((ScrollSnapshot) savedState.getSerializable("state_pbc"));
		}
	}

	public final void saveState(Bundle state) {
		if (state != null) {
			state.putSerializable("state_pbc", ScrollSnapshot.snapshot(this));
		}
	}

	//
	//	Override fullScroll in order to intercept pending scrolls

	@Override
	public final boolean fullScroll(int direction) {
		// Records the direction instead of scrolling. Only the first request since the last layout
		// is kept: 0 means none is pending, and the framework's focus direction constants are
		// nonzero. Returns whether the request was recorded, not whether it scrolled.
		return this.pendingScroll.compareAndSet(0, direction);
	}

	//
	//	On layout, intercepts pending saved state or scrolling position

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Both pending values are taken and cleared, so each is applied at most once.
		ScrollSnapshot savedState = this.savedState.getAndSet(null);
		int pendingScroll = this.pendingScroll.getAndSet(0);

		if (savedState != null) {
			ScrollSnapshot view = ScrollSnapshot.snapshot(this);
			// The saved position is used only when child width and maximum scroll amount match the
			// current layout. Otherwise it is dropped, and any pending full scroll runs instead.
			if (view != null && view.childWidth == savedState.childWidth  && view.maxScrollAmount == savedState.maxScrollAmount) {
				this.setScrollX(savedState.scrollX);
				pendingScroll = 0;
			}
		}
		if (pendingScroll != 0) {
			// Calls the superclass directly, because this class's fullScroll would only queue the
			// request again.
			super.fullScroll(pendingScroll);
		}
	}

	//
	//	Prevent touch events from passing-through when the component is disabled

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		return this.isEnabled() ? super.onTouchEvent(ev) : false;
	}
}

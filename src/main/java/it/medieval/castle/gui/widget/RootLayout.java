package it.medieval.castle.gui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Panel of one page slot: a touch anywhere inside reports the slot (the Integer tag) to the
 * callback, and is then handled by the panel's children as usual.
 */
public final class RootLayout extends FrameLayout {

	private IntCallback callback;

	public RootLayout(final Context context) { super(context); }
	public RootLayout(final Context context, final AttributeSet attrs) { super(context, attrs); }

	public final void setCallback(final IntCallback callback) {
		this.callback = callback;
	}

	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent ev) {
		if ((ev.getActionMasked() == MotionEvent.ACTION_DOWN) && (callback != null) && (getTag() instanceof Integer))
			callback.onValueChanged(((Integer) getTag()).intValue());
		return super.onInterceptTouchEvent(ev);
	}
}

package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Small stand-in for the support library's ViewPager, under the names the app calls: pages side by
 * side, one shown at a time, moved by a horizontal drag that snaps to the nearest page.
 */
public class ViewPager extends ViewGroup {

	private aa adapter;
	private bo listener;
	private int current, margin, state;
	private float downX, lastX;
	private boolean dragging;
	private final int touchSlop;

	public ViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Sets the page change listener. */
	public void a(final bo listener) {
		this.listener = listener;
	}

	/** Sets the adapter and adds its pages that are not children yet. */
	public void a(final aa adapter) {
		this.adapter = adapter;
		for (int i = 0; i < adapter.a(); i++) {
			final Object page = adapter.a(i);
			if ((page instanceof View) && (((View) page).getParent() != this))
				addView((View) page);
		}
		requestLayout();
	}

	/** The adapter. */
	public aa a() {
		return adapter;
	}

	/** Keeps every page laid out: this pager never drops one. */
	public void c() {
	}

	/** Sets the gap between pages, in pixels. */
	public void b(final int pixels) {
		margin = pixels;
		requestLayout();
	}

	/** The current page. */
	public int b() {
		return current;
	}

	/** Shows a page; the smooth flag is not used. */
	public void a(final int index, final boolean smooth) {
		final int count = (adapter == null) ? 0 : adapter.a();
		if (count <= 0)
			return;
		final int target = Math.max(0, Math.min(count - 1, index));
		scrollTo(target * (getWidth() + margin), 0);
		if (target != current) {
			current = target;
			if (listener != null)
				listener.a(target);
		}
	}

	private View pageAt(final int index) {
		final Object page = adapter.a(index);
		for (int i = 0; i < getChildCount(); i++)
			if (adapter.a(getChildAt(i), page))
				return getChildAt(i);
		return null;
	}

	@Override
	protected void onMeasure(final int widthSpec, final int heightSpec) {
		setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
		final int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		final int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(w, h);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int width = r - l;
		for (int i = 0; (adapter != null) && (i < adapter.a()); i++) {
			final View page = pageAt(i);
			if (page != null)
				page.layout(i * (width + margin), 0, i * (width + margin) + width, b - t);
		}
		scrollTo(current * (width + margin), 0);
	}

	private void setState(final int newState) {
		if ((state != newState) && (listener != null))
			listener.b(newState);
		state = newState;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = lastX = ev.getX();
			dragging = false;
		} else if ((ev.getActionMasked() == MotionEvent.ACTION_MOVE) && (Math.abs(ev.getX() - downX) > touchSlop)) {
			dragging = true;
			lastX = ev.getX();
			setState(1);
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final int page = getWidth() + margin;
		if ((adapter == null) || (page <= 0))
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			final int max = (adapter.a() - 1) * page;
			scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - ev.getX()))), 0);
			lastX = ev.getX();
			setState(1);
			if (listener != null)
				listener.a(getScrollX() / page, (getScrollX() % page) / (float) page);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			a((getScrollX() + page / 2) / page, true);
			scrollTo(current * page, 0);
			setState(0);
			return true;
		}
		return false;
	}
}

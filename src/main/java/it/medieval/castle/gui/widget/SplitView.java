package it.medieval.castle.gui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two panes (its two children) side by side or one above the other, as the orientation says, with
 * a divider between them that is dragged to move the split. The second pane can be hidden and
 * shown, with an animation if asked; reversed puts the second pane first.
 */
public final class SplitView extends LinearLayout implements ValueAnimator.AnimatorUpdateListener, View.OnTouchListener {

	View secondPane, divider;
	final AtomicBoolean animating = new AtomicBoolean();

	private View firstPane;
	private float position = 0.5f;
	private int oneSize = -1;
	private boolean reversed, shown = true;

	public SplitView(final Context context) { super(context); }
	public SplitView(final Context context, final AttributeSet attrs) { super(context, attrs); }

	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();
		firstPane = getChildAt(0);
		secondPane = getChildAt(1);
		divider = new View(getContext());
		divider.setBackgroundColor(Color.GRAY);
		divider.setOnTouchListener(this);
		arrange();
	}

	// Puts the panes in order, with the divider between them, and sizes them.
	private void arrange() {
		final int thick = Math.round(8 * getResources().getDisplayMetrics().density);
		final boolean horizontal = (getOrientation() == HORIZONTAL);
		removeAllViews();
		addView(reversed ? secondPane : firstPane);
		addView(divider, new LayoutParams(horizontal ? thick : LayoutParams.MATCH_PARENT, horizontal ? LayoutParams.MATCH_PARENT : thick));
		addView(reversed ? firstPane : secondPane);
		secondPane.setVisibility(shown ? VISIBLE : GONE);
		divider.setVisibility(shown ? VISIBLE : GONE);
		size(firstPane, -1, position);
		size(secondPane, oneSize, 1.0f - position);
	}

	private void size(final View pane, final int pixels, final float weight) {
		final boolean horizontal = (getOrientation() == HORIZONTAL);
		final int fixed = (pixels >= 0) ? pixels : 0;
		pane.setLayoutParams(new LayoutParams(horizontal ? fixed : LayoutParams.MATCH_PARENT, horizontal ? LayoutParams.MATCH_PARENT : fixed, (pixels >= 0) ? 0 : weight));
	}

	/** Fixes the second pane's size in pixels while it opens; -1 sizes it by the split again. */
	final void setOneSize(final int pixels) {
		oneSize = pixels;
		size(firstPane, -1, (pixels >= 0) ? 1.0f : position);
		size(secondPane, pixels, 1.0f - position);
	}

	public final void setReversed(final boolean reversed) {
		if (this.reversed != reversed) {
			this.reversed = reversed;
			arrange();
		}
	}

	/** The first pane's share, between 0 and 1; other values keep the current split. */
	public final void setPosition(final float position) {
		if ((position > 0.0f) && (position < 1.0f)) {
			this.position = position;
			setOneSize(oneSize);
		}
	}

	public final float getPosition() {
		return position;
	}

	public final boolean isTreeShown() {
		return shown;
	}

	public final void setTreeShown(final boolean show, final boolean animate) {
		final int full = (getOrientation() == HORIZONTAL) ? getWidth() : getHeight();
		if ((shown == show) || !animating.compareAndSet(false, true))
			return;
		shown = show;
		if (animate && (full > 0)) {
			final int target = Math.round(full * (1.0f - position));
			final ValueAnimator anim = show ? ValueAnimator.ofInt(0, target) : ValueAnimator.ofInt(target, 0);
			anim.addUpdateListener(this);
			anim.addListener(new SplitViewAnimatorListener(this, show));
			anim.start();
		} else {
			secondPane.setVisibility(show ? VISIBLE : GONE);
			divider.setVisibility(show ? VISIBLE : GONE);
			animating.set(false);
		}
	}

	@Override
	public final void onAnimationUpdate(final ValueAnimator animation) {
		setOneSize((animation.getAnimatedFraction() >= 1.0f) ? -1 : ((Integer) animation.getAnimatedValue()).intValue());
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent ev) {
		final boolean horizontal = (getOrientation() == HORIZONTAL);
		final float at = horizontal ? (v.getLeft() + ev.getX()) : (v.getTop() + ev.getY());
		final int full = horizontal ? getWidth() : getHeight();
		if ((ev.getActionMasked() == MotionEvent.ACTION_MOVE) && (full > 0))
			setPosition(reversed ? 1.0f - at / full : at / full);
		return true;
	}
}

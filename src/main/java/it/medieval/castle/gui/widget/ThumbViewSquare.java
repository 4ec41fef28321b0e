/*
 * Measures a ThumbView so that its height is measured under the same constraints as its width.
 */
package it.medieval.castle.gui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ThumbView whose height follows its width (a grid cell's thumbnail).
 */
public final class ThumbViewSquare extends ThumbView {

	public ThumbViewSquare(final Context context) { super(context); }
	public ThumbViewSquare(final Context context, final AttributeSet attrs) { super(context, attrs); }

	@Override
	protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Passing the width spec twice ignores the given height spec; for example, an exact width
		// of 120 px also fixes the height at 120 px.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}

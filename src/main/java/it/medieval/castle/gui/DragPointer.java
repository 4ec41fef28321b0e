package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Image that can be animated to point at locations on the interface.
 */
public final class DragPointer extends ImageView {

	private final GradientStroke strokeDrawable;
	private final ObjectAnimator strokeAnimator;
	
	private final int minStroke;
	private final int maxStroke;
	
	private final int[] targetLocation = new int[2];
	private final int[] viewLocation = new int[2];
	
	/**
	 * @param context
	 *    Application context.
	 * @param attrs 
	 *    Android XML attributes.
	 * @param defStyle 
	 *    Theme style to apply, if any.
	 */
	public DragPointer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setVisibility(INVISIBLE);
		this.setImageResource(R.drawable.draganchor);

		float stroke = getResources().getDimension(R.dimen.dragPointer_stroke);
		// The stroke pulses between 1x and 2.5x the dimension, e.g. 4 px gives 4 to 10 px.
		this.maxStroke = Math.round(stroke * 2.5f);
		this.minStroke = Math.round(stroke);

		// Padding is half the widest stroke on each side, e.g. a 10 px maximum gives 5 px.
		final int spacing = this.maxStroke >> 1;
		this.setPadding(spacing, spacing, spacing, spacing);
		
		// The draganchor resource must be a GradientDrawable, otherwise this cast throws
		// ClassCastException.
		this.strokeDrawable = new GradientStroke((GradientDrawable)this.getDrawable(), getResources().getColor(R.color.default_borderColor));
		// ObjectAnimator finds the "strokeWidth" property by name, so GradientStroke needs a
		// matching int setter.
		this.strokeAnimator = ObjectAnimator.ofInt(strokeDrawable, "strokeWidth", minStroke, maxStroke);
		// Runs until cancelled in hide(), going back and forth between the two widths every 350
		// ms.
		this.strokeAnimator.setRepeatCount(ValueAnimator.INFINITE);
		this.strokeAnimator.setRepeatMode(ValueAnimator.REVERSE);
		this.strokeAnimator.setDuration(350);
	}
	
	/**
	 * @param context 
	 *    Application context.
	 * @param attrs 
	 *    Android XML attributes.
	 */
	public DragPointer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * @param context 
	 *    Application context.
	 */
	public DragPointer(Context context) {
		this(context, null);
	}
	
	/**
	 * Global method to locate this object given an ambient.
	 *    
	 * @param ambient
	 *    Ambient.
	 * @return
	 *    Drag pointer object, or <code>null</code>.
	 */
	public static final DragPointer fromAmbient(Object ambient) {
		return (ambient instanceof A_Ambient) ? ((A_Ambient) ambient).getDragPointer() : null;
	}
	
	/**
	 * Hides the pointer.
	 */
	public final void hide() {
		this.setVisibility(INVISIBLE);
		this.setTranslationX(0);
		this.setTranslationY(0);
		// Stops the endlessly repeating animation started by show().
		this.strokeAnimator.cancel();
	}

	/**
	 * Shows and move the pointer to the given coordinates.
	 * 
	 * @param target
	 *    Target object (e.g. a Button).
	 * @param xPos
	 *    Pointer center X.
	 * @param yPos
	 *    Pointer center Y.
	 */
	public final void show(View target, float xPos, float yPos) {
		final int yCom;

		// Reused arrays avoid an allocation on every call.
		target.getLocationOnScreen(targetLocation);
		this.getLocationOnScreen(viewLocation);
		yCom = this.getHeight() >> 1;
		// xPos and yPos are relative to the target. The screen offset between target and pointer
		// is added, and half the size is subtracted so the pointer centers on the point. Before
		// layout the size is 0 and no centering happens.
		this.setTranslationX(xPos - (this.getWidth() >> 1) + (targetLocation[0] - viewLocation[0]));
		this.setTranslationY(yPos - yCom + (targetLocation[1] - viewLocation[1]));
		this.setVisibility(VISIBLE);
		this.strokeAnimator.start();
	}
}

package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.TextView;

/**
 * Panel used to give feedback to the user while dragging files to new
 * locations.
 */
public final class DragFeedback extends TextView {

	/**
	 * @param context 
	 *    Application context.
	 * @param attrs 
	 *    Android XML attributes.
	 * @param defStyle 
	 *    Theme style to apply, if any.
	 */
	public DragFeedback(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	/**
	 * @param context
	 *    Application context.
	 * @param attrs 
	 *    Android XML attributes.
	 */
	public DragFeedback(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	/**
	 * @param context 
	 *    Application context.
	 */
	public DragFeedback(Context context) {
		super(context);
		setup();
	}
	
	/**
	 * Global method to locate this object given an ambient.
	 *    
	 * @param ambient
	 *    Ambient.
	 * @return
	 *    Drag feedback object, or <code>null</code>.
	 */
	public static final DragFeedback fromAmbient(Object ambient) {
		return (ambient instanceof A_Ambient) ? ((A_Ambient) ambient).getDragFeedback() : null;
	}
	
	/**
	 * Styles the deedback using different colors.
	 * 
	 * @param good 
	 *    Set to <code>true</code> to styles the panel using a light green background and
	 *    a dark green text color, <code>false</code> to style with a light red background
	 *    and a dark red text color, or <code>null</code> to use blue-ish colors.
	 */
	private final void applyState(Boolean good) {
		// Identity comparison: only the canonical Boolean.TRUE and Boolean.FALSE instances (as
		// produced by autoboxing) match. Any other value, including null, gets the blue-ish
		// colors.
		if (good == Boolean.TRUE) {
			setBackgroundColor(0xffc6ffce);
			setTextColor(0xff009a14);
		} else if (good == Boolean.FALSE) {
			setBackgroundColor(0xffffc6ce);
			setTextColor(0xff9a0019);
		} else {
			setBackgroundColor(0xffc6ceff);
			setTextColor(0xff00189a);
		}
	}
	
	/**
	 * Sets up this object.
	 */
	private final void setup() {
		// Starts hidden. Only show() makes it visible.
		setVisibility(GONE);
		setTypeface(null, Typeface.BOLD);
		setGravity(Gravity.CENTER_VERTICAL);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
		// 5 dp converted to pixels and rounded, e.g. density 1.5 gives 7.5, which rounds to 8 px.
		final int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
		setPadding(pad, pad, pad, pad);
	}

	/**
	 * Shows the panel with a blue-ish background color and the default message.
	 */
	public final void show() {
		// Reset before becoming visible so colors and text from an earlier message are not shown.
		reset();
		setVisibility(VISIBLE);
	}

	/**
	 * Shows the panel with a message.
	 * 
	 * @param result
	 *    Set to <code>true</code> to styles the panel using a light green background and
	 *    a dark green text color, <code>false</code> to style with a light red background
	 *    and a dark red text color, or <code>null</code> to use blue-ish colors.
	 * @param message
	 *    Message (string resource).
	 * @param args
	 *    Message arguments.
	 */
	public final void showMessage(Boolean result, int message, Object... args) {
		applyState(result);
		// Formatting happens only when arguments are given. Without them the resource text is set
		// as is.
		if ((args != null) && (args.length > 0))
			setText(getResources().getString(message, args));
		else 
			setText(message);
		// FLAG_IGNORE_GLOBAL_SETTING plays the feedback even when haptic feedback is disabled in
		// the system settings.
		performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
	}

	/**
	 * Hides the panel.
	 */
	public final void hide() {
		setVisibility(GONE);
	}

	/**
	 * Resets colors and message.
	 */
	public final void reset() {
		applyState(null);
		setText(R.string.di_dragFeedback);
	}
}

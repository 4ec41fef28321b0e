/*
 * Spinner that reports popup visibility through reflection, performs a click deferred until its
 * next layout, and notifies its listener even when the already selected position is set again. The
 * reflective handles are resolved once for the class.
 */
package it.medieval.castle.gui.file_explorer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PBCSpinner extends Spinner {

	private static final Field popupField;
	private static final Method isShowingMethod;

	static {
		// If the lookup fails partway, the finally block still assigns whatever was found, leaving
		// the rest null.
		Field popup = null;
		Method isShowing = null;
		try {
			popup = Spinner.class.getDeclaredField("mPopup");
			popup.setAccessible(true);
			isShowing = popup.getType().getDeclaredMethod("isShowing");
			isShowing.setAccessible(true);
		} catch (Throwable t) { }
		finally {
			popupField = popup;
			isShowingMethod = isShowing;
		}
	}

	private final AtomicBoolean clickPending;

	public PBCSpinner(Context context) {
		super(context);
		this.clickPending = new AtomicBoolean();
	}

	public PBCSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.clickPending = new AtomicBoolean();
	}

	public PBCSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.clickPending = new AtomicBoolean();
	}

	private final boolean isSelectedPosition(int position) { return position == this.getSelectedItemPosition(); }
	private final void notifyItemSelected() {
		if (this.getOnItemSelectedListener() != null) {
			this.getOnItemSelectedListener().onItemSelected(this, null, -1, -1);
		}
	}

	/**
	 * Goes to the superclass, so selecting the last item skips the re-selection notification; with
	 * an empty adapter the position passed is -1.
	 */
	public final void selectLast() { super.setSelection(this.getCount() - 1); }
	public final void setClickPending(boolean pending) { this.clickPending.set(pending); }

	public final boolean isPopupShowing() {
		try {
			// Any exception, including one caused by a null handle, is reported as not showing.
			return (Boolean) isShowingMethod.invoke(popupField.get(this));
		} catch (Throwable t) {
			return false;
		}
	}

	//
	//	Perform a pending click once laid out

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// getAndSet clears the flag, so one request yields exactly one click.
		if (this.clickPending.getAndSet(false)) {
			this.performClick();
		}
	}

	//
	//	Re-selecting the current position still notifies the listener

	@Override
	public final void setSelection(int position) {
		// Checked before the superclass call, which changes the selected position; the spinner
		// itself only reports changes. The listener then gets a null view and -1 for position and
		// id.
		boolean notify = this.isSelectedPosition(position);
		super.setSelection(position);
		if (notify) this.notifyItemSelected();
	}

	@Override
	public final void setSelection(int position, boolean animate) {
		boolean notify = this.isSelectedPosition(position);
		super.setSelection(position, animate);
		if (notify) this.notifyItemSelected();
	}
}

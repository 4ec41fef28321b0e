/*
 * Holds up to three dialog button labels and click listeners plus a cancelable flag, which
 * MessageDialog reads when it builds its alert buttons.
 */
package it.medieval.castle.gui.dialog;

import android.content.DialogInterface;

public final class DialogButtons {
	/**
	 * Slot 0 is positive, 1 neutral and 2 negative, the order MessageDialog.applyButtons maps;
	 * labels set here are resource ids boxed as Integer.
	 */
	final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];
	final Object[] labels = new Object[3];
	private boolean cancelable;

	public DialogButtons() {
		cancelable = true;
	}

	private final void setButton(int index, Object label, DialogInterface.OnClickListener listener) {
		// Indexes outside 0..2 are ignored silently.
		if ((index >= 0) && (index <= 2)) {
			labels[index] = label;
			listeners[index] = listener;
		}
	}

	public final boolean isCancelable() {
		return cancelable;
	}

	public final void setDefaultPositive() {
		// Fills the positive slot with a fixed string resource and no listener, so the click only
		// closes the dialog.
		setButton(0, Integer.valueOf(2131296483), null);
	}

	public final void setNegativeButton(int text) {
		setButton(2, Integer.valueOf(text), null);
	}

	public final void setNegativeButton(int text, DialogInterface.OnClickListener listener) {
		setButton(2, Integer.valueOf(text), listener);
	}

	public final void setNeutralButton(int text, DialogInterface.OnClickListener listener) {
		setButton(1, Integer.valueOf(text), listener);
	}

	public final void setNotCancelable() {
		cancelable = false;
	}

	public final void setPositiveButton(int text, DialogInterface.OnClickListener listener) {
		setButton(0, Integer.valueOf(text), listener);
	}
}

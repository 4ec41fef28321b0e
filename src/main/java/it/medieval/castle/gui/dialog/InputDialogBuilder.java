/*
 * Collects the settings for an InputDialog and shows it. show registers the builder in
 * InputDialog's static pending table under a fresh random nonzero key and passes only that key in
 * the fragment arguments. The dialog then reads these package-private fields straight from the
 * same object, so changes made after show can still affect a dialog that has not yet built its
 * view.
 */
package it.medieval.castle.gui.dialog;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;

public final class InputDialogBuilder {
	private final Activity activity;
	DialogInterface.OnDismissListener dismissListener;
	InputResultListener listener;
	boolean allowEmpty;
	String defaultText;
	String message;
	String title;
	Drawable icon;
	String hint;
	String text;
	int selectionStart;
	int selectionEnd;
	InputFilter filter;
	/**
	 * Default button labels are fixed string resources; setPositiveButton and setNegativeButton
	 * replace them.
	 */
	int positiveText = 2131296483;
	int negativeText = 2131296504;
	boolean cancelable = true;

	public InputDialogBuilder(Activity _activity) {
		activity = _activity;
	}

	public final void setAllowEmpty(boolean _allowEmpty) {
		allowEmpty = _allowEmpty;
	}

	public final void setDefaultText(int resId) {
		defaultText = activity.getResources().getString(resId);
		// setDefaultText and setText each fill the other when it is still null, so calling either
		// one sets both; for example, setText("a") then setDefaultText("b") leaves text "a" and
		// default "b".
		if (text == null) {
			text = defaultText;
		}
	}

	public final void setDefaultText(String string) {
		defaultText = string;
		if (text == null) {
			text = defaultText;
		}
	}

	public final void setHint(int resId) {
		hint = activity.getResources().getString(resId);
	}

	public final void setIcon(int resId) {
		icon = activity.getResources().getDrawable(resId);
	}

	public final void setInputFilter(InputFilter inputFilter) {
		filter = inputFilter;
	}

	public final void setListener(InputResultListener _listener) {
		listener = _listener;
	}

	public final void setMessage(int resId) {
		message = activity.getResources().getString(resId);
	}

	public final void setPositiveButton(int resId) {
		positiveText = resId;
	}

	public final void setNegativeButton(int resId) {
		negativeText = resId;
	}

	public final void setCancelable(boolean _cancelable) {
		cancelable = _cancelable;
	}

	public final void setSelection(int length) {
		// Selects from the start up to length; length 0 leaves both bounds at zero, which
		// InputDialog treats as select-all.
		selectionStart = 0;
		selectionEnd = length;
	}

	public final void setText(String string) {
		text = string;
		if (defaultText == null) {
			defaultText = text;
		}
	}

	public final void setTitle(int resId) {
		title = activity.getResources().getString(resId);
	}

	public final void setTitle(String string) {
		title = string;
	}

	public final void show(Fragment fragment, int requestCode) {
		try {
			long key;

			do {
				key = InputDialog.random.nextLong();
			} while ((key == 0) || InputDialog.pending.containsKey(key));
			InputDialog.pending.put(key, this);

			final InputDialog dialog = new InputDialog();
			final Bundle args = new Bundle();
			args.putLong("key", key);
			dialog.setArguments(args);

			// Any failure while showing is swallowed, so show never throws.
			dialog.showWithTargetAndCode(activity.getFragmentManager(), fragment, requestCode);
		} catch (Throwable unused) {
			// Ignore unexpected errors.
		}
	}

}

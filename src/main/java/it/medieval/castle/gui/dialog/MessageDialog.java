/*
 * Shows an alert dialog with a title, a message, an icon and buttons. The static showDialog
 * overloads resolve resource ids, replace null text with a placeholder and store the values in a
 * static table under a random nonzero key, which goes to a new fragment in its arguments.
 * onCreateDialog reads the entry back and applies the DialogButtons, or a single default positive
 * button when there are none. onDestroy removes the entry only when the fragment is really being
 * removed, so the entry outlives recreation of the fragment.
 */
package it.medieval.castle.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;

import java.util.Hashtable;
import java.util.Random;

public final class MessageDialog extends SafeDialogFragment {
	private static final Random random = new Random();
	/**
	 * Each value is {title, message, icon as Integer, DialogButtons or null}, the order in which
	 * onCreateDialog casts them back.
	 */
	private static final Hashtable<Long, Object[]> pending = new Hashtable<Long, Object[]>();

	private static final long newKey() {
		long result;
		do {
			result = random.nextLong();
		} while ((result == 0L) || pending.containsKey(result));
		return result;
	}

	private static final CharSequence orNullText(CharSequence text) {
		return (text == null) ? "(null)" : text;
	}

	public static final void showDialog(Activity activity, int titleId, int resId, int icon, DialogButtons listener) {
		if (activity != null) {
			final Resources resources = activity.getResources();
			showDialog(activity, resources.getText(titleId), resources.getText(resId), icon, listener);
		}
	}

	public static final void showDialog(Activity activity, int titleId, int resId, CharSequence buffer) {
		if (activity != null) {
			final Resources resources = activity.getResources();
			// Appends the extra text to the resolved message, with null on either side becoming
			// the placeholder; for example, "Size: " and "12" give "Size: 12". Uses the
			// information icon and the default button.
			showDialog(activity, resources.getText(titleId), new StringBuilder(orNullText(resources.getText(resId)).toString()).append(orNullText(buffer)).toString(), R.drawable.information, null);
		}
	}

	public static final void showDialog(Activity activity, int resId, CharSequence message, int icon, DialogButtons listener) {
		if (activity != null) {
			showDialog(activity, activity.getResources().getText(resId), message, icon, listener);
		}
	}

	public static final void showDialog(Activity activity, CharSequence title, int resId, DialogButtons listener) {
		if (activity != null) {
			// Uses the question icon.
			showDialog(activity, title, activity.getResources().getText(resId), R.drawable.question, listener);
		}
	}

	public static final void showDialog(Activity activity, CharSequence title, CharSequence message, int icon, DialogButtons listener) {
		if (activity != null) {
			// Any failure while showing is swallowed, so the caller gets no error.
			try {
				final long key = newKey();
				pending.put(key, new Object[] { orNullText(title), orNullText(message), Integer.valueOf(icon), listener });

				final MessageDialog dialog = new MessageDialog();
				final Bundle args = new Bundle();
				args.putLong("key", key);
				dialog.setArguments(args);

				dialog.showDialog(activity.getFragmentManager());
			} catch (Throwable unused) {
				; // Ignore dialog errors.
			}
		}
	}

	private static final void applyButtons(AlertDialog.Builder builder, DialogButtons listener) {
		if (builder != null) {
			if (listener != null) {
				// Cancelable is also set on the fragment in onCreateDialog, and that fragment
				// setting governs the dialog once it is shown.
				builder.setCancelable(listener.isCancelable());

				for (int i = 0; i < 3; i++) {
					if (listener.labels[i] != null) {
						// A label may be text or a boxed resource id; any other type sets no
						// button for that slot.
						final CharSequence text = (listener.labels[i] instanceof CharSequence) ? (CharSequence) listener.labels[i] : null;
						final Integer resId = (listener.labels[i] instanceof Integer) ? (Integer) listener.labels[i] : null;
						final DialogInterface.OnClickListener onClickListener = listener.listeners[i];

						switch (i) {
						case 0:
							if (text != null) {
								builder.setPositiveButton(text, onClickListener);
							}
							if (resId != null) {
								builder.setPositiveButton(resId, onClickListener);
							}
							break;
						case 1:
							if (text != null) {
								builder.setNeutralButton(text, onClickListener);
							}
							if (resId != null) {
								builder.setNeutralButton(resId, onClickListener);
							}
							break;
						case 2:
							if (text != null) {
								builder.setNegativeButton(text, onClickListener);
							}
							if (resId != null) {
								builder.setNegativeButton(resId, onClickListener);
							}
							break;
						}
					}
				}
			} else {
				// Without DialogButtons, one positive button with a fixed resource label and no
				// listener is shown.
				builder.setPositiveButton(2131296483, null);
			}
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog result = null;
		final Bundle args = getArguments();

		if (args != null) {
			final long key = args.getLong("key");

			// A missing entry, as after a process restart empties the static table, falls through
			// to the superclass dialog.
			if (pending.containsKey(key)) {
				final Object[] config = pending.get(key);

				if (config != null) {
					final DialogButtons listener = (DialogButtons) config[3];

					if (listener != null) {
						setCancelable(listener.isCancelable());
					}

					final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					applyButtons(builder, listener);
					builder.setMessage((CharSequence) config[1]);
					builder.setTitle((CharSequence) config[0]);
					builder.setIcon(((Integer) config[2]).intValue());

					result = builder.create();
				}
			}
		}

		if (result == null) {
			result = super.onCreateDialog(savedInstanceState);
		}

		return result;
	}

	@Override
	public final void onDestroy() {
		// Removes the entry only when the fragment is being removed, not when it is destroyed for
		// recreation, so the new instance can still find its key.
		if (isRemoving()) {
			final Bundle args = getArguments();

			if (args != null) {
				pending.remove(args.getLong("key"));
			}
		}

		super.onDestroy();
	}
}

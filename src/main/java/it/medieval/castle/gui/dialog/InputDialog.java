/*
 * Shows a text-entry alert dialog configured by an InputDialogBuilder, which it finds in the
 * static pending table by the long key stored in the fragment arguments. onCreateDialog builds the
 * layout from that configuration. onResume puts its own click handler on the positive and neutral
 * buttons so that they can validate input and keep the dialog open. A confirmed entry goes to the
 * builder's listener or else to the target fragment. onDismiss removes the table entry and reports
 * a cancel when nothing was confirmed.
 */
package it.medieval.castle.gui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;

import java.util.Hashtable;
import java.util.Random;

public final class InputDialog extends SafeDialogFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
	static final Random random = new Random();
	/**
	 * Keys are random nonzero longs chosen in InputDialogBuilder.show; because the table is
	 * static, a recreated fragment can still find its configuration by key.
	 */
	static final Hashtable<Long, InputDialogBuilder> pending = new Hashtable<Long, InputDialogBuilder>();
	private Button positiveButton;
	private Button neutralButton;
	private InputDialogBuilder config;
	/**
	 * Set only on an accepted positive click, so onDismiss can tell a confirmation from a cancel.
	 */
	private boolean confirmed;
	private EditText editText;
	private long key;

	@Override
	public final void afterTextChanged(Editable s) {
		if (positiveButton != null) {
			// Registered only when empty input is disallowed, so the positive button stays
			// disabled while the field is empty.
			positiveButton.setEnabled(s.length() > 0);
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		;
	}

	@Override
	public final void onClick(View v) {
		// The neutral button restores the default text and selects it instead of closing the
		// dialog.
		if ((neutralButton != null) && (v == neutralButton) && (config.defaultText != null)) {
			editText.setText(config.defaultText);
			editText.selectAll();
		} else if ((positiveButton != null) && (v == positiveButton)) {
			final String plain = editText.getText().toString();

			// A rejected empty entry leaves the dialog open; confirmed is set before dismiss so
			// that onDismiss skips the cancel callback.
			if ((config == null) || config.allowEmpty || !plain.isEmpty()) {
				confirmed = true;
				dismiss();

				InputResultListener listener;
				if (config == null) {
					listener = null;
				} else {
					listener = config.listener;
				}
				// Falls back to the target fragment when the builder has no listener.
				if (listener == null) {
					final Fragment parent = getTargetFragment();

					if (parent instanceof InputResultListener) {
						listener = (InputResultListener) parent;
					}
				}

				if (listener != null) {
					// unchanged is true when the entry equals the builder's initial text, as
					// judged by UiUtils.safeEquals.
					listener.onInputResult(plain, UiUtils.safeEquals(plain, config.text), getTargetRequestCode());
				}
			}
		}
	}

	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		final Bundle args = getArguments();

		// Without a key or a table entry, config stays null and onCreateDialog falls back to the
		// superclass dialog.
		if ((args != null) && args.containsKey("key")) {
			key = args.getLong("key");
			config = pending.get(key);
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle state) {
		Dialog dialog = null;

		if (config != null) {
			final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.input_layout, null);
			final TextView titleView = (TextView) layout.findViewById(R.id.input_label);
			editText = (EditText) layout.findViewById(R.id.input_text);

			if (config.hint != null) {
				editText.setHint(config.hint);
			}

			if (config.text != null) {
				editText.setText(config.text);
			}

			if (config.message != null) {
				titleView.setText(config.message);
			} else {
				titleView.setVisibility(View.GONE);
			}

			if (!config.allowEmpty) {
				editText.addTextChangedListener(this);
			}

			if (config.filter != null) {
				editText.setFilters(new InputFilter[] { config.filter });
			}

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			if (config.defaultText != null) {
				// Buttons get null listeners here; onResume later replaces their click handlers.
				builder.setNeutralButton(2131296507, null);
			}

			builder.setNegativeButton(config.negativeText, null);
			builder.setPositiveButton(config.positiveText, null);
			setCancelable(config.cancelable);

			if (config.title != null) {
				builder.setTitle(config.title);
			}

			if (config.icon != null) {
				builder.setIcon(config.icon);
			}

			builder.setView(layout);
			dialog = builder.create();

			try {
				// Both bounds at zero means no selection was requested, so all text is selected;
				// failures here, such as out-of-range bounds, are ignored.
				if ((config.selectionStart != 0) || (config.selectionEnd != 0)) {
					editText.setSelection(config.selectionStart, config.selectionEnd);
				} else {
					editText.selectAll();
				}

				editText.setOnEditorActionListener(this);
				// Asks for the soft keyboard to show when the dialog opens.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			} catch (Throwable unused) {
				// ignore
			}
		} else {
			dialog = super.onCreateDialog(state);
		}

		return dialog;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		// The entry is removed only while the fragment is added.
		if (isAdded()) {
			final Bundle args = getArguments();

			if ((args != null) && args.containsKey("key")) {
				pending.remove(args.getLong("key"));
			}
		}

		if ((config != null) && (config.dismissListener != null)) {
			config.dismissListener.onDismiss(dialog);
		}

		// The cancel notice goes only to a builder listener that implements
		// CancellableInputListener, never to the target fragment.
		if (!confirmed && (config != null) && (config.listener instanceof CancellableInputListener) && isAdded()) {
			final CancellableInputListener listener = (CancellableInputListener) config.listener;
			getTargetRequestCode();
			listener.onInputCancelled();
		}
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// The keyboard Done action acts as a positive click, including the empty-input check.
			onClick(positiveButton);
			return true;
		}

		return false;
	}

	@Override
	public final void onResume() {
		// Buttons exist only after the dialog is shown, so they are looked up here; the null
		// checks make later resumes skip the lookup.
		if (positiveButton == null) {
			positiveButton = (Button) getDialog().findViewById(android.R.id.button1);

			if (positiveButton != null) {
				positiveButton.setOnClickListener(this);

				if (!config.allowEmpty) {
					// Sets the initial enabled state, since afterTextChanged runs only on later
					// edits.
					positiveButton.setEnabled(editText.length() > 0);
				}
			}
		}

		if (neutralButton == null) {
			neutralButton = (Button) getDialog().findViewById(android.R.id.button3);

			if (neutralButton != null) {
				neutralButton.setOnClickListener(this);
			}
		}

		super.onResume();
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		;
	}
}

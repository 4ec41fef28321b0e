/*
 * Collects a password for an archive entry and returns it two ways: as the activity result, and to
 * an ActivityResultRouter handler registered under the request code from the intent. onCreate
 * reads the archive name, entry name, retry level and request code, then wires up the field and
 * buttons. It shows an error toast when the retry level is positive. The OK button stays disabled
 * while the field is empty. OK, the keyboard Done action, cancel and back all go through onClick,
 * which unregisters the handler before replying.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import it.medieval.castle.gui.dialog.Toasts;

public final class A_ArchivePassword
	extends A_ThemeActivity
	implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
	
	/**
	 * Key under which the caller registered its handler with ActivityResultRouter; it is 0 when
	 * the "i_code" extra is absent.
	 */
	private int requestCode;
	
	private TextView entryLabel;
	private TextView passwordField;
	private Button cancelButton;
	private Button okButton;
	
	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		// Do nothing
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		// OK is enabled only for non-empty input, so the button never returns an empty string;
		// deleting the last character disables it again.
		okButton.setEnabled((s != null) && (s.length() > 0));
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		// Do nothing
	}

	@Override
	public final void onClick(final View v) {
		if ((v == okButton) || (v == cancelButton)) {
			// Unregister this activity from the router and obtain related handler, if any
			final ActivityResultRouter handler = ActivityResultRouter.unregister(requestCode);

			if (v == okButton) {
				final Intent data = new Intent();
				data.putExtra("ret_string", passwordField.getText().toString());
				// The handler receives the same Intent as setResult, with the typed text under
				// "ret_string".
				if (handler != null) { handler.onActivityResult(null, RESULT_OK, data); }
				setResult(RESULT_OK, data);
				finish();

			} else if (v == cancelButton) {
				if (handler != null) { handler.onActivityResult(null, RESULT_CANCELED, null); }
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		// Done submits only when the field is non-empty, matching the OK button's enabled rule;
		// returning false for other actions leaves them to the default keyboard handling.
		if ((actionId == EditorInfo.IME_ACTION_DONE) && (v.length() > 0)) {
			onClick(okButton);
			return true;
		}
		return false;
	}
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		// Read the intent extras
		final Intent intent = getIntent();
		final String archiveName = intent.getStringExtra("i_archive_name");
		final String entryName = intent.getStringExtra("i_entry_name");
		final int errorLevel = intent.getIntExtra("i_retry", 0);
		requestCode = intent.getIntExtra("i_code", 0);
		
		// Set layout and obtain the controls
		setContentView(R.layout.activity_dialog_password);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.unselected_password);
		entryLabel = (TextView)findViewById(R.id.aPswEntryLabel);
		passwordField = (TextView)findViewById(R.id.aPswEntry);
		cancelButton = (Button)findViewById(R.id.defButtonLeft);
		okButton = (Button)findViewById(R.id.defButtonRight);
		
		// Setup buttons
		cancelButton.setText(R.string.btCancel);
		okButton.setText(R.string.btOk);
		cancelButton.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		
		cancelButton.setEnabled(true);
		okButton.setEnabled(false);		
		
		// Setup password field
		passwordField.addTextChangedListener(this);
		passwordField.setOnEditorActionListener(this);
		if (null != archiveName) { passwordField.setHint(archiveName); }
		
		// Setup label
		if (null == entryName) {
			entryLabel.setVisibility(View.GONE);
		} else {
			entryLabel.setText(entryName);
		}
		
		// Show an error if needed
		if (errorLevel > 0) {
			Toasts.showToast(this, (null != archiveName) ? archiveName :
			"(null)", R.string.txPasswordIncorrect, R.drawable.mb_error_icon);
		}
	}
	
	@Override
	public final void onBackPressed() {
		// The cancel path runs first, so the router handler is notified and RESULT_CANCELED is set
		// before the default back handling closes the activity.
		onClick(cancelButton);
		super.onBackPressed();
	}	
}

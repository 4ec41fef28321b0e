package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import it.medieval.castle.gui.dialog.Crypto;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.HintDialogFragment;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.widget.DialogTitle;
import it.medieval.castle.gui.widget.ThumbView;
import it.medieval.castle.util.MediaUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** A_MasterPassword is used to set or change the master password and the lock timeout */
public final class A_MasterPassword extends A_ThemeActivity implements TextWatcher, View.OnClickListener,
															AdapterView.OnItemSelectedListener, TextView.OnEditorActionListener
{

	// Instance
	static A_MasterPassword instance;
	// Timer and its task
	static Timer timer = null;
	static TimerTask timerTask = null;
	// Temporary buffer for the password
	static final StringBuilder passwordBuffer = new StringBuilder();

	// Extra arguments provided to this activity
	final static String ARG_EDIT_MODE = "edit_mode";

	// Authentication methods
	final static int AUTH_PASSWORD = 0;
	final static int AUTH_YUBI = 1;

	// Auth type currently set
	int authMode;
	// If a master password file exists
	boolean hasMasterKey;
	// If a password is defined but we only want to change it
	boolean editMode;
	// If the controls are disabled while waiting
	private boolean waitMode;
	// NFC adapter
	private NfcAdapter nfcAdapter;
	// Current and previous selected master password authentication method
	private int curAuth, newAuth;

	// Controls
	private TableRow masterRow, authRow, hintRow, confirmRow, oldPasswordRow, newAuthRow, newPasswordRow;
	private TableRow repeatRow, timeoutRow, lockRow;
	private Spinner authSpinner, newAuthSpinner, timeoutSpinner;
	private EditText passwordEdit, newPasswordEdit, repeatEdit;
	private TextView hintText;
	private View progressBar;
	private Button cancelButton;
	Button resetButton, okButton;

	final static byte[] prefixBytes = new byte[] {0, 12};
	final static byte[] suffixBytes = new byte[] {68, 0};

	/** Check if a master password file exists */
	public final static boolean hasMasterPassword(final Context cntx) {
		// Any failure while locating or probing the key file counts as "no master password", so
		// this never throws.
		boolean result = false;

		try {
			final File keyFile = getKeyFile(cntx);

			result = keyFile.exists() && keyFile.isFile() && keyFile.canRead();
		} catch (final Throwable exc) {}

		return result;
	}

	/** Dispatches / removes dispatching of NFC tags */
	private final void setNfcDispatch(final boolean dispatch) {

		// Set NFC dispatching if the adapter is enabled
		if (isNfcEnabled()) {
			// Foreground dispatch is only touched while an adapter exists and is enabled;
			// otherwise both enabling and disabling are skipped.
			if (dispatch) {
				// Create an intent filter to match any NFC tag
				final IntentFilter[] filters = new IntentFilter[] { new IntentFilter(NfcAdapter.
																			ACTION_TAG_DISCOVERED) };
				final Intent intent = new Intent(this, getClass());

				// SINGLE_TOP sends discovered tags to this instance through onNewIntent instead of
				// stacking a new copy of the activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

				nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE),
																						filters, null);

			} else  nfcAdapter.disableForegroundDispatch(this);
		}

	  return;
	}

	/** Read the file header (first 4 bytes) */
	private final static int readAuthMode(final Context cntx) {
		// Returns -1 when the file is missing, unreadable or shorter than four bytes.
		int authMode;

		try {
			final FileInputStream strm = new FileInputStream(getKeyFile(cntx));

			try {
				// Reads the big-endian int that writeKeyFile stores first with DataOutputStream.
				authMode = new DataInputStream(strm).readInt();
			} finally {
				MediaUtils.closeStream(strm);
			}
		} catch (final Throwable exc) {
			authMode = -1;
		}

		return authMode;
	}

	/** Get the file where the key used to encrypt/decrypt the protected database is stored */
	final static File getKeyFile(final Context cntx) {
		return new File(cntx.getFilesDir(), "MasterPassword.key");
	}

	/** Get the new password to set */
	private final String getNewPassword() {
		final String first = textOf(newPasswordEdit);
		final String second = textOf(repeatEdit);

		// Both trimmed entries must be at least 5 characters and equal, so "abcd"/"abcd" or
		// "abcde"/"abcdf" give null.
		return first.length() < 5 || second.length() < 5 ||
			!first.equals(second) ? null : first;
	}

	/** Get the content of an editbox (trimmed) or "" if null */
	private final static String textOf(final EditText edit) {
		return edit == null ? "" : edit.getText().toString().trim();
	}

	/** Put a key read from an NFC tag into the first empty field */
	final void setTagKey(final byte[] key) {
		// A null key, or no empty field waiting for one, leaves the form unchanged.
		if (key != null) {
			final EditText edit = getEmptyField();

			if (edit != null) {
				// The tag key is stored as NO_WRAP Base64 text so it travels through the same
				// string path as a typed password.
				edit.setText(Base64.encodeToString(key, Base64.NO_WRAP));
				updateIcons();

				// Confirm at once when only the current key is needed
				if (hasMasterKey && !editMode) {
					onClick(okButton);
				}
			}
		}

		return;
	}

	/** Write the authentication method and the encrypted password hash to the key file */
	static void writeKeyFile(final File file, final int authMode, final String password)
			throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The password is the encryption key, and the payload is the Base64 SHA-512 digest of its
		// own bytes, which checkPassword recomputes and compares.
		final String encrypted = Crypto.encrypt(true, password, Base64.encodeToString(
				Crypto.digest("SHA-512", password.getBytes()), Base64.NO_WRAP));
		final FileOutputStream strm = new FileOutputStream(file);

		try {
			// Layout: a 4-byte big-endian auth mode, then the encrypted text bytes in the platform
			// default charset.
			new DataOutputStream(strm).writeInt(authMode);
			strm.write(encrypted.getBytes());
			strm.flush();
		} finally {
			MediaUtils.closeStream(strm);
		}

		return;
	}

	/** Check if a master password is correct */
	final static boolean checkPassword(final File file, final String password)
																				throws IOException {
		// An existing file that is not a readable regular file yields false.
		boolean valid = false;

		// If there is no password we can consider it valid
		if (file == null || !file.exists()) {
			valid = true;
		// Otherwise check password
		} else if (file.isFile() && file.canRead()) {
			final InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
			final StringBuffer buffer = new StringBuffer();

			try {
				// Skip authentication method, we read it with a different stream

				reader.skip(4L);

				char[] chars = new char[1024];
				int len;

				// Read the whole file
				while ((len = reader.read(chars)) > 0) {
					buffer.append(chars, 0, len);
				}

			} finally {
				MediaUtils.closeStream(reader);
			}

			// A wrong password usually fails inside decrypt; that exception, like any other here,
			// leaves valid false.
			try {
				// Decrypt
				String result = Crypto.decrypt(password, buffer.toString());

				// Password is valid only if the decrypted hash matches the hash of the password
				valid = Arrays.equals(Crypto.digest("SHA-512", password.getBytes()), Base64.decode(result, Base64.NO_WRAP));
			} catch (final Throwable crypt) {}
		}
		return valid;
	}

	/** Enable / disable all fields to avoid editing while waiting */
	final void setWaitMode(final boolean wait) {
		waitMode = wait;

		// This re-enables every view in the window when leaving wait mode, including ones that
		// must stay disabled, so the calls below restore them.
		ViewEnabler.setViewEnabled(getWindow().getDecorView().getRootView(),
																								!wait);

		if (wait) {
			progressBar.setVisibility(View.VISIBLE);
		} else  progressBar.setVisibility(View.GONE);

		// The current-auth row is never editable once a key exists, so it is disabled again after
		// the blanket enable.
		ViewEnabler.setViewEnabled(authRow, false);

		// Replays the listeners so the OK button and the per-method edit states override the
		// blanket enable; a null item keeps onItemSelected from clearing any text.
		if (!wait) {
			onTextChanged(null, 0, 0, 0);
			onItemSelected(authSpinner, null, authSpinner.getSelectedItemPosition(),
					authSpinner.getSelectedItemId());
			onItemSelected(newAuthSpinner, null, newAuthSpinner.getSelectedItemPosition(),
					newAuthSpinner.getSelectedItemId());
		}

		return;
	}

	/** Check if there is an NFC adapter which is enabled */
	final boolean isNfcEnabled() {
		return nfcAdapter != null && nfcAdapter.isEnabled();
	}

	/** Get the first empty field and related edit to focus on, or null if none */
	final EditText getEmptyField() {
		// Only YubiKey mode has fields filled from tags; the current key takes priority over the
		// new and repeat fields, and password mode returns null.
		EditText result = null;

		// The current key is asked for only when a key file exists.
		if (hasMasterKey && authSpinner.getSelectedItemPosition() == AUTH_YUBI &&
						passwordEdit.getText().toString().isEmpty()) {

			result = passwordEdit;

		} else if ((!hasMasterKey || editMode) && newAuthSpinner.getSelectedItemPosition() == AUTH_YUBI) {
			if (newPasswordEdit.getText().toString().isEmpty()) {
				result = newPasswordEdit;
			} else if (repeatEdit.getText().toString().isEmpty()) {
				result = repeatEdit;
			}
		}

		return result;
	}

	/** Update the icons near edit fields */
	final void updateIcons() {
		passwordEdit.setCompoundDrawables(null, null, null, null);
		newPasswordEdit.setCompoundDrawables(null, null, null, null);
		repeatEdit.setCompoundDrawables(null, null, null, null);

		// Get enabled fields
		ArrayList<EditText> list = new ArrayList<EditText>();

		if (hasMasterKey && authSpinner.getSelectedItemPosition() == AUTH_YUBI) {
			list.add(passwordEdit);
		}
		if ((!hasMasterKey || editMode) && newAuthSpinner.getSelectedItemPosition() == AUTH_YUBI) {
			list.add(newPasswordEdit);
			list.add(repeatEdit);
		}

		// Filled new fields show error when they differ and same when they equal the current key;
		// otherwise they show notchecked.
		int resId = R.drawable.icon_notchecked;

		// If both new pwd and repeat are enabled and filled
		if (list.contains(newPasswordEdit) && list.contains(repeatEdit)) {
			final String first = newPasswordEdit.getText().toString();
			final String second = repeatEdit.getText().toString();

			if (!first.isEmpty() && !second.isEmpty()) {
				if (!first.equals(second)) {
					resId = R.drawable.icon_error;
				} else if (list.contains(passwordEdit) &&
								first.equals(passwordEdit.getText().toString())) {
					resId = R.drawable.icon_same;
				}
			}
		}

		// Set the drawable
		EditText least = getEmptyField();

		// The next field a tag will fill gets the warning icon; empty fields after it get none.
		for (EditText edit : list) {
			if (edit == least) {
				edit.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(
											R.drawable.icon_warning), null);

			} else if (!edit.getText().toString().isEmpty()) {

				edit.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(edit == passwordEdit ?
							R.drawable.icon_notchecked : resId), null);
			}
		}

		return;
	}

	/** Get the password held in the buffer, or null if it is empty */
	public final static String notifyBindFailed() {
		String pwd = null;

		// Locks on the shared buffer so another thread writing the password can't be read
		// half-done.
		synchronized (passwordBuffer) {
			final String toCheck = passwordBuffer.toString();

			if (!toCheck.isEmpty()) {
				pwd = toCheck;
			}
		}

		return pwd;
	}

	@Override public final void afterTextChanged(final Editable edit) {}
	@Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override public final void onClick(final View clicked) {

		// OK button
		if (clicked == okButton) {
			if (!waitMode) {
				// Positions 0 to 8 map to 30 s through 2 h in milliseconds; any other position
				// leaves -1.
				long timeout = -1L;

				switch (timeoutSpinner.getSelectedItemPosition()) {
				case 0: timeout = 30000L; break;
				case 1: timeout = 60000L; break;
				case 2: timeout = 120000L; break;
				case 3: timeout = 300000L; break;
				case 4: timeout = 600000L; break;
				case 5: timeout = 900000L; break;
				case 6: timeout = 1800000L; break;
				case 7: timeout = 3600000L; break;
				case 8: timeout = 7200000L; break;
				default: break;
				}

				// getNewPassword may be null here, for example when only the current key is
				// confirmed.
				new PasswordChangeTask(hasMasterKey, editMode, timeout,
							newAuthSpinner.getSelectedItemPosition()).execute(getNewPassword(),
																		textOf(passwordEdit));

				// Save timeout time for next time the dialog is shown
				final SharedPreferences.Editor edit = getPreferences(0).edit();

				// Stored as the spinner position in this activity's preferences; onCreate restores
				// it on a fresh start.
				edit.putInt("last_time", timeoutSpinner.getSelectedItemPosition());
				edit.apply();
			}

		// Reset button
		} else if (clicked == resetButton) {
			if (!waitMode) {
				// The stored method is restored unless it is YubiKey while NFC is off, since tag
				// fields can't be filled then.
				if (authMode != -1 && (authMode != AUTH_YUBI || isNfcEnabled())) {
					newAuthSpinner.setSelection(authMode);
				}

				newPasswordEdit.setText("");
				repeatEdit.setText("");
				passwordEdit.setText("");

				updateIcons();
			}

		// Cancel button
		} else if (clicked == cancelButton) {
			if (!waitMode) {
				finish();
			}
		}

		return;
	}

	// Created or recreated
	@Override protected final void onCreate(final Bundle savedState) {

		instance = this;
		// -1 makes the first real spinner selection count as a change and clear its fields.
		curAuth = newAuth = -1;

		final Intent intent = getIntent();

		authMode = readAuthMode(this);
		hasMasterKey = hasMasterPassword(this);
		editMode = intent == null ? false : intent.getBooleanExtra(ARG_EDIT_MODE, false);
		super.onCreate(savedState);

		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// NFC adapter, null if not available
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		setContentView(R.layout.master_password);

		// Get controls and set common behavior

		masterRow = (TableRow)findViewById(R.id.master_password_master_row);
		authRow = (TableRow)findViewById(R.id.master_password_auth_row);
		authSpinner = (Spinner)findViewById(R.id.master_password_auth_spin);
		hintRow = (TableRow)findViewById(R.id.master_password_hint_row);
		passwordEdit = (EditText)findViewById(R.id.master_password_password_edit);
		confirmRow = (TableRow)findViewById(R.id.master_password_confirm_row);
		oldPasswordRow = (TableRow)findViewById(R.id.master_password_oldpassword_row);
		hintText = (TextView)findViewById(R.id.master_password_hint_text);
		newAuthRow = (TableRow)findViewById(R.id.master_password_newauth_row);
		newAuthSpinner = (Spinner)findViewById(R.id.master_password_newauth_spin);
		newPasswordRow = (TableRow)findViewById(R.id.master_password_newpassword_row);
		newPasswordEdit = (EditText)findViewById(R.id.master_password_newpassword_edit);
		repeatRow = (TableRow)findViewById(R.id.master_password_repeat_row);
		repeatEdit = (EditText)findViewById(R.id.master_password_repeat_edit);
		timeoutRow = (TableRow)findViewById(R.id.master_password_timeout_row);
		lockRow = (TableRow)findViewById(R.id.master_password_locking_row);
		timeoutSpinner = (Spinner)findViewById(R.id.master_password_timeout_spin);

		authSpinner.setAdapter(new DropDownAdapter(this));
		newAuthSpinner.setAdapter(new DropDownAdapter(this));

		// Restore auth method from saved state
		if (savedState != null) {
			// Restoring the last positions keeps the selection callbacks after recreation from
			// clearing restored text.
			curAuth = savedState.getInt("cur_authi", -1);
			newAuth = savedState.getInt("new_authi", -1);

		// Otherwise set to the last used if any
		} else {

			// Set last
			if (authMode != -1) {
				final boolean nfcEnabled = isNfcEnabled();

				authSpinner.setSelection(authMode);

				// Show NFC settings dialog if using NFC but NFC is disabled
				if (authMode == AUTH_YUBI && !nfcEnabled) {

					final DialogButtons buttons = new DialogButtons();

					buttons.setNegativeButton(R.string.dialog_button_cancel);
					buttons.setPositiveButton(R.string.dialog_button_settings,
										new WirelessSettingsListener(this));

					MessageDialog.showDialog(this, R.string.dialog_title_nfc,
							R.string.dialog_message_nfc,
							R.drawable.icon_help, buttons);
				}

				if (authMode != AUTH_YUBI || nfcEnabled) {
					newAuthSpinner.setSelection(authMode);
				}
			}

			// Load last used timeout
			timeoutSpinner.setSelection(getPreferences(0).getInt("last_time", 0));
		}

		// Progress spinner shown while waiting
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		((ViewGroup)findViewById(R.id.titlebar_custom_left_view)).addView(progressBar);

		((ThumbView)findViewById(R.id.titlebar_custom_left_thumb)).setThumbResource(R.drawable.action_key);
		((DialogTitle)findViewById(R.id.titlebar_custom_center_text)).setText(
														R.string.master_password_title);

		// Title bar buttons
		cancelButton = (Button)findViewById(R.id.master_password_cancel_button);
		resetButton = (Button)findViewById(R.id.master_password_reset_button);
		okButton = (Button)findViewById(R.id.master_password_ok_button);

		cancelButton.setText(R.string.dialog_button_cancel);
		resetButton.setText(R.string.dialog_button_reset);
		okButton.setText(R.string.dialog_button_ok);

		cancelButton.setVisibility(View.VISIBLE);
		resetButton.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.VISIBLE);

		cancelButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		cancelButton.setEnabled(true);
		resetButton.setEnabled(true);
		// OK starts disabled; setWaitMode below recomputes it, so it must run after okButton and
		// progressBar exist.
		okButton.setEnabled(false);

		// Restore the waiting state
		setWaitMode(savedState != null && savedState.getBoolean("wait_mode", false));

		// Setup events
		passwordEdit.addTextChangedListener(this);
		newPasswordEdit.addTextChangedListener(this);
		repeatEdit.addTextChangedListener(this);

		passwordEdit.setOnEditorActionListener(this);
		authSpinner.setOnItemSelectedListener(this);
		newAuthSpinner.setOnItemSelectedListener(this);

		hintText.setText(hasMasterKey ? R.string.master_password_hint_reset :
										R.string.master_password_hint_new);

		// Hide fields not needed
		if (!hasMasterKey) {
			masterRow.setVisibility(View.GONE);
			authRow.setVisibility(View.GONE);
			hintRow.setVisibility(View.GONE);
			confirmRow.setVisibility(View.GONE);
		} else {
			// The current method is shown read-only; it follows the key file.
			ViewEnabler.setViewEnabled(authRow, false);
		}

		// If changing auth method from/to Yubikey or changing password
		if (editMode) {
			lockRow.setVisibility(View.GONE);
			timeoutRow.setVisibility(View.GONE);
		// If changing timeout only
		} else if (hasMasterKey) {
			oldPasswordRow.setVisibility(View.GONE);
			newAuthRow.setVisibility(View.GONE);
			newPasswordRow.setVisibility(View.GONE);
			repeatRow.setVisibility(View.GONE);
			timeoutRow.setVisibility(View.GONE);
		}

		return;
	}

	@Override public final boolean onEditorAction(TextView edit, int id, KeyEvent key) {
		boolean result = false;

	    // DONE is consumed on the current-key field only outside edit mode, and confirms only with
	    // at least 5 characters.
	    if (id == EditorInfo.IME_ACTION_DONE && edit == passwordEdit && !editMode) {
	        if (edit.getText().length() >= 5) {
	        	onClick(okButton);
	        }

	        result = true;

	    }

	    return result;
	}

	@Override public final void onItemSelected(AdapterView<?> spinner, View item, int position, long id) {

		// Show a hint when NFC is chosen for the new password
		if (spinner == newAuthSpinner && position == AUTH_YUBI && editMode) {
			HintDialogFragment.showHint(this, "hint_nfcmaster");
		}

		// Tweak password editor
		if (spinner == authSpinner) {
			switch (position) {
			case AUTH_PASSWORD:
				passwordEdit.setHint(R.string.master_password_old_password_hint);
				break;
			case AUTH_YUBI:
				passwordEdit.setHint(R.string.master_password_old_password_hint_yubi);
			}

			// Tag-filled YubiKey fields are never typed into, so only password mode enables
			// editing.
			final boolean enabled = !waitMode && position == AUTH_PASSWORD;

			passwordEdit.setFocusableInTouchMode(enabled);
			passwordEdit.setFocusable(enabled);
			passwordEdit.setEnabled(enabled);

			// Clear password if selection changes
			if (item != null && curAuth != position) {
				passwordEdit.setText("");
				curAuth = position;
			}
		}

		// Tweak new password editors
		if (spinner == newAuthSpinner) {
			switch (position) {
			case AUTH_PASSWORD:
				newPasswordEdit.setHint(String.format(getResources().getString(
											R.string.master_password_new_password_hint),
											5));

				repeatEdit.setHint(R.string.master_password_repeat_hint);
				break;
			case AUTH_YUBI:
				newPasswordEdit.setHint(R.string.master_password_new_password_hint_yubi);
				repeatEdit.setHint(R.string.master_password_repeat_hint_yubi);
			}

			final boolean enabled = !waitMode && position == AUTH_PASSWORD;

			newPasswordEdit.setFocusableInTouchMode(enabled);
			repeatEdit.setFocusableInTouchMode(enabled);
			newPasswordEdit.setFocusable(enabled);
			repeatEdit.setFocusable(enabled);
			newPasswordEdit.setEnabled(enabled);
			repeatEdit.setEnabled(enabled);

			// Clear password if selection changes
			if (item != null && newAuth != position) {
				newPasswordEdit.setText("");
				repeatEdit.setText("");
				newAuth = position;
			}
		}

		// Update icons
		if (spinner == authSpinner || spinner == newAuthSpinner) {
			updateIcons();
		}

		return;
	}

	@Override public final void onNothingSelected(AdapterView<?> spinner) {}

	@Override protected final void onNewIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// Tags are ignored while waiting; with no empty field to fill, a toast is shown.
			if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) && !waitMode) {
				if (getEmptyField() != null) {
					new TagReader().execute((Tag)intent.getParcelableExtra(NfcAdapter.
																EXTRA_TAG));
				} else  Toasts.showToast(this, R.string.master_password_title,
						R.string.nfc_err_not_working, R.drawable.icon_alert);
			}
		}
	}

	@Override protected final void onPause() {

		// Foreground dispatch may only be active while the activity is resumed, so it is dropped
		// before super.onPause.
		setNfcDispatch(false);
		super.onPause();

		return;
	}

	@Override protected final void onResume() {

		super.onResume();
		// Enabled after super.onResume, because dispatch requires a resumed activity.
		setNfcDispatch(true);

		return;
	}

	@Override protected final void onSaveInstanceState(final Bundle savedState) {

		super.onSaveInstanceState(savedState);

		savedState.putBoolean("wait_mode", waitMode);
		// Read back in onCreate as curAuth and newAuth.
		savedState.putInt("cur_authi", authSpinner.getSelectedItemPosition());
		savedState.putInt("new_authi", newAuthSpinner.getSelectedItemPosition());

		return;
	}

	// Invoked when the activity is no longer visible
	@Override protected final void onStop() {

		super.onStop();

		// A configuration change leaves the static reference set until the new instance's onCreate
		// replaces it.
		if (isFinishing()) {
			instance = null;
		}

		return;
	}

    @Override public final void onTextChanged(final CharSequence edit, final int start,
                                               final int before, final int count) {

    	if (!waitMode) {
			final String old = textOf(passwordEdit);
			// Edit mode needs a valid new value and, when a key exists, a current value of at
			// least 5 characters that differs from it. Otherwise, with a key, a current value of
			// at least 5 suffices; without one, a valid new value is needed.
			final String newPwd = getNewPassword();

			// Enable OK only when the required fields are valid
			okButton.setEnabled(editMode ? (newPwd != null && (!hasMasterKey || !(old.length() <
					5 || old.equals(newPwd)))): ((hasMasterKey && old.length()
							>= 5) || (!hasMasterKey && newPwd != null)));
    	}

		return;
    }
}

/*
 * Text watcher for the key path field of KeyConnectionDialog. After each edit it enables the clear
 * button only while a path is present. It shows the optional password hint when a key file is
 * given, and the plain password hint when none is.
 */
package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

import it.medieval.castle.R;

final class KeyFilePathWatcher implements TextWatcher {
	
	final KeyConnectionDialog dialog;

	/* ctor */ private KeyFilePathWatcher(KeyConnectionDialog dialog) { this.dialog = dialog; }
	/* ctor */ KeyFilePathWatcher(KeyConnectionDialog dialog, byte padding) { this(dialog); }

	@Override public final void beforeTextChanged(CharSequence s, int start, int count, int afterr) { }
	@Override public final void   afterTextChanged(Editable       s                              ) {

		boolean empty;

		// Reads the field's current length rather than s; zero length counts as empty.
		empty = (this.dialog.filePathField.length() <= 0);
		this.dialog.clearButton.setEnabled(empty == false);
		this.dialog.passwordField.setHint(empty ? (R.string.prompt_password) : (R.string.prompt_password_optional));
	}
	@Override public final void    onTextChanged   (CharSequence s, int start, int before, int count) { }
}

/*
 * Passes each change of the user text in ConnectionDialog to updateControls. That enables the
 * domain, password and encryption controls only while the text is non-empty; the other callbacks
 * do nothing.
 */
package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

final class PassphraseTextWatcher implements TextWatcher {
	
	final ConnectionDialog dialog;

	/* ctor */ private PassphraseTextWatcher(ConnectionDialog dialog) { this.dialog = dialog; }
	/* ctor */ PassphraseTextWatcher(ConnectionDialog dialog, byte padding) { this(dialog); }

	@Override public final void beforeTextChanged(CharSequence s, int start, int count, int afterr) { }
	@Override public final void   afterTextChanged(Editable       s                              ) { }
	@Override public final void    onTextChanged   (CharSequence s, int start, int before, int count) {

		this.dialog.updateControls(s);
	}
}

/*
 * Passes each change of the host text in ConnectionDialog to enableButtons, which enables the test
 * button only while that text is non-empty. The other callbacks do nothing.
 */
package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

final class NameTextWatcher implements TextWatcher {
	
	final ConnectionDialog dialog;

	/* ctor */ private NameTextWatcher(ConnectionDialog dialog) { this.dialog = dialog; }
	/* ctor */ NameTextWatcher(ConnectionDialog dialog, byte padding) { this(dialog); }

	@Override public final void beforeTextChanged(CharSequence s, int start, int count, int afterr) { }
	@Override public final void   afterTextChanged(Editable       s                              ) { }
	@Override public final void    onTextChanged   (CharSequence s, int start, int before, int count) {

		this.dialog.enableButtons(s);
	}
}

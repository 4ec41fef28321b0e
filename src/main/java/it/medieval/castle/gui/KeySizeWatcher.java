/*
 * Passes each change of the port text in KeyConnectionDialog to enableButtons as the second
 * argument. The null first argument makes it read the host text from its field. The other
 * callbacks do nothing.
 */
package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

final class KeySizeWatcher implements TextWatcher {
	
	final KeyConnectionDialog dialog;

	/* ctor */ private KeySizeWatcher(KeyConnectionDialog dialog) { this.dialog = dialog; }
	/* ctor */ KeySizeWatcher(KeyConnectionDialog dialog, byte padding) { this(dialog); }

	@Override public final void beforeTextChanged(CharSequence s, int start, int count, int afterr) { }
	@Override public final void   afterTextChanged(Editable       s                              ) { }
	@Override public final void    onTextChanged   (CharSequence s, int start, int before, int count) {

		this.dialog.enableButtons(null, s);
	}
}

/*
 * Passes each change of the host text in KeyConnectionDialog to enableButtons as the first
 * argument. The null second argument makes it read the port text from its field. The other
 * callbacks do nothing.
 */
package it.medieval.castle.gui;

import android.text.Editable;
import android.text.TextWatcher;

final class KeyNameWatcher implements TextWatcher {
	
	final KeyConnectionDialog dialog;

	/* ctor */ private KeyNameWatcher(KeyConnectionDialog dialog) { this.dialog = dialog; }
	/* ctor */ KeyNameWatcher(KeyConnectionDialog dialog, byte padding) { this(dialog); }

	@Override public final void beforeTextChanged(CharSequence s, int start, int count, int afterr) { }
	@Override public final void   afterTextChanged(Editable       s                              ) { }
	@Override public final void    onTextChanged   (CharSequence s, int start, int before, int count) {

		this.dialog.enableButtons(s, null);
	}
}

/*
 * A GotoWorker that always opens the home bookmark. It creates empty params when none are given
 * and sets a fixed "file_book" key.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

final class HomeWorker extends GotoWorker
{
	HomeWorker(final Page[] sources, final BatchCallback callback,
		final OperationType operation, final TypedPreferences params,
		final boolean reusable) {
		super(sources, callback, operation, params!=null ? params :
			new TypedPreferences(), reusable);
		// This overwrites any caller-supplied "file_book". Because GotoWorker checks that key
		// first, the home bookmark wins over any other target key in the params.
		this.params.put("file_book", "\ufdd0abs-book_home");
	}
}

/*
 * When the popup is dismissed, posts a DelayedShowRunnable on the anchor view 150 ms later; it
 * clears the owner's popup reference and re-enables the view.
 */
package it.medieval.castle.gui.file_filetype;

import android.view.View;
import android.widget.PopupWindow;

final class DismissListener implements PopupWindow.OnDismissListener {
	final A_FileType owner;
	private final View view;

	DismissListener(A_FileType owner, View view) {
		super();
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void onDismiss() {
		view.postDelayed(new DelayedShowRunnable(this, view), 150);
	}
}

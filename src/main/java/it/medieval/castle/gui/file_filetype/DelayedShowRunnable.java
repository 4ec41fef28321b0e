package it.medieval.castle.gui.file_filetype;

import android.view.View;

import it.medieval.castle.gui.dialog.ViewEnabler;

final class DelayedShowRunnable implements Runnable {
	final DismissListener dismissListener;
	private final View view;

	DelayedShowRunnable(DismissListener dismissListener, View view) {
		super();
		this.dismissListener = dismissListener;
		this.view = view;
	}

	@Override
	public final void run() {
		dismissListener.owner.filterPopup = null;
		// The anchor view is re-enabled only after the popup reference is cleared.
		ViewEnabler.setViewEnabled(view, true);
	}
}

/*
 * Re-enables the action bar home button when run; enableHomeButtonLater disables that button
 * first, then posts this runnable on the content view to run 500 ms later.
 */
package it.medieval.castle.gui;

import android.app.ActionBar;

/**
 * Runnable that enables the Action Bar home button.
 */
final class HomeButtonEnabler implements Runnable {

	final A_ThemeActivity activity;

	private final ActionBar actionBar;
	
	HomeButtonEnabler(A_ThemeActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
	}

	@Override
	public final void run() {
		actionBar.setHomeButtonEnabled(true);
	}
}

/*
 * Runnable that re-enables one menu item; BasePageFragment.disableItemTemporarily posts it with a
 * delay.
 */
package it.medieval.castle.gui;

import android.view.MenuItem;

final class MenuItemEnabler implements Runnable {
	private final MenuItem item;
	MenuItemEnabler(MenuItem item) { this.item = item; }
	@Override public final void run() { item.setEnabled(true); }
}

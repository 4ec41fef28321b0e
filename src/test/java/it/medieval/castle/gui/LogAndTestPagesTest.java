package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import it.medieval.castle.gui.ambient.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogAndTestPagesTest {

	private static MenuItem item(final A_AmbientAbTabsMain tabs, final String title) {
		tabs.invalidateOptionsMenu();
		MainScreens.idle();
		final Menu menu = shadowOf(tabs).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle()))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + title);
	}

	/** The reader posts its lines to the main looper after its flag drops: the wait is for those lines. */
	private static void awaitLog(final LogFragment log) {
		MainScreens.await("the log", () -> !LogFragment.running.get() && log.adapter.getCount() > 0);
	}

	@Test
	public void logcatDumpClearCopyAndTheTestPageWait() throws Exception {
		final Context context = MainScreens.freshStart();
		MainScreens.saveTestModel(context);
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// The log page dumps the log into its list (here the host has no logcat: its error is the line).
		tabs.getActionBar().getTabAt(1).select();
		final LogFragment log = (LogFragment) MainScreens.fragmentIn(tabs, it.medieval.castle.R.id.ambient_tabs_main_container);
		awaitLog(log);
		assertEquals(1, log.adapter.getCount());
		final String line = log.adapter.getItem(0);

		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(tabs, "Copy all"));
		assertEquals(line + "\r\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		log.listView.getOnItemLongClickListener().onItemLongClick(log.listView, log.adapter.getView(0, null, log.listView), 0, 0);
		assertEquals(line, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(tabs, "Clear"));
		awaitLog(log);
		assertEquals(1, log.adapter.getCount());

		// The test page starts a timed wait on two different pages.
		tabs.getActionBar().getTabAt(0).select();
		MainScreens.idle();
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(tabs, "Test"));
		int running = 0;
		for (final Page page : ConnectionNotifier.mainGroup.getAllPages())
			running += page.getState().isRunningNow() ? 1 : 0;
		assertEquals(2, running);
		// stopped (as a tab's button does), the wait ends within this test
		for (final Page page : ConnectionNotifier.mainGroup.getAllPages())
			page.getState().isAnyTaskActive();
		MainScreens.await("the wait to stop", () -> ConnectionNotifier.mainGroup.getAllPages().stream().noneMatch(page -> page.getState().isRunningNow()));
	}
}

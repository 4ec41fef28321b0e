package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.ambient.Workspace;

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
		// two pages only: the test page picks its two at random among all the pages, so the shown one is among them
		final Ambient model = new Ambient("main");
		final Workspace tests = model.add("Tests");
		tests.createPage("Server X", PageType.PT_SERVER);
		tests.createPage("<LOG>", PageType.PT_LOG);
		model.save(context);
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
		// the shown page counts down, and stops from its countdown
		final BasePage state = tabs.getCurrentItem().getState();
		MainScreens.await("the countdown", () -> (tabs.getFragmentManager().findFragmentByTag(state.getTaskTag()) != null) && (tabs.getFragmentManager().findFragmentByTag(state.getTaskTag()).getView() != null));
		final android.app.Fragment countdown = tabs.getFragmentManager().findFragmentByTag(state.getTaskTag());
		final TextView seconds = (TextView) countdown.getView().findViewById(it.medieval.castle.R.id.countdown_text);
		MainScreens.await("the seconds shown", () -> seconds.getText().length() > 0);
		assertTrue(Integer.parseInt(seconds.getText().toString()) <= 30);
		countdown.getView().findViewById(it.medieval.castle.R.id.id_thumb_third).performClick();
		MainScreens.await("the wait to stop", () -> !state.isRunningNow());
		assertFalse(state.isRunningNow());
		// the other page's, stopped (as a tab's button does), ends within this test
		for (final Page page : ConnectionNotifier.mainGroup.getAllPages())
			page.getState().isAnyTaskActive();
		MainScreens.await("the wait to stop", () -> ConnectionNotifier.mainGroup.getAllPages().stream().noneMatch(page -> page.getState().isRunningNow()));
	}
}

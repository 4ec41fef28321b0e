package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.View;

import it.medieval.castle.gui.widget.ActionTab;
import it.medieval.castle.gui.worker.WakeLockHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileWaitTaskTest {

	@Test
	public void timedWaitHoldsTheWakeLockUntilCancelled() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("wait");
		p.tabs.onOptionsItemSelected(shadowOf(p.tabs).getOptionsMenu().findItem(61443));
		for (int n = 0; n < 20; n++) { MainScreens.idle(); Thread.sleep(5); }
		final PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakeLockHelper.class, "countedWakeLock");
		assertTrue(p.state().isRunningNow());
		assertTrue(lock.isHeld());

		// The page tab's menu button stops the task.
		final ActionTab tab = (ActionTab) p.tabs.getActionBar().getSelectedTab().getCustomView();
		((View) ReflectionHelpers.getField(tab, "menuButton")).performClick();
		p.settle();
		assertFalse(p.state().isRunningNow());
		assertFalse(lock.isHeld());
	}

	@Test
	public void testPageWaitShowsItsCountdownAndStopsFromIt() throws Exception {
		// two pages only: the test page picks its two at random among all the pages, so the shown one is among them
		final android.content.Context context = MainScreens.freshStart();
		final it.medieval.castle.gui.ambient.Ambient model = new it.medieval.castle.gui.ambient.Ambient("main");
		final it.medieval.castle.gui.ambient.Workspace tests = model.add("Tests");
		tests.createPage("Server X", it.medieval.castle.gui.ambient.PageType.PT_SERVER);
		tests.createPage("<LOG>", it.medieval.castle.gui.ambient.PageType.PT_LOG);
		model.save(context);
		final A_AmbientAbTabsMain tabs = org.robolectric.Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		final android.view.Menu menu = shadowOf(tabs).getOptionsMenu();
		android.view.MenuItem test = null;
		for (int i = 0; i < menu.size(); i++) if ("Test".equals(menu.getItem(i).getTitle())) test = menu.getItem(i);
		tabs.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, test);
		final it.medieval.castle.gui.ambient.BasePage state = tabs.getCurrentItem().getState();
		MainScreens.await("the countdown", () -> (tabs.getFragmentManager().findFragmentByTag(state.getTaskTag()) != null) && (tabs.getFragmentManager().findFragmentByTag(state.getTaskTag()).getView() != null));
		final android.app.Fragment countdown = tabs.getFragmentManager().findFragmentByTag(state.getTaskTag());
		final android.widget.TextView seconds = (android.widget.TextView) countdown.getView().findViewById(it.medieval.castle.R.id.countdown_text);
		MainScreens.await("the seconds shown", () -> seconds.getText().length() > 0);
		assertTrue(Integer.parseInt(seconds.getText().toString()) <= 30);

		countdown.getView().findViewById(it.medieval.castle.R.id.id_thumb_third).performClick();
		MainScreens.await("the wait to stop", () -> !state.isRunningNow());
		assertFalse(state.isRunningNow());
	}
}

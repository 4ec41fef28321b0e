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
}

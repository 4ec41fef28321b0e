/*
 * Checks the manual sort screen from start to finish. page() builds a BrowserSession over a local
 * folder holding a, b, c and d, then releases its explorer. open() starts A_ManualSorting with
 * that session's key and waits until the screen is ready. The test then drags rows, applies or
 * resets the order, and reopens the screen to see what was kept. page() must run before open(),
 * because open() reads session.key, and the session is reused across every reopen in the test.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.viewsettings.FolderViewConfig;
import it.medieval.castle.gui.viewsettings.ViewConfig;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The manual sort order of a folder, opened from a file page's sort button with the page's session. */
@RunWith(RobolectricTestRunner.class)
public class ManualSortingTest {

	/**
	 * Set by page(). open() reads it for the screen's key, and the test reads it for the folder
	 * location the result must name.
	 */
	private BrowserSession session;

	private static void until(final BooleanSupplier done) throws InterruptedException {
		MainScreens.await("the screen", done);
	}

	/** A file page's session showing a folder of four files, as the page's workers leave it. */
	private void page(final Context ctx) throws Exception {
		LutDatabase.init(ctx);
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		// The four children "a" to "d" are what order() reads back, so before any drag the screen
		// shows "abcd".
		final FileItem folder = CoreFixture.internal(fs).openChild("sorted", FileItem.NO, null);
		for (String name : new String[] { "a", "b", "c", "d" })
			folder.createChild(name, FileItem.NO, null);
		session = BrowserSession.openSession(fs, fs);
		// The explorer goes first to the internal root, then into the folder, so the listing
		// updateChildren loads is the folder's four files.
		final HistoryNavigator nav = session.navigation.getOrCreateExplorer();
		nav.navigateTo(CoreFixture.internal(fs));
		nav.navigateTo(folder);
		nav.updateChildren(false, null);
		nav.refreshView(new FolderViewConfig(ViewConfig.fromJsonString("{\"sort\":[[2]]}"), null, null), Boolean.TRUE, null);
		session.navigation.releaseExplorer();
	}

	private A_ManualSorting open() throws InterruptedException {
		// The screen finds its session through the key under i_cuid. i_sext and i_zoom are passed
		// as fixed values.
		final Intent intent = new Intent(CoreFixture.start(), A_ManualSorting.class);
		intent.putExtra("i_cuid", session.key);
		intent.putExtra("i_sext", Boolean.FALSE);
		intent.putExtra("i_zoom", 1.0f);
		final A_ManualSorting screen = Robolectric.buildActivity(A_ManualSorting.class, intent).setup().get();
		// The test waits for the reload button to become enabled, so order() below reads the list
		// after the screen has set it up.
		until(() -> ((Button) screen.findViewById(R.id.lst_reload)).isEnabled());
		return screen;
	}

	/**
	 * The one-letter display names are joined with no separator, so the result reads as the
	 * sequence itself, e.g. "bcad".
	 */
	private static String order(final Activity screen) {
		final ListView list = (ListView) screen.findViewById(R.id.listView);
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append(((FileItem) list.getAdapter().getItem(i)).getDisplayName(FileItem.YES));
		return s.toString();
	}

	private static MotionEvent touch(final int action, final View at) {
		// The point is 10 px inside the row's right edge, where the handle is grabbed, and at half
		// its height: a row with top 60 and height 60 is touched at y 90. The down time is 0.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.getRight() - 10, at.getTop() + at.getHeight() / 2f, 0);
	}

	/** Drags the row at from by its handle and lets it go over the row at to. */
	private static void drag(final Activity screen, final int from, final int to) {
		final ListView list = (ListView) screen.findViewById(R.id.listView);
		// Measuring and laying out the list at exactly 480 by 800 gives it child rows with real
		// bounds. Without this, getChildAt would find no rows to touch.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// getChildAt counts the rows on screen, so from and to match adapter positions only while
		// the first row is at the top, as it is right after this layout.
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, list.getChildAt(from)));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, list.getChildAt(to)));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, list.getChildAt(to)));
	}

	private static void finish(final A_ManualSorting screen, final int button) throws InterruptedException {
		((Button) screen.findViewById(button)).performClick();
		// Only the menu button asks for confirmation. Its positive button is the reset.
		if (button == R.id.lst_menu)
			MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(screen::isFinishing);
		// Applying and resetting both end with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void rowsDraggedIntoPlaceAreKeptAsTheFoldersOrderUntilReset() throws Exception {
		page(CoreFixture.start());
		A_ManualSorting screen = open();
		assertEquals("abcd", order(screen));
		drag(screen, 0, 2);
		// A drag made while the options menu's switch is off leaves the order unchanged.
		assertEquals("the order is off until switched on", "abcd", order(screen));
		((Switch) shadowOf(screen).getOptionsMenu().getItem(0).getActionView()).setChecked(true);
		drag(screen, 0, 2);
		// Dragging row 0 ("a") over row 2 puts it third: "abcd" becomes "bcad".
		assertEquals("bcad", order(screen));

		// applied: kept as the folder's profile, loaded so next time
		finish(screen, R.id.lst_reload);
		// The result hands back the session's current folder location under r_unc.
		assertEquals(session.navigation.getCurrentDir().getLocation(false), shadowOf(screen).getResultIntent().getStringExtra("r_unc"));
		screen = open();
		assertEquals("bcad", order(screen));
		// Reopening restores both the kept order and the switch in its on position.
		assertTrue(((Switch) shadowOf(screen).getOptionsMenu().getItem(0).getActionView()).isChecked());

		// reset: the profile is deleted, the folder's own order is back
		finish(screen, R.id.lst_menu);
		// After the reset, a new screen shows the folder's own order again.
		assertEquals("abcd", order(open()));
	}
}

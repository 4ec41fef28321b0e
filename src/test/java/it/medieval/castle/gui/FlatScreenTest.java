/*
 * Checks the flat main screen with its two slots. In portrait, it checks which slot a touch or the
 * page chooser makes current and what the chooser puts there, and that the chooser's positive
 * button switches to the tabs screen. In landscape, it checks that the split position survives a
 * restart, and that the pages chosen before quitting with Back come back on the next start. Each
 * test saves the MainScreens test model before building the activity, and finds the chooser dialog
 * through the fragment manager by the chooser's class name.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import it.medieval.castle.R;
import it.medieval.castle.gui.widget.ActionBtn;
import it.medieval.castle.gui.widget.SplitView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FlatScreenTest {

	@Test
	public void twoSlotsChosenByTouchAndByTheChooserThenSwitchToTabs() {
		// freshStart returns the context that the end of the test uses to read the stored mode.
		final Context context = MainScreens.freshStart();
		MainScreens.saveTestModel(context);
		final A_AmbientAbFlatMain flat = Robolectric.buildActivity(A_AmbientAbFlatMain.class).setup().get();
		assertNotNull(flat.findViewById(R.id.ab_flat_pager));
		assertTrue(MainScreens.fragmentIn(flat, R.id.ab_flat_file_manager_left) instanceof RandomPageFragment);
		assertTrue(MainScreens.fragmentIn(flat, R.id.ab_flat_file_manager_right) instanceof LogFragment);

		// A touch in the second panel makes it the current slot; the page button follows it.
		final long now = SystemClock.uptimeMillis();
		// A single down event at 5,5 inside the bottom panel is enough to make slot index 1
		// current.
		flat.findViewById(R.id.ab_flat_bot_panel).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(1, flat.getCurrentIndex());
		// The action bar's custom view is an ActionBtn whose current page follows the current
		// slot.
		assertEquals("<LOG>", ((ActionBtn) flat.getActionBar().getCustomView()).getCurrentPage().getName());

		// Home opens the page chooser; a row puts that page in the current slot.
		flat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Idling lets the dialog fragment come up before it is looked up by tag.
		MainScreens.idle();
		AlertDialog chooser = (AlertDialog) ((PageChooserDialog) flat.getFragmentManager().findFragmentByTag(PageChooserDialog.class.getName())).getDialog();
		final ListView rows = (ListView) chooser.findViewById(R.id.dialog_list_gen);
		// Row 2 goes to the current slot, which is still the second one after the touch, so the
		// right fragment now shows Server Y.
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		assertEquals("Server Y", ((RandomPageFragment) MainScreens.fragmentIn(flat, R.id.ab_flat_file_manager_right)).getPage().getName());

		// The chooser's positive button switches to the tabs screen.
		flat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		MainScreens.idle();
		chooser = (AlertDialog) ((PageChooserDialog) flat.getFragmentManager().findFragmentByTag(PageChooserDialog.class.getName())).getDialog();
		// Pressing the positive button finishes the flat screen, stores 1 under cfg_mode and names
		// the tabs screen as the next activity.
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		assertTrue(flat.isFinishing());
		assertEquals(1, Preferences.getInt(context, "cfg_mode"));
		assertEquals(A_AmbientAbTabsMain.class.getName(), MainScreens.nextStarted(flat));
	}

	/**
	 * The land qualifier loads the landscape layout, which has no pager and which every check in
	 * this test relies on.
	 */
	@Test
	@Config(qualifiers = "land")
	public void landscapeSplitIsKeptAndBackQuitsKeepingThePages() {
		MainScreens.saveTestModel(MainScreens.freshStart());
		ActivityController<A_AmbientAbFlatMain> run = Robolectric.buildActivity(A_AmbientAbFlatMain.class).setup();
		// In landscape the layout has the split view instead of a pager.
		assertNull(run.get().findViewById(R.id.ab_flat_pager));
		((SplitView) run.get().findViewById(R.id.ab_flat_split)).setPosition(0.3f);
		// The first run is torn down without quitting, so the 0.3 split must come back from what
		// the screen stored by itself.
		run.pause().stop().destroy();

		run = Robolectric.buildActivity(A_AmbientAbFlatMain.class).setup();
		final A_AmbientAbFlatMain flat = run.get();
		assertEquals(0.3f, ((SplitView) flat.findViewById(R.id.ab_flat_split)).getPosition(), 0.001f);

		// the chooser puts "Server Y" in the first slot (the log stays in the second); Back quits
		flat.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		MainScreens.idle();
		final ListView rows = (ListView) ((PageChooserDialog) flat.getFragmentManager().findFragmentByTag(PageChooserDialog.class.getName())).getDialog().findViewById(R.id.dialog_list_gen);
		// No slot was touched in this run, so the current slot is the first and row 2 lands in the
		// left panel.
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		flat.onBackPressed();
		// Back opens a confirmation dialog; only its positive button quits.
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		assertTrue(flat.isFinishing());
		run.pause().stop().destroy();

		// the next start shows the pages of both slots as they were at the quit
		MainScreens.freshStart();
		final A_AmbientAbFlatMain next = Robolectric.buildActivity(A_AmbientAbFlatMain.class).setup().get();
		assertEquals("Server Y", ((RandomPageFragment) MainScreens.fragmentIn(next, R.id.ab_flat_file_manager_left)).getPage().getName());
		assertTrue(MainScreens.fragmentIn(next, R.id.ab_flat_file_manager_right) instanceof LogFragment);
	}
}

package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import it.medieval.castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TabsScreenTest {

	@Test
	public void pagesAsTabsWorkspaceChooserModeSwitchAndQuit() {
		final Context context = MainScreens.freshStart();
		MainScreens.saveTestModel(context);
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		final ActionBar bar = tabs.getActionBar();

		// The first workspace's pages are the tabs; the selected one shows its page.
		assertEquals(2, bar.getTabCount());
		assertTrue(MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container) instanceof RandomPageFragment);
		bar.getTabAt(1).select();
		assertTrue(MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container) instanceof LogFragment);
		assertEquals("<LOG>", tabs.getCurrentItem().getName());

		// Selecting the selected tab again opens the page popup.
		bar.getTabAt(1).select();
		MainScreens.idle();
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu());

		// Home opens the workspace chooser: a row switches the workspace.
		tabs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		MainScreens.idle();
		final WorkChooserDialog shown = (WorkChooserDialog) tabs.getFragmentManager().findFragmentByTag(WorkChooserDialog.class.getName());
		Dialog chooser = shown.getDialog();
		ListView rows = (ListView) chooser.findViewById(R.id.dialog_list_gen);
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		MainScreens.idle();
		assertEquals("Other", tabs.getCurrentWorkspace().getName());
		assertEquals(1, bar.getTabCount());
		// The closed chooser let go of its collection: one remade from its arguments, as after a restart, closes at once.
		final WorkChooserDialog again = new WorkChooserDialog();
		again.setArguments(shown.getArguments());
		again.showDialog(tabs.getFragmentManager());
		MainScreens.idle();
		assertNull(tabs.getFragmentManager().findFragmentByTag(WorkChooserDialog.class.getName()));

		// Back asks before quitting.
		tabs.onBackPressed();
		final AlertDialog quit = MainScreens.latestDialog();
		assertEquals(context.getString(R.string.dlg_quit_msg), shadowOf(quit).getMessage().toString());

		// The chooser's positive button switches to the flat screen.
		tabs.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		MainScreens.idle();
		chooser = ((WorkChooserDialog) tabs.getFragmentManager().findFragmentByTag(WorkChooserDialog.class.getName())).getDialog();
		((AlertDialog) chooser).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		assertTrue(tabs.isFinishing());
		assertEquals(2, Preferences.getInt(context, "cfg_mode"));
		assertEquals(A_AmbientAbFlatMain.class.getName(), MainScreens.nextStarted(tabs));
	}
}

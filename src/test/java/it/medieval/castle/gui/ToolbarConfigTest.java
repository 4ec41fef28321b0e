/*
 * Drives the toolbar settings dialog as a user would and checks what it stores. It opens the
 * settings screen from the main activity's menu and then the button manager. It switches one
 * navigation-bar button off, drags another to the top and confirms. It then reads the saved
 * preference as raw text and through ToolbarConfigDialog.buildSelection.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabHost;

import it.medieval.castle.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolbarConfigTest {

	@Test
	public void barsReorderedAndSwitchedOffAreSavedForTheFilePage() {
		// The stored model is reset first, so the bar starts from the state freshStart gives and
		// not from what an earlier test saved; the expected order below depends on it.
		MainScreens.saveTestModel(MainScreens.freshStart());
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		tabs.onOptionsItemSelected(shadowOf(tabs).getOptionsMenu().findItem(61441));
		// The settings activity is built from the intent that the menu item started, so it gets
		// whatever extras the main activity put there.
		final Activity settings = Robolectric.buildActivity(A_Settings.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		final SettingsFragment screen = (SettingsFragment) MainScreens.fragmentIn(settings, android.R.id.content);
		screen.onPreferenceClick(screen.findPreference("cfg_managebuttons"));
		final AlertDialog dialog = MainScreens.latestDialog();

		// Navigation bar: the bookmark button off, the home button dragged to the top.
		final ListView bar = (ListView) dialog.findViewById(R.id.dlg_config_toolbar_navigationbar);
		((TabHost) dialog.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// Idling lets the newly shown tab lay out its list, because ListView rows exist as
		// children only after layout.
		MainScreens.idle();
		((Switch) bar.getChildAt(1).findViewById(R.id.navigationbar_item_switch)).setChecked(false);
		final View home = bar.getChildAt(2), handle = home.findViewById(R.id.navigationbar_item_handle);
		// The drag grips the middle of the home row's handle and ends 2 pixels below the top of
		// the first row, so the drop takes row 0's place.
		final float x = handle.getLeft() + handle.getWidth() / 2f, from = home.getTop() + home.getHeight() / 2f, to = bar.getChildAt(0).getTop() + 2;
		final long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to, 0));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();

		final String saved = Preferences.getString(settings, "cfg_barnavigation", null);
		// Read back through buildSelection, the three entries come out as home, sort and bookmark
		// in that order, with + marking a button on and - off.
		assertEquals("+2;+0;-1", saved);
		final LinkedHashMap used = ToolbarConfigDialog.buildSelection(NavBarButton.values(), saved, NavBarButton.defaultFlags());
		assertEquals("[NBB_HOME, NBB_SORT, NBB_BOOK]", new ArrayList(used.keySet()).toString());
		assertEquals("[true, true, false]", new ArrayList(used.values()).toString());
	}
}

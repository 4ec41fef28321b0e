/*
 * Tests the settings screen. It is opened from the main screen's menu, its summaries are read, and
 * values are pushed through each preference's change listener with change(). When the listener
 * returns true, the test stores the value itself with setChecked or setValue, as the framework
 * would. When it returns false, the test checks what the listener stored. The settings result is
 * then returned to the main screen, which is driven back to the foreground to check the theme.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;

import it.medieval.castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Calls the listener directly, skipping the framework's own storing. The return value is the
	 * listener's verdict on whether the raw value may be stored.
	 */
	private static boolean change(final Preference preference, final Object value) {
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void summariesNormalisingRestartNoticeChangeFlagsAndTheme() {
		MainScreens.saveTestModel(MainScreens.freshStart());
		final ActivityController<A_AmbientAbTabsMain> main = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup();
		final A_AmbientAbTabsMain tabs = main.get();
		tabs.onOptionsItemSelected(shadowOf(tabs).getOptionsMenu().findItem(61441));
		final ShadowActivity.IntentForResult request = shadowOf(tabs).getNextStartedActivityForResult();
		// The settings activity is built from the recorded request's intent, so the receiveResult
		// call later matches that request.
		final ActivityController<A_Settings> settingsRun = Robolectric.buildActivity(A_Settings.class, request.intent).setup();
		final Activity settings = settingsRun.get();
		final SettingsFragment screen = (SettingsFragment) MainScreens.fragmentIn(settings, android.R.id.content);

		// Each preference shows its value; numbers are normalised before they are stored.
		assertEquals("Title and icon", screen.findPreference("cfg_tabmode").getSummary().toString());
		assertEquals(settings.getString(R.string.sum_dynamic_space), screen.findPreference("cfg_cache_size").getSummary().toString());
		final EditTextPreference frames = (EditTextPreference) screen.findPreference("cfg_thumb_frame");
		// Worked case: "25" returns false, yet the stored text becomes "5" and the summary "5
		// frames". The listener stores the normalised number itself and refuses the raw one.
		assertFalse(change(frames, "25"));
		assertEquals("5", frames.getText());
		assertEquals("5 frames", frames.getSummary().toString());

		// A setting that needs a restart says so.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("cfg_cache_size", "64").commit();
		assertTrue(ShadowToast.shownToastCount() > 0);

		// The theme switch recreates the settings screen.
		final SwitchPreference theme = (SwitchPreference) screen.findPreference("cfg_theme");
		assertTrue(change(theme, false));
		theme.setChecked(false);
		MainScreens.idle();
		// The controller's get() now returns the activity recreated after the theme switch.
		final Activity again = settingsRun.get();
		assertNotSame(settings, again);

		// The change flags go back to the main screen: tabs now show the title only.
		final ListPreference tabMode = (ListPreference) ((SettingsFragment) MainScreens.fragmentIn(again, android.R.id.content)).findPreference("cfg_tabmode");
		assertTrue(change(tabMode, "1"));
		tabMode.setValue("1");
		again.finish();
		// The finished settings activity's result code is passed back with the same intent, and
		// the main screen then updates its tab display.
		shadowOf(tabs).receiveResult(request.intent, shadowOf(again).getResultCode(), null);
		final View firstTab = tabs.getActionBar().getTabAt(0).getCustomView();
		assertEquals(View.GONE, firstTab.findViewById(R.id.action_icon).getVisibility());

		// Back on the main screen, the theme change recreates it with the new theme.
		main.pause().stop().restart().start().resume().windowFocusChanged(true);
		MainScreens.idle();
		assertNotSame(tabs, main.get());
		assertEquals(R.style.theme__deviceDefault, (int) shadowOf(main.get()).callGetThemeResId());
	}
}

/*
 * Covers two outcomes of the licence check. The flat screen, started after freshStart, stays open
 * with its adView bound to the layout's ad_view. The tabs screen, started with the Preferences
 * instance and ConnectionNotifier reset, is finishing once the main looper idles.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.medieval.castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Test
	public void withoutTheLicenceAppTheAdViewIsSetUp() {
		MainScreens.saveTestModel(MainScreens.freshStart());
		final A_AmbientAbFlatMain flat = Robolectric.buildActivity(A_AmbientAbFlatMain.class).setup().get();
		MainScreens.idle();
		assertFalse(flat.isFinishing());
		assertNotNull(flat.adView);
		assertTrue(flat.adView == flat.findViewById(R.id.ad_view));
	}

	@Test
	public void whenTheLicenceServiceAnswersTheRefusalClosesTheScreen() {
		// Clearing the static instance by reflection makes the screen start with no loaded
		// preferences.
		ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
		ConnectionNotifier.reset();
		MainScreens.saveTestModel(RuntimeEnvironment.getApplication());
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		MainScreens.idle();
		assertTrue(tabs.isFinishing());
	}
}

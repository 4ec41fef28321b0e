/*
 * Follows a first start through the launcher. With nothing saved, the launcher hands over to the
 * mode chooser and finishes. The chooser's second option stores mode 2 with the theme flag off and
 * starts the flat screen. A later launcher start then goes straight to that screen.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import it.medieval.castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

	@Test
	public void firstStartAsksForTheModeAndTheLauncherUsesTheChoiceNextTime() {
		final Context context = MainScreens.freshStart();
		A_LoaderMain launcher = Robolectric.buildActivity(A_LoaderMain.class).setup().get();
		// The intent the launcher started is reused to build the chooser, so the chooser starts
		// exactly as the launcher asked.
		final Intent chooser = shadowOf(launcher).getNextStartedActivity();
		assertEquals(A_LoaderUser.class.getName(), chooser.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// The chooser starts light (nothing saved); the choice stores the mode and the theme.
		final A_LoaderUser user = Robolectric.buildActivity(A_LoaderUser.class, chooser).setup().get();
		assertEquals(R.style.AppDialogTheme_Light, (int) shadowOf(user).callGetThemeResId());
		// The click stands for the user's choice; the three checks after it read what that choice
		// stored.
		user.findViewById(R.id.option2).performClick();
		assertEquals(A_AmbientAbFlatMain.class.getName(), MainScreens.nextStarted(user));
		assertEquals(2, Preferences.getInt(context, "cfg_mode"));
		assertFalse(Preferences.getBoolean(context, "cfg_theme", true));

		// A second launcher, over the same stored preferences, now reads mode 2.
		launcher = Robolectric.buildActivity(A_LoaderMain.class).setup().get();
		assertEquals(A_AmbientAbFlatMain.class.getName(), MainScreens.nextStarted(launcher));
	}
}

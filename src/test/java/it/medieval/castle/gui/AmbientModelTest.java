/*
 * Checks that the workspace model built on a first start is saved, and that a later start reads it
 * back instead of building the defaults again. The test runs one activity through its whole
 * lifecycle and keeps its first workspace. It then resets the shared ConnectionNotifier state so
 * the next start behaves like a new process. After starting again, it compares the workspace names
 * in order, the first workspace's UUID, and the types and state classes of chosen pages.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.medieval.castle.gui.ambient.AlternatePage;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.DefaultPage;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.ambient.Workspace;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmbientModelTest {

	/**
	 * Joins the workspace names, each followed by a semicolon, so the whole ordered list can be
	 * compared as one string; an empty list gives an empty string.
	 */
	private static String names(final ArrayList<Workspace> workspaces) {
		final StringBuilder text = new StringBuilder();
		for (final Workspace ws : workspaces)
			text.append(ws.getName()).append(';');
		return text.toString();
	}

	@Test
	public void firstRunDefaultsAreSavedAndTheNextStartLoadsThem() {
		MainScreens.freshStart();
		Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().pause().stop().destroy();
		final Workspace first = ConnectionNotifier.mainGroup.getFirst();

		// A new process loads the saved model instead of making the defaults again.
		ConnectionNotifier.reset();
		Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup();
		final Ambient loaded = ConnectionNotifier.mainGroup;
		assertEquals("Default;Server only;File only;BT only;Network only;Logcat;Empty;", names(loaded.copyWorkspaces()));
		// Equal UUIDs show that the first workspace was read from storage rather than created
		// afresh, since a new default would carry a new UUID.
		assertEquals(first.getUuid(), loaded.getFirst().getUuid());
		final ArrayList<Page> pages = loaded.getFirst().getPages();
		assertEquals(3, pages.size());
		assertEquals(PageType.PT_FILE_LOCAL, pages.get(0).getType());
		assertTrue(pages.get(0).getState() instanceof LocalFilePage);
		assertTrue(((Page) loaded.copyWorkspaces().get(1).getPages().get(0)).getState() instanceof AlternatePage);
		assertTrue(((Page) loaded.copyWorkspaces().get(5).getPages().get(0)).getState() instanceof DefaultPage);
	}
}

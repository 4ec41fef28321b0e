/*
 * Opens the view settings dialog on a folder through options item 22 and confirms it. The first
 * test picks the grid with the custom choice unchecked and expects it stored under the page id and
 * that folder, shown there and not in a sibling folder. The second checks the default sort rows
 * and that saving them as the folder's own leaves them unchanged. The empty shadows replace
 * Robolectric's TabHost handling so the dialog's tabs work.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.XFileView;
import it.medieval.castle.gui.viewsettings.ViewMode;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Job 9: the view settings dialog of a folder: the grid chosen and saved applies to that folder
 * of that page only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FilePageViewSettingsTest.PlainTabHost.class, FilePageViewSettingsTest.PlainTabSpec.class })
public class FilePageViewSettingsTest {

	@After
	public void close() {
		FilePages.close();
	}

	/** Robolectric's own TabHost and TabSpec find their tabs only in a TabActivity; the dialog's TabHost runs as on a device. */
	@Implements(TabHost.class)
	public static class PlainTabHost extends ShadowViewGroup {
	}

	// Left empty like PlainTabHost, so TabSpec calls run the framework's own code.
	@Implements(TabHost.TabSpec.class)
	public static class PlainTabSpec {
	}

	@Test
	public void gridForOneFolder() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job9");
		final FileItem other = FilePages.folder(page, "job9-other");
		dir.createChild("a", FileItem.NO, null);
		FilePages.open(tabs, dir);
		final XFileView files = (XFileView) page.getView().findViewById(R.id.fb_file_view);
		// A folder without saved settings opens as a list.
		assertSame(files.viewFor(ViewMode.VM_LIST), files.getCurrentView());

		assertTrue(tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(22)));
		final AlertDialog dialog = MainScreens.latestDialog();
		((CheckBox) dialog.findViewById(R.id.dvs_sort_custom)).setChecked(false);
		((RadioButton) dialog.findViewById(R.id.dvs_sort_optgrid)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilePages.settle(tabs);
		assertSame(files.viewFor(ViewMode.VM_GRID), files.getCurrentView());
		// The choice is stored per page id and folder, which is what keeps other folders and pages
		// from following it.
		assertEquals(ViewMode.VM_GRID, ViewSettingsDatabase.getInstance().getFolderSettings(page.getPageId(), dir).viewMode);

		// The sibling folder, never configured, goes back to the list; reopening the first folder
		// restores its grid.
		FilePages.open(tabs, other);
		assertSame(files.viewFor(ViewMode.VM_LIST), files.getCurrentView());
		FilePages.open(tabs, dir);
		assertSame(files.viewFor(ViewMode.VM_GRID), files.getCurrentView());
	}

	@Test
	public void sortDirectionsKept() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job9-sort");
		FilePages.open(tabs, dir);

		// the default criteria, name and kind, are both descending: their toggles show it
		assertTrue(tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(22)));
		final AlertDialog dialog = MainScreens.latestDialog();
		final ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.dvs_sort_crits);
		// The two default criteria give two rows, each with its own direction toggle.
		assertEquals(2, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++)
			assertEquals("Descending", ((ToggleButton) rows.getChildAt(i).findViewById(R.id.dvs_sortrow_direction)).getText().toString());
		// taken as the folder's own criteria and saved unchanged
		((CheckBox) dialog.findViewById(R.id.dvs_sort_auto)).setChecked(false);
		// With auto unchecked, the defaults are saved as the folder's own criteria.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilePages.settle(tabs);
		// The saved criteria are compared as text, so any change to their order or directions
		// alters this string.
		assertEquals("[[2,5],[],[]]", ViewSettingsDatabase.getInstance().getFolderSettings(page.getPageId(), dir).sort.toString());
	}
}

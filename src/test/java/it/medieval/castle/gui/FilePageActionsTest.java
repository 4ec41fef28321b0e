package it.medieval.castle.gui;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 6: the tool bar's file operations and the popup menus, as a list and as a grid, reaching
 * their actions.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageActionsTest {

	@After
	public void close() {
		FilePages.close();
	}

	// a long press on a row opens the popup menu; the entry at index is chosen in its list or grid
	private static void menu(final A_AmbientAbTabsMain tabs, final AbsListView list, final int row, final int id, final int entry) {
		FilePages.longPress(list, row, MotionEvent.ACTION_UP, 0);
		final AlertDialog dialog = MainScreens.latestDialog();
		final AbsListView entries = (AbsListView) dialog.findViewById(id);
		assertNotNull(entries.getAdapter());
		entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
		FilePages.settle(tabs);
	}

	@Test
	public void toolBarAndPopupMenus() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job6");
		dir.createChild("a.txt", FileItem.NO, null);
		dir.createChild("b.txt", FileItem.NO, null);
		FilePages.open(tabs, dir);
		FilePages.layout(tabs);
		final AbsListView list = FilePages.list(page);

		// the tool bar's clipboard button takes the selection
		((CheckBox) list.getChildAt(0).findViewById(R.id.fvl_selected)).performClick();
		final ViewGroup buttons = (ViewGroup) page.getView().findViewById(R.id.__fe_tool_bar_action_row);
		assertEquals(9, buttons.getChildCount());
		assertSame(FileOperation.FO_CLIPBOARD, buttons.getChildAt(0).getTag());
		buttons.getChildAt(0).performClick();
		FilePages.settle(tabs);
		assertEquals("[a.txt]", FilePages.clipboard());

		// the menu of a row, as a list: a new folder
		menu(tabs, list, 1, R.id.menu_list, 10);
		final AlertDialog input = MainScreens.latestDialog();
		((EditText) input.findViewById(R.id.input_text)).setText("made");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilePages.settle(tabs);
		assertTrue(new File(dir.getLocalFile(), "made").isDirectory());

		// the same menu as a grid (its switch is kept per menu), on b.txt below the new folder: the clipboard adds it
		Preferences.setBoolean(tabs, "CustomMenuFragment.Toggle.pagefile", true);
		FilePages.layout(tabs);
		menu(tabs, list, 2, R.id.menu_grid, 0);
		assertEquals("[a.txt, b.txt]", FilePages.clipboard());
	}
}

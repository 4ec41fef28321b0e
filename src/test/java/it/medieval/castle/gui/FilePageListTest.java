package it.medieval.castle.gui;

import static org.junit.Assert.*;

import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.XFileView;
import it.medieval.castle.gui.file_explorer.widget.TextInfoView;
import it.medieval.castle.gui.viewsettings.ViewMode;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 1: a folder shown as a list and as a grid, with name, date, size and counts; switching
 * keeps the scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageListTest {

	@After
	public void close() {
		FilePages.close();
	}

	@Test
	public void listAndGrid() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job1");
		dir.openChild("a-sub", FileItem.NO, null).createChild("x", FileItem.NO, null);
		for (int i = 10; i < 50; i++)
			dir.createChild("f" + i + ".txt", FileItem.NO, null);
		FilePages.open(tabs, dir);
		FilePages.layout(tabs);

		final XFileView files = (XFileView) page.getView().findViewById(R.id.fb_file_view);
		final AbsListView list = (AbsListView) files.viewFor(ViewMode.VM_LIST);
		assertEquals(41, list.getAdapter().getCount());
		final TextView name = (TextView) list.getChildAt(0).findViewById(R.id.fvl_name);
		assertEquals("a-sub", name.getText().toString());
		final String[] info = ReflectionHelpers.getField(list.getChildAt(0).findViewById(R.id.fvl_info), "sectionTexts");
		assertTrue(Arrays.toString(info), Arrays.asList(info).contains("1 item"));
		// a file: its date on the left, its size on the right, and its icon
		final String[] fileInfo = ReflectionHelpers.getField(list.getChildAt(1).findViewById(R.id.fvl_info), "sectionTexts");
		assertFalse(Arrays.toString(fileInfo), fileInfo[0].isEmpty() || fileInfo[2].isEmpty());
		// and the row shows them all: its line is as wide as the row, where the centre and right
		// sections fall (a line scrolling sideways leaves them out of view)
		final TextView fileRow = (TextView) list.getChildAt(1).findViewById(R.id.fvl_info);
		assertEquals(fileRow.getWidth() - fileRow.getTotalPaddingLeft() - fileRow.getTotalPaddingRight(), fileRow.getLayout().getWidth());
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.fvl_thumb)).getDrawable());

		files.setScrollPosition(25);
		FilePages.layout(tabs);
		assertEquals(25, files.getFirstVisiblePosition());
		assertTrue(files.setViewMode(ViewMode.VM_GRID));
		FilePages.layout(tabs);
		final GridView grid = (GridView) files.viewFor(ViewMode.VM_GRID);
		assertSame(grid, files.getChildAt(files.getDisplayedChild()));
		// the grid opens on the row holding the same item
		final int first = files.getFirstVisiblePosition();
		assertTrue(first + " of " + grid.getNumColumns(), (first <= 25) && (first + grid.getNumColumns() > 25));
		assertTrue(files.setViewMode(ViewMode.VM_LIST));
		FilePages.layout(tabs);
		assertEquals(first, files.getFirstVisiblePosition());
	}
}

package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.widget.PathBreadCrumb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: the navigation bar: the sort, bookmark and home buttons, the history list, the
 * breadcrumb.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageNavBarTest {

	@After
	public void close() {
		FilePages.close();
	}

	private static String current(final FileBrowserFragment page) {
		return page.navigator.getCurrentDir().getDisplayName(FileItem.YES);
	}

	@Test
	public void buttonsHistoryAndBreadcrumb() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job5");
		final FileItem sub = dir.openChild("sub", FileItem.NO, null);
		FilePages.open(tabs, FileItem.itemOf(page.fileContext.tab.getItem("\ufdd0shd-int")));
		FilePages.open(tabs, dir);
		FilePages.open(tabs, sub);
		FilePages.layout(tabs);
		final View bar = page.getView().findViewById(R.id.fb_nav_bar);

		// the breadcrumb: the root's icon, then one crumb per folder below it; a crumb goes back to its folder
		final PathBreadCrumb crumbs = (PathBreadCrumb) bar.findViewById(R.id.__fe_nav_bar_bread_crumb);
		final ViewGroup row = (ViewGroup) crumbs.findViewById(R.id.__fe_path_bread_crumb_container);
		assertEquals(3, row.getChildCount());
		row.getChildAt(1).performClick();
		FilePages.settle(tabs);
		assertEquals("job5", current(page));

		// the history list: an entry goes back to its folder
		final Spinner history = (Spinner) bar.findViewById(R.id.__fe_nav_bar_history);
		assertEquals(3, history.getAdapter().getCount());
		history.setSelection(1);
		FilePages.settle(tabs);
		assertEquals("Internal storage", current(page));

		// home: a long press makes this folder home, a press comes back to it
		FilePages.open(tabs, dir);
		assertTrue(bar.findViewById(R.id.__fe_nav_bar_up).performLongClick());
		FilePages.settle(tabs);
		FilePages.open(tabs, sub);
		bar.findViewById(R.id.__fe_nav_bar_up).performClick();
		FilePages.settle(tabs);
		assertEquals("job5", current(page));

		// bookmarks: a long press adds this folder, a press shows the bookmark index
		FilePages.open(tabs, sub);
		assertTrue(bar.findViewById(R.id.__fe_nav_bar_reload).performLongClick());
		FilePages.settle(tabs);
		final String books = FileItem.itemOf(page.fileContext.tab.getItem("\ufdd0abs-book")).listChildren(false, true, null).toString();
		assertTrue(books, books.contains("sub"));
		bar.findViewById(R.id.__fe_nav_bar_reload).performClick();
		FilePages.settle(tabs);
		assertTrue(tabs.getCurrentItem().getState().getFragment() instanceof it.medieval.castle.gui.worker.FileBrowserFragment);

		// sort: the manual sort editor opens on this page
		bar.findViewById(R.id.__fe_nav_bar_menu).performClick();
		final Intent editor = shadowOf(tabs).getNextStartedActivity();
		assertEquals(A_ManualSorting.class.getName(), editor.getComponent().getClassName());
		assertEquals(page.fileContext.key, editor.getSerializableExtra("i_cuid"));
	}
}

package it.medieval.castle.gui;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

/**
 * Job 7: drag and drop of items onto a row, the breadcrumb, the bookmark and home buttons, a
 * tool bar button and another page's tab.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageDragTest {

	@After
	public void close() {
		FilePages.close();
	}

	private static DragEvent event(final int action, final float x, final float y, final ListingInfo info, final ClipData clip) {
		return DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(info)
				.setClipDescription(clip.getDescription()).setClipData(clip).build();
	}

	// the drag as Android delivers it to a target: started, entered, dropped at x, y, ended
	private static void drop(final A_AmbientAbTabsMain tabs, final View target, final float x, final float y, final ListingInfo info, final ClipData clip) {
		assertTrue(target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, x, y, info, clip)));
		target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENTERED, x, y, info, clip));
		target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION, x, y, info, clip));
		target.dispatchDragEvent(event(DragEvent.ACTION_DROP, x, y, info, clip));
		target.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, x, y, info, clip));
		FilePages.settle(tabs);
	}

	@Test
	public void dropTargets() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job7");
		dir.openChild("dst", FileItem.NO, null);
		dir.createChild("f.txt", FileItem.NO, null);
		FilePages.open(tabs, dir);
		FilePages.layout(tabs);
		final AbsListView list = FilePages.list(page);

		// a long press then a move on f.txt starts the drag: the tool bar counts what is dragged
		FilePages.longPress(list, 1, MotionEvent.ACTION_MOVE, 100);
		assertEquals("1 dragged", ((TextView) page.getView().findViewById(R.id.__fe_tool_bar_count_text)).getText().toString());

		final ItemList file = new ItemList(page.navigator.getRootList().get(1));
		final ListingInfo info = new ListingInfo(page.fileContext.key, dir, file);
		final ClipData clip = new ClipData("CASTLE-FileListing", new String[] { "application/castle-filelisting" }, new ClipData.Item(page.getPage().getUuidString()));

		// on the tool bar's clipboard button: the clipboard takes it
		final ViewGroup buttons = (ViewGroup) page.getView().findViewById(R.id.__fe_tool_bar_action_row);
		drop(tabs, buttons.getChildAt(0), 10, 10, info, clip);
		assertEquals("[f.txt]", FilePages.clipboard());

		// on the bookmark button: a bookmark for it
		final View bar = page.getView().findViewById(R.id.fb_nav_bar);
		drop(tabs, bar.findViewById(R.id.__fe_nav_bar_reload), 10, 10, info, clip);
		final ItemList books = FileItem.itemOf(page.fileContext.tab.getItem("\ufdd0abs-book")).listChildren(false, true, null);
		assertEquals("f.txt", FileTaskFixture.name(books.lastElement()));

		// on the home button, a folder: it becomes home
		final ListingInfo folder = new ListingInfo(page.fileContext.key, dir, new ItemList(page.navigator.getRootList().get(0)));
		drop(tabs, bar.findViewById(R.id.__fe_nav_bar_up), 10, 10, folder, clip);
		bar.findViewById(R.id.__fe_nav_bar_up).performClick();
		FilePages.settle(tabs);
		assertEquals("dst", page.navigator.getCurrentDir().getDisplayName(FileItem.YES));

		// on a folder's row, and on the breadcrumb: the dialog of what to do with the dropped items
		FilePages.open(tabs, dir);
		FilePages.layout(tabs);
		final View target = list.getChildAt(0);
		drop(tabs, list, target.getLeft() + 20, target.getTop() + target.getHeight() / 2f, info, clip);
		assertNotNull(dialogOf(tabs));
		dialogOf(tabs).dismiss();
		FilePages.settle(tabs);
		final ViewGroup crumbs = (ViewGroup) bar.findViewById(R.id.__fe_path_bread_crumb_container);
		final View crumb = crumbs.getChildAt(0);
		drop(tabs, bar.findViewById(R.id.__fe_nav_bar_bread_crumb), crumb.getLeft() + 5, crumb.getTop() + 5, info, clip);
		assertNotNull(dialogOf(tabs));
		dialogOf(tabs).dismiss();
		FilePages.settle(tabs);

		// over another page's tab: that page (Bluetooth, not connected) refuses, and says why
		final View tab = (View) tabs.getActionBar().getTabAt(1).getCustomView().getParent();
		assertTrue(tab.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, 5, 5, info, clip)));
		tab.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENTERED, 5, 5, info, clip));
		tab.dispatchDragEvent(event(DragEvent.ACTION_DRAG_LOCATION, 5, 5, info, clip));
		assertEquals(tabs.getString(R.string.drag_cant_go_it_is_loading), tabs.getDragFeedback().getText().toString());
	}

	private static ItemActionDialog dialogOf(final A_AmbientAbTabsMain tabs) {
		for (android.app.Fragment f : tabs.getFragmentManager().getFragments())
			if (f instanceof ItemActionDialog)
				return (ItemActionDialog) f;
		return null;
	}
}

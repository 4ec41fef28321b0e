package it.medieval.castle.gui;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.file_explorer.FileExplorerAdapter;
import it.medieval.castle.gui.file_explorer.TFileView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 4: the folder tree pane: expand all and collapse all from a node's menu, open a folder by
 * tapping its row.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageTreeTest {

	@After
	public void close() {
		FilePages.close();
	}

	private static int rowOf(final FileExplorerAdapter tree, final String name) {
		for (int i = 0; i < tree.getCount(); i++) {
			final ExplorerNode node = tree.getEntry(i);
			if ((node.getItem() != null) && name.equals(node.getItem().getDisplayName(FileItem.YES)))
				return i;
		}
		return -1;
	}

	// a long press on a row's expander opens the node's menu; the entry at index is chosen
	private static void menu(final A_AmbientAbTabsMain tabs, final TFileView tree, final int row, final int entry) {
		final View view = tree.getAdapter().getView(row, null, tree);
		assertTrue(((android.view.ViewGroup) view).getChildAt(0).performLongClick());
		final AlertDialog dialog = MainScreens.latestDialog();
		final AbsListView entries = (AbsListView) dialog.findViewById((((AbsListView) dialog.findViewById(R.id.menu_list)).getAdapter() != null) ? R.id.menu_list : R.id.menu_grid);
		entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
		FilePages.settle(tabs);
	}

	@Test
	public void expandCollapseAndOpen() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job4");
		dir.openChild("s1", FileItem.NO, null).openChild("deep", FileItem.NO, null);
		dir.openChild("s2", FileItem.NO, null);
		dir.createChild("f.txt", FileItem.NO, null);
		// the tree grows along the way: internal storage, then the folder
		FilePages.open(tabs, FileItem.itemOf(page.fileContext.tab.getItem("\ufdd0shd-int")));
		FilePages.open(tabs, dir);
		FilePages.layout(tabs);
		final TFileView tree = (TFileView) page.getView().findViewById(R.id.fb_tree_view);
		final FileExplorerAdapter nodes = (FileExplorerAdapter) tree.getAdapter();
		assertTrue(rowOf(nodes, "s1") > rowOf(nodes, "job4"));
		assertEquals(-1, rowOf(nodes, "deep"));

		menu(tabs, tree, rowOf(nodes, "job4"), 0);
		assertTrue(rowOf(nodes, "deep") > rowOf(nodes, "s1"));
		// expanded all the way down; the folders below are shown, files are not
		ExplorerNode job4 = nodes.getEntry(rowOf(nodes, "job4"));
		assertTrue(job4.isExpanded());
		assertEquals(2, job4.getChildren(false).size());
		assertTrue(job4.getChildren(false).get(0).isExpanded());
		menu(tabs, tree, rowOf(nodes, "job4"), 1);
		assertEquals(-1, rowOf(nodes, "s1"));
		// collapsed all the way down
		job4 = nodes.getEntry(rowOf(nodes, "job4"));
		assertFalse(job4.isExpanded());
		assertFalse(job4.getChildren(false).get(0).isExpanded());

		final int row = rowOf(nodes, "job4");
		tree.performItemClick(tree.getAdapter().getView(row, null, tree), row, row);
		FilePages.settle(tabs);
		assertEquals("job4", page.navigator.getCurrentDir().getDisplayName(FileItem.YES));
	}
}

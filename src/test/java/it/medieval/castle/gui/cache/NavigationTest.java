/*
 * Robolectric tests that move a page's navigation the way the navigation workers do.
 * ExplorerNavigation hands out a HistoryNavigator, which the test moves with navigateTo, seekBack
 * and goBack; refresh then lists and sorts the current folder. Releasing the explorer hands its
 * current folder back to the page. folderTree then builds a FileExplorerAdapter over the page's
 * breadcrumbs and explorer tree, and checks its rows as nodes are collapsed and expanded.
 * CoreFixture.start comes first because the file system and storage items are built from its
 * context.
 */
package it.medieval.castle.gui.cache;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.file_explorer.FileExplorerAdapter;
import it.medieval.castle.gui.file_explorer.FileFilters;
import it.medieval.castle.gui.file_explorer.TFileView;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.viewsettings.FolderViewConfig;
import it.medieval.castle.gui.viewsettings.ViewConfig;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import android.content.Context;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The navigation history of a page (enter, back, back to a breadcrumb entry, the path list) and
 * the folder tree it fills, as the navigation workers drive them.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	// what a navigation worker does after moving: list the folder, filter and sort it, load the tree
	private static void refresh(final HistoryNavigator nav, final String json) {
		// The folder is listed before refreshView runs, so the filter and sort have items to work
		// on; if either step reports false, the assertion fails the test.
		assertTrue(nav.updateChildren(false, null));
		// Sort code 2 is name in any case; "opts_hidden" decides whether dot-named entries are
		// kept, as the two refreshes below show.
		assertTrue(nav.refreshView(new FolderViewConfig(ViewConfig.fromJsonString(json), null, null), Boolean.TRUE, null));
	}

	@Test
	public void historyAndHiddenFiles() throws Exception {
		final Context ctx = CoreFixture.start();
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final FileItem internal = CoreFixture.internal(fs);
		// openChild gives folders and createChild gives plain files: only the openChild entries
		// show up later as tree folders, and navigateTo refuses the created file.
		final FileItem a = internal.openChild("nav-a", FileItem.NO, null);
		final FileItem b = a.openChild("nav-b", FileItem.NO, null);
		a.createChild(".hidden", FileItem.NO, null);
		a.createChild("shown", FileItem.NO, null);

		final ExplorerNavigation page = new ExplorerNavigation(fs);
		final HistoryNavigator nav = page.getOrCreateExplorer();
		// A fresh navigator starts at home, at depth 0.
		assertTrue(nav.isAtHome());
		assertTrue(nav.navigateTo(internal));
		// home, then internal, then nav-a: each step adds one level, so after nav-b the depth is
		// 3.
		assertTrue(nav.navigateTo(a));
		refresh(nav, "{\"sort\":[[2]],\"opts_hidden\":false}");
		// With hidden entries off, ".hidden" is dropped and the rest sort by name in any case:
		// nav-b before shown.
		assertEquals("[nav-b, shown]", names(nav));
		refresh(nav, "{\"sort\":[[2]],\"opts_hidden\":true}");
		// With hidden entries on, ".hidden" comes first because '.' sorts before letters.
		assertEquals("[.hidden, nav-b, shown]", names(nav));
		assertTrue(nav.navigateTo(b));
		assertEquals(3, nav.getDepth());
		// Navigating into a file returns false, and the depth stays at 3.
		assertFalse(nav.navigateTo(b.createChild("f", FileItem.NO, null)));

		// back to a breadcrumb entry: the levels left are counted, the history keeps what is older
		assertEquals(Integer.valueOf(2), nav.seekBack(internal));
		// seekBack returned 2, which is depth 3 minus internal's depth 1; internal is now the
		// current folder.
		assertSame(internal, nav.getCurrentDir());
		assertEquals(1, nav.getDepth());
		// Seeking to the folder that is already current returns null instead of a count.
		assertNull(nav.seekBack(internal));
		// From depth 1 one step back reaches home, and at home goBack returns false.
		assertTrue(nav.goBack());
		assertTrue(nav.isAtHome());
		assertFalse(nav.goBack());

		// the page's own navigation takes the worker's state when it is released
		assertTrue(page.releaseExplorer());
		// After release, the page reports the folder the navigator had reached.
		assertSame(nav.getCurrentDir(), page.getCurrentDir());
		assertFalse(page.hasExplorerInstance());
	}

	/**
	 * Joins the display names of the current listing as "[a, b]"; a separator is added only once
	 * the builder holds more than the opening bracket.
	 */
	private static String names(final HistoryNavigator nav) {
		final StringBuilder s = new StringBuilder("[");
		for (FileItem item : nav.getRootList())
			s.append((s.length() > 1) ? ", " : "").append(item.getDisplayName(FileItem.YES));
		return s.append(']').toString();
	}

	@Test
	public void folderTree() throws Exception {
		final Context ctx = CoreFixture.start();
		FileFilters.enableFilter(false, false);
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final FileItem internal = CoreFixture.internal(fs);
		final FileItem t = internal.openChild("tree-t", FileItem.NO, null);
		t.openChild("sub1", FileItem.NO, null);
		t.openChild("sub2", FileItem.NO, null);
		t.createChild("file", FileItem.NO, null);

		final ExplorerNavigation page = new ExplorerNavigation(fs);
		final HistoryNavigator nav = page.getOrCreateExplorer();
		// Each level is refreshed after the move, as a worker would, so the tree has a loaded node
		// for home, internal storage and tree-t.
		refresh(nav, "{}");
		nav.navigateTo(internal);
		refresh(nav, "{}");
		nav.navigateTo(t);
		refresh(nav, "{}");
		page.releaseExplorer();

		// the root, its sources, internal storage expanded with tree-t, and tree-t with its folders
		final TFileView view = new TFileView(ctx);
		// The adapter is built after the release, so it reads the breadcrumbs and tree that the
		// released state left in the page.
		final FileExplorerAdapter adapter = new FileExplorerAdapter(view, new ItemThumbnails(ctx), page.getBreadcrumbs(), page.getFileExplorer());
		// tree-t's node is looked up by its URI string, and the first match is used.
		final ExplorerNode node = page.getFileExplorer().findNodes(t.getUriString(), it.medieval.castle.cache.FileUriType.FUT_URL, Boolean.TRUE, false, null).get(0);
		assertTrue(node.isExpanded() && node.isLoaded());
		assertEquals("[sub1, sub2]", childNames(node));
		// Row count with tree-t expanded; the collapse and expand below are measured against it.
		final int open = adapter.getCount();
		int row = 0;
		while (adapter.getEntry(row) != node)
			row++;
		// Children follow their parent in order, so sub1 is at row+1 and sub2 at row+2.
		assertSame(node.getChildren(false).get(1), adapter.getEntry(row + 2));
		// The row view built for a position carries its node as its tag.
		assertSame(node, adapter.getView(row, null, new FrameLayout(ctx)).getTag());

		// collapse hides the folders, expand without a listing shows the loading row
		node.setExpanded(false);
		// The adapter only recounts its rows after notifyDataSetChanged.
		adapter.notifyDataSetChanged();
		// Collapsing tree-t hides its two folder rows.
		assertEquals(open - 2, adapter.getCount());
		final ExplorerNode sub = node.getChildren(false).get(0);
		node.setExpanded(true);
		sub.setExpanded(true);
		adapter.notifyDataSetChanged();
		// tree-t's two folders come back, and sub1, expanded but never listed, adds one loading
		// row: open + 1.
		assertEquals(open + 1, adapter.getCount());
		// The loading row sits right under sub1, at row+2, and has no file item.
		assertNull(adapter.getEntry(row + 2).getItem());
		// The node behind the loading row hangs under sub1.
		assertSame(sub, page.getFileExplorer().findNode(adapter.getEntry(row + 2)).parent);
	}

	/**
	 * Same joining as names, over the folder children of a tree node.
	 */
	private static String childNames(final ExplorerNode node) {
		final StringBuilder s = new StringBuilder("[");
		for (ExplorerNode child : node.getChildren(false))
			s.append((s.length() > 1) ? ", " : "").append(child.getItem().getDisplayName(FileItem.YES));
		return s.append(']').toString();
	}
}

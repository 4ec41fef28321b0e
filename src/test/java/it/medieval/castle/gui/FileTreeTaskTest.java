package it.medieval.castle.gui;

import static org.junit.Assert.*;

import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.gui.file_explorer.ExplorerNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTreeTaskTest {

	private static ExplorerNode node(final FileTaskFixture p, final String name) {
		return p.session().navigation.getFileExplorer().findNodes(p.item(name).getUriString(), FileUriType.FUT_URL, null, false, null).get(0);
	}

	@Test
	public void folderTreeExpandsAndCollapses() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("tree", "a/b/c/", "a/d/", "a/f.txt");
		// down from the page's start, so that the tree holds the way to the folder
		p.page.onClick(org.robolectric.util.ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		p.tap(p.item("Internal storage"));
		p.tap(p.item("tree"));
		ExplorerNode a = node(p, "a");
		p.page.onItemSelected2(Boolean.TRUE, a, a);
		p.settle();
		a = node(p, "a");
		assertTrue(a.isExpanded());
		// the folders below are shown, files are not
		assertEquals(2, a.getChildren(false).size());
		assertTrue(a.getChildren(false).get(0).isExpanded());

		p.page.onItemSelected2(Boolean.FALSE, a, a);
		p.settle();
		a = node(p, "a");
		assertFalse(a.isExpanded());
		assertFalse(a.getChildren(false).get(0).isExpanded());
	}
}

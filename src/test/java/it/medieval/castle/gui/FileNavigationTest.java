/*
 * Walks a FileTaskFixture's page through several ways of moving between folders: tapping rows,
 * picking a breadcrumb entry, pressing back, refreshing, going to an item's uri and pressing home.
 * Each action that moves the page is followed by settle before the current folder is read back.
 */
package it.medieval.castle.gui;

import static it.medieval.castle.gui.FileTaskFixture.name;
import static org.junit.Assert.*;

import android.view.View;

import it.medieval.castle.gui.cache.PathListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileNavigationTest {

	@Test
	public void gotoEnterBackToLeaveRefreshAndHome() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("nav", "a/b/", "f.txt");
		assertEquals("nav", name(p.current()));

		p.tap(p.item("a"));
		p.tap(p.item("b"));
		assertEquals("b", name(p.current()));

		// The breadcrumb's entry of "nav".
		final PathListAdapter crumbs = ReflectionHelpers.getField(p.page, "pathAdapter");
		// Scans the breadcrumb adapter from index 0 until it reaches the entry named nav; that
		// index is then passed as both position and id.
		int at = 0;
		while (!"nav".equals(name(crumbs.getItemAt(at)))) at++;
		p.page.onItemSelected(new android.widget.ListView(p.tabs), new View(p.tabs), at, at);
		p.settle();
		assertEquals("nav", name(p.current()));

		p.tap(p.item("a"));
		p.tabs.onBackPressed();
		p.settle();
		assertEquals("nav", name(p.current()));

		// A refresh keeps the selection and shows a file made meanwhile.
		p.select("f.txt");
		// Made on disk behind the page's back, so only the refresh can bring it into the list.
		new java.io.File(p.folder, "g.txt").createNewFile();
		p.page.onItemSelected2(FileOperation.FO_REFRESH, null, null);
		p.settle();
		assertNotNull(p.item("g.txt"));
		assertTrue(p.adapter().isSelected(p.item("f.txt")));

		// The address bar also takes an item's uri.
		p.tap(p.item("a"));
		// Read while inside a, then the page goes back to nav, so gotoPath has to jump two levels
		// down to b.
		final String uri = p.item("b").getKeyString();
		p.tabs.onBackPressed();
		p.settle();
		p.gotoPath(uri);
		assertEquals("b", name(p.current()));

		// Home without a home bookmark is the page's start.
		p.page.onClick(ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		assertTrue(p.session().navigation.isAtHome());
	}
}

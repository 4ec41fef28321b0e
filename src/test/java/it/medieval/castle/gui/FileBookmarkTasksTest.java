/*
 * Exercises the bookmark and home operations on a fixture holding folders a and b. Folder a is
 * bookmarked, opened from the bookmark index, set as home, and reached with the home button from
 * b. The last part steps back to the page's start, sets home there, and checks that the home
 * button then leads back to the start.
 */
package it.medieval.castle.gui;

import static it.medieval.castle.gui.FileTaskFixture.name;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.worker.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileBookmarkTasksTest {

	@Test
	public void addBrowseTheIndexSetHomeAndClearIt() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("books", "a/x.txt", "b/");
		p.page.onItemSelected2(FileOperation.FO_ADDBOOK, null, p.select("a"));
		p.settle();

		// The index lists the bookmark; a tap on it goes there.
		p.page.onClick(ReflectionHelpers.getField(p.page, "bookButton"));
		final BaseFragment index = p.taskDialog(BaseFragment.class);
		final ListView rows = (ListView) index.getView().findViewById(R.id.listView);
		MainScreens.await("the index's rows", () -> rows.getAdapter().getCount() > 0);
		// The rows are searched by name because the index may hold more entries than the one
		// bookmark just added.
		int at = 0;
		while (!"a".equals(name((FileItem) rows.getAdapter().getItem(at)))) at++;
		final View row = rows.getAdapter().getView(at, null, rows);
		row.setTag(rows.getAdapter().getItem(at));
		((android.widget.AdapterView.OnItemClickListener) index).onItemClick(rows, row, at, at);
		p.settle();
		assertEquals("a", name(p.current()));

		// "a" becomes home: the home button comes back to it.
		p.page.onItemSelected2(FileOperation.FO_SETHOME, null, null);
		p.settle();
		p.gotoPath(new java.io.File(p.folder, "b").getPath());
		assertEquals("b", name(p.current()));
		p.page.onClick(ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		assertEquals("a", name(p.current()));

		// Set at the page's start, the home is cleared: home is the start again.
		for (int n = 0; (n < 20) && !p.session().navigation.isAtHome(); n++) {
			// Back is pressed until navigation reports the start, at most 20 times, so a page that
			// never gets there fails the final assert instead of looping forever.
			p.tabs.onBackPressed();
			p.settle();
		}
		p.page.onItemSelected2(FileOperation.FO_SETHOME, null, null);
		p.settle();
		p.gotoPath(p.folder.getPath());
		p.page.onClick(ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		assertTrue(p.session().navigation.isAtHome());
	}
}

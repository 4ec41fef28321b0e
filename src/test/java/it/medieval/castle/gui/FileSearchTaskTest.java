/*
 * Drives a file search from the menu through its whole course. The search runs with its progress
 * dialog and lands in a search folder that holds only the matching names. It is then reopened from
 * the bookmark index. After its options are edited among the bookmarks, it lists a different
 * match. FileTaskFixture supplies the page, the filled folder and the settle waits each step
 * relies on, while MainScreens.latestDialog reads the dialog each action opens.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.worker.BaseFragment;
import it.medieval.castle.gui.worker.ProgressFragment;
import it.medieval.castle.search.SearchFolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileSearchTaskTest {

	/**
	 * Opens the search dialog from the options menu item with id 21 and types the keyword. It sets
	 * the searchDialogWholeWord box from save, then confirms.
	 */
	private static void search(final FileTaskFixture p, final String keyword, final boolean save) {
		p.page.onOptionsItemSelected(shadowOf(p.tabs).getOptionsMenu().findItem(21));
		final AlertDialog dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.searchDialogKeyword)).setText(keyword);
		((CheckBox) dialog.findViewById(R.id.searchDialogWholeWord)).setChecked(save);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void searchSavedAsABookmarkReopenedAndGivenNewOptions() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("search", "report1.jpg", "sub/report2.png", "other.jpg");
		// The keyword is in two of the three names, and one of those is in sub, so a match there
		// shows the search went into subfolders.
		search(p, "report", true);
		// the progress lines, read as the main thread shows each: a folder's path under the searched one
		final java.util.Set<String> lines = new java.util.HashSet<String>();
		// The looper runs one task at a time instead of idling, so each path the progress dialog
		// shows is read before the next one replaces it.
		while (p.state().isRunningNow()) {
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
			final android.app.Fragment shown = p.tabs.getFragmentManager().findFragmentByTag(p.state().getTaskTag());
			if ((shown instanceof ProgressFragment) && (shown.getView() != null))
				lines.add(((android.widget.TextView) shown.getView().findViewById(R.id.path)).getText().toString());
		}
		// settle also waits for the listing's thumbnails, so their worker cannot post into later
		// steps.
		p.settle();
		assertTrue(lines.toString(), lines.contains("/sub/"));
		assertTrue(p.current().getAccess() instanceof SearchFolder);
		assertNotNull(p.item("report1.jpg"));
		assertNotNull(p.item("report2.png"));
		assertNull(p.item("other.jpg"));

		// The index lists the saved search; a tap on it shows the results again.
		p.gotoPath(p.folder.getPath());
		// The button is fetched by reflection and handed to the page's click handler as the
		// clicked view.
		p.page.onClick(ReflectionHelpers.getField(p.page, "bookButton"));
		final BaseFragment index = p.taskDialog(BaseFragment.class);
		final ListView rows = (ListView) index.getView().findViewById(R.id.listView);
		// The index fills its rows later, so the count is read only after at least one row
		// appears; exactly one row means the search was saved once.
		MainScreens.await("the index's rows", () -> rows.getAdapter().getCount() > 0);
		assertEquals(1, rows.getAdapter().getCount());
		final View row = rows.getAdapter().getView(0, null, rows);
		// The tag carries the row's item, as tap in FileTaskFixture does for the file list.
		row.setTag(rows.getAdapter().getItem(0));
		((android.widget.AdapterView.OnItemClickListener) index).onItemClick(rows, row, 0, 0);
		p.settle();
		assertTrue(p.current().getAccess() instanceof SearchFolder);
		assertNotNull(p.item("report2.png"));

		// Among the bookmarks the saved search gets new options.
		p.page.onClick(ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		p.tap(p.item("Bookmarks"));
		// The first bookmark entry is wrapped as a one-item list for the options action.
		final it.medieval.castle.cache.ItemList saved = new it.medieval.castle.cache.ItemList(p.listing().get(0));
		p.page.onItemSelected2(FileOperation.FO_SPARMS, null, saved);
		final AlertDialog options = MainScreens.latestDialog();
		((EditText) options.findViewById(R.id.searchDialogKeyword)).setText("other");
		// With the keyword changed to other, reopening the bookmark must list other.jpg and no
		// longer report1.jpg.
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		p.settle();
		p.tap(p.listing().get(0));
		assertNotNull(p.item("other.jpg"));
		assertNull(p.item("report1.jpg"));
	}
}

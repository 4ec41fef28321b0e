/*
 * Puts three files in a folder, saves a manual order for it into LutDatabase as the sort editor
 * would, then hands the page the editor's result and expects the list in the saved order.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.cache.LutDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8 on the page: the order the sort editor saved for the folder, applied when its result
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageSortTest {

	@After
	public void close() {
		FilePages.close();
	}

	/**
	 * Keeps only each entry's text after its last slash, so paths print as bare names.
	 */
	private static String names(final ItemList list) {
		return list.toString().replaceAll("[^\\[\\], ]*/", "");
	}

	@Test
	public void manualOrderFromTheEditor() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job8");
		for (String name : new String[] { "a", "b", "c" })
			dir.createChild(name, FileItem.NO, null);
		FilePages.open(tabs, dir);
		assertEquals("[a, b, c]", names(page.navigator.getRootList()));

		// what the editor saves, then its result
		final ItemList order = new ItemList();
		// Indexes 2, 0, 1 of the a, b, c listing give the saved order c, a, b.
		for (int i : new int[] { 2, 0, 1 })
			order.add(page.navigator.getRootList().get(i));
		LutDatabase.getInstance().saveLut(LutDatabase.getInstance().findLut(dir.getLocation(false), true), true, order);
		// The result carries the folder's location under r_unc, the same location the order was
		// looked up and saved for.
		page.onActivityResult(2748, Activity.RESULT_OK, new Intent().putExtra("r_unc", dir.getLocation(false)));
		FilePages.settle(tabs);
		assertEquals("[c, a, b]", names(page.navigator.getRootList()));
	}
}

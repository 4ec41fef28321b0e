package it.medieval.castle.gui.cache;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.viewsettings.FolderViewConfig;
import it.medieval.castle.gui.viewsettings.ViewConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.util.CancelToken;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 8: the sort orders of a folder listing, as HistoryNavigator.refreshView applies them.
 */
@RunWith(RobolectricTestRunner.class)
public class SortOrdersTest {

	private static void file(final FileItem dir, final String name, final int size, final long date) throws Exception {
		CoreFixture.file(dir, name, size).getLocalFile().setLastModified(date);
	}

	// the listing sorted by the config's criteria ("sort": [both, folders, files]; a negative code is ascending)
	private static List<String> sorted(final FileItem dir, final String sort, final FolderViewConfig folder) {
		final ItemList list = dir.listChildren(false, false, null);
		final FolderViewConfig cfg = (folder != null) ? folder : new FolderViewConfig(ViewConfig.fromJsonString("{\"sort\":" + sort + "}"), null, null);
		assertTrue(ListSorter.sortItems(list, cfg, null));
		final List<String> names = new ArrayList<String>();
		for (FileItem item : list)
			names.add(item.getDisplayName(FileItem.YES));
		return names;
	}

	@Test
	public void sortOrders() throws Exception {
		final Context ctx = CoreFixture.start();
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("sorting", FileItem.NO, null);
		file(dir, "b10.txt", 30, 3000000L);
		file(dir, "B2.jpg", 10, 1000000L);
		file(dir, "a1.png", 20, 2000000L);
		dir.openChild("m-folder", FileItem.NO, null);

		// 1 = name (case sensitive), 2 = name in any case, 3 = name with numbers, 8 = extension,
		// 9 = date, 10 = size, 5 = kind; the codes given "descending" sort in natural order
		assertEquals("[B2.jpg, a1.png, b10.txt, m-folder]", sorted(dir, "[[1]]", null).toString());
		assertEquals("[a1.png, b10.txt, B2.jpg, m-folder]", sorted(dir, "[[2]]", null).toString());
		assertEquals("[a1.png, B2.jpg, b10.txt, m-folder]", sorted(dir, "[[3]]", null).toString());
		assertEquals("[B2.jpg, a1.png, b10.txt, m-folder]", sorted(dir, "[[9]]", null).toString());
		assertEquals("[B2.jpg, a1.png, b10.txt, m-folder]", sorted(dir, "[[10]]", null).toString());
		assertEquals("[m-folder, B2.jpg, a1.png, b10.txt]", sorted(dir, "[[1,8]]", null).toString());
		assertEquals("[m-folder, b10.txt, a1.png, B2.jpg]", sorted(dir, "[[-10]]", null).toString());
		assertEquals("[m-folder, a1.png, b10.txt, B2.jpg]", sorted(dir, "[[2,5]]", null).toString());
		// folder and file criteria keep each kind in its own places
		assertEquals("[b10.txt, a1.png, B2.jpg, m-folder]", sorted(dir, "[[2],[],[-10]]", null).toString());

		// a sort cancelled as soon as it puts items back into the list still holds each item once
		final CancelToken token = new CancelToken();
		final ItemList list = new ItemList() {
			@Override public synchronized FileItem set(final int index, final FileItem item) { token.cancel(); return super.set(index, item); }
			@Override public synchronized void clear() { token.cancel(); super.clear(); }
		};
		list.addAll(dir.listChildren(false, false, null));
		assertFalse(ListSorter.sortItems(list, new FolderViewConfig(ViewConfig.fromJsonString("{\"sort\":[[2],[],[-10]]}"), null, null), token));
		assertEquals(4, new HashSet<FileItem>(list).size());
		// the manual order, once the list is emptied to be refilled
		list.clear();
		token.reset();
		list.addAll(dir.listChildren(false, false, null));
		assertFalse(LutDatabase.sortByOrder(list, Arrays.asList(list.get(2).getUriHash()), token));
		assertEquals(4, new HashSet<FileItem>(list).size());

		// manual order from the sort editor: the folder's list stored in the LUT database
		LutDatabase.init(ctx);
		ViewSettingsDatabase.init(ctx);
		final ItemList manual = new ItemList();
		for (String name : new String[] { "b10.txt", "m-folder", "a1.png", "B2.jpg" })
			for (FileItem item : dir.listChildren(false, false, null))
				if (name.equals(item.getDisplayName(FileItem.YES)))
					manual.add(item);
		LutDatabase.getInstance().saveLut(LutDatabase.getInstance().findLut(dir.getLocation(false), true), true, manual);
		final FolderViewConfig stored = ViewSettingsDatabase.getInstance().getFolderSettings(CoreFixture.ID, dir);
		assertTrue(stored.isLutEnabled());
		assertEquals("[b10.txt, m-folder, a1.png, B2.jpg]", sorted(dir, null, stored).toString());
	}

	@Test
	public void numbersBeyondLongRange() throws Exception {
		final Context ctx = CoreFixture.start();
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("sorting-long", FileItem.NO, null);
		file(dir, "v12345678901234567890.txt", 10, 1000000L);
		file(dir, "v2.txt", 10, 1000000L);
		// "name with numbers": a digit run beyond long range still sorts, after the smaller number
		assertEquals("[v2.txt, v12345678901234567890.txt]", sorted(dir, "[[3]]", null).toString());
	}
}

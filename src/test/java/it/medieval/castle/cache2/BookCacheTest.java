/*
 * Walks the bookmark tree reached through the page's bookmark item: it makes a folder, bookmarks a
 * file in it, sets a home, remaps the stored entries after their folder is renamed, and deletes.
 * BookCache holds the stored entries and BookmarkFile is the browsable item that wraps it. Results
 * read through one view are checked through the other.
 */
package it.medieval.castle.cache2;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookCacheTest {

	@Test
	public void foldersLinksHomeDeleteAndRenames() throws Exception {
		final android.content.Context ctx = CoreFixture.start();
		// Closes the shared BookmarkDatabase instance before the page that uses it is built.
		BookmarkDatabase.closeInstance();
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final BookCache cache = (BookCache) fs.getItem("\ufdd0abs-book");
		final BookmarkFile book = (BookmarkFile) FileItem.itemOf(cache);
		final FileItem dir = CoreFixture.internal(fs).openChild("books", FileItem.NO, null);
		final FileItem doc = dir.createChild("doc.txt", FileItem.NO, null);

		final BookmarkFile work = (BookmarkFile) book.openChild("Work", FileItem.NO, null);
		assertTrue(work.addChild(null, doc, true));
		// Adding the same file to the same folder a second time returns false, so no duplicate
		// entry is stored.
		assertFalse(work.addChild(null, doc, true));
		final ItemList entries = work.listChildren(false, false, null);
		assertEquals(1, entries.size());
		final FileItem entry = entries.get(0);
		assertEquals("doc.txt", entry.getDisplayName(FileItem.YES));
		// The display name keeps the extension only when asked with YES.
		assertEquals("doc", entry.getDisplayName(FileItem.NO));
		assertTrue(entry.getType().isLeaf());
		assertEquals("Work", work.getDisplayName(null));
		assertEquals(1, book.listChildren(false, false, null).size());

		assertTrue(book.setAsHome(dir));
		assertNotNull(book.getChild("\ufdd0abs-book_home", null, null));

		// A renamed folder carries its bookmarks along, as the listing worker remaps them.
		final HashMap latest = cache.loadLatestEntries(null);
		// Two entries, both under dir, which is why every one of them must point into books2 once
		// the migration is done.
		assertEquals(2, latest.size());
		final HashMap mapped = new HashMap(latest);
		final FileItem moved = dir.rename("books2", null);
		for (Object e : mapped.entrySet()) {
			final Map.Entry me = (Map.Entry) e;
			// remap returns null for an entry that is not under dir; such entries keep their old
			// value.
			final FileItem remapped = ((FileItem) me.getValue()).remap(dir, moved, new HashMap());
			if (remapped != null) me.setValue(remapped);
		}
		// migrateEntries takes the old map and the remapped map, and returns one result for each
		// of the 2 entries.
		assertEquals(2, cache.migrateEntries(latest, mapped).size());
		for (Object item : cache.loadLatestEntries(null).values())
			assertTrue(((FileItem) item).getLocalFile().getPath().contains("books2"));

		// A folder that still holds a bookmark refuses deletion; once its entry is deleted, it can
		// go.
		assertFalse(work.delete(false, null));
		assertTrue(entry.delete(false, null));
		assertEquals(0, work.listChildren(false, false, null).size());
		assertTrue(work.delete(false, null));
	}
}

package it.medieval.castle.gui.filename;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 10's names: the friendly names of the local page's sources, a name the user gave to one of
 * them (kept per connection), and names with and without extension.
 */
@RunWith(RobolectricTestRunner.class)
public class NamesTest {

	@Test
	public void friendlyNamesAndExtensions() throws Exception {
		final Context ctx = CoreFixture.start();
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final FileItem internal = CoreFixture.internal(fs);
		assertEquals("Internal storage", internal.getDisplayName(FileItem.YES));
		assertEquals("Bookmarks", FileItem.itemOf(fs.getItem("\ufdd0abs-book")).getFullName());

		assertTrue(fs.layout.isSame("\ufdd0shd-int", "My files"));
		assertEquals("My files", internal.getFullName());
		assertEquals("Internal storage", new FileNameResolver(ctx, java.util.UUID.randomUUID()).lookup("\ufdd0shd-int"));
		assertTrue(fs.layout.isSame("\ufdd0shd-int", null));
		assertEquals("Internal storage", internal.getFullName());
		assertEquals("\ufdd0unknown", fs.layout.lookup("\ufdd0unknown"));

		final FileItem file = internal.openChild("names", FileItem.NO, null).createChild("photo.jpg", FileItem.NO, null);
		assertEquals("photo.jpg", file.getDisplayName(FileItem.YES));
		assertEquals("photo", file.getDisplayName(FileItem.NO));
		assertEquals("jpg", file.getExtension());
	}
}

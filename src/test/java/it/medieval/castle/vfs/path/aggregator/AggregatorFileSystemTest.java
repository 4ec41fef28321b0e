/*
 * Checks a local page's root and its saved URIs. The root lists the page's sources. A file created
 * under internal storage yields a URI that parses to its type, session id and source. LinkResolver
 * reopens that URI on a new page of the same session, while a page with a random session id
 * refuses it.
 */
package it.medieval.castle.vfs.path.aggregator;

import static org.junit.Assert.*;

import android.content.Context;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUri;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.LinkResolver;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AggregatorFileSystemTest {

	@Test
	public void rootMergesTheSourcesAndSavedUrisReopen() throws Exception {
		final Context ctx = CoreFixture.start();
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);
		final FileItem root = FileItem.itemOf(fs);
		final ItemList sources = root.listChildren(false, false, null);
		assertEquals(12, sources.size());
		assertEquals("\ufdd0abs-book", sources.get(0).getSourceName());
		assertEquals("\ufdd0shd-int", sources.get(7).getSourceName());
		// The root's child must hold the very object the file system returns, not an equal copy.
		assertSame(fs.getItem("\ufdd0os-apk"), root.getChild("\ufdd0os-apk", null, null).getAccess());

		final FileItem file = CoreFixture.internal(fs).openChild("saved", FileItem.NO, null).createChild("x.txt", FileItem.NO, null);
		final String uri = file.getUriString();
		// Resolving the local file must give back the same URI the item reports.
		assertEquals(uri, fs.resolveFile(file.getLocalFile()));
		final FileUri parsed = FileUri.parse(uri);
		assertEquals(ItemType.IT_FILE, parsed.type);
		assertEquals(CoreFixture.ID, parsed.uid);
		assertEquals("\ufdd0shd-int", parsed.fileSystem);

		// A new page of the same session opens the saved URI as the chain of items down to it.
		final ItemList chain = LinkResolver.openUri(uri, CoreFixture.localPage(ctx), null);
		// Three items: the source, the saved folder, then x.txt.
		assertEquals(3, chain.size());
		assertEquals("saved", chain.get(1).getSourceName());
		assertEquals(file.getLocalFile(), chain.lastElement().getLocalFile());
		assertEquals(uri, chain.lastElement().getUriString());

		final AggregatorFileSystem other = new AggregatorFileSystem(UUID.randomUUID(), null, null, null);
		try {
			// Any exception counts as the expected refusal.
			LinkResolver.openUri(uri, other, null);
			fail("a URI of another session opened");
		} catch (Exception expected) {}
	}
}

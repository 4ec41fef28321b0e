/*
 * Runs file operations on the internal storage page against real files on disk: create, list,
 * rename, hide, delete and a space query, then the names that rename and create refuse. Hiding
 * renames the file with a leading dot, so each checkParent call returns a new item for the new
 * name instead of changing the old one.
 */
package it.medieval.castle.filesystem.local;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

	@Test
	public void listCreateRenameHideDeleteAndSpace() throws Exception {
		final AggregatorFileSystem fs = CoreFixture.localPage(CoreFixture.start());
		final FileItem root = CoreFixture.internal(fs);
		final FileItem dir = root.openChild("docs", FileItem.NO, null);
		final FileItem file = dir.createChild("a.txt", FileItem.NO, null);
		dir.openChild("sub", FileItem.NO, null);
		final ItemList list = dir.listChildren(false, false, null);
		// One file and one subfolder make 2 children.
		assertEquals(2, list.size());
		assertEquals(Integer.valueOf(2), dir.getExtra(57345));
		assertTrue(file.getType().isLeaf() && file.getLocalFile().isFile());

		final FileItem renamed = file.rename("b.txt", null);
		assertEquals("b.txt", renamed.getDisplayName(FileItem.YES));
		// Rename moves the file on disk, so the old item's path no longer exists.
		assertFalse(file.getLocalFile().exists());

		// YES adds the leading dot and NO below removes it again, each time returning a new item.
		final FileItem hidden = renamed.checkParent(FileItem.YES, null);
		assertEquals(".b.txt", hidden.getLocalFile().getName());
		assertTrue(hidden.isHidden());
		final FileItem shown = hidden.checkParent(FileItem.NO, null);
		assertEquals("b.txt", shown.getLocalFile().getName());
		assertFalse(shown.isHidden());

		assertTrue(shown.delete(false, null));
		assertFalse(new File(dir.getLocalFile(), "b.txt").exists());
		final long[] space = (long[]) root.getExtra(57346);
		assertTrue(space[0] > 0 && space[1] >= 0);
	}

	@Test
	public void rejectedNamesAndTakenNames() throws Exception {
		final FileItem root = CoreFixture.internal(CoreFixture.localPage(CoreFixture.start()));
		final FileItem dir = root.openChild("names", FileItem.NO, null);
		final FileItem a = dir.createChild("a", FileItem.NO, null);
		dir.createChild("b", FileItem.NO, null);
		// rename returns null for a taken name, for "..", and for a blank name, and in every case
		// the file stays where it was.
		assertNull(a.rename("b", null));
		assertNull(a.rename("..", null));
		assertNull(a.rename(" ", null));
		assertTrue(a.getLocalFile().exists());
		try {
			// Creating over an existing name throws InstantiationException rather than replacing
			// the file.
			dir.createChild("a", FileItem.YES, null);
			fail("an existing name is taken over");
		} catch (Exception expected) {
			assertTrue(expected instanceof InstantiationException);
		}
		try {
			// openChild with a rejected name throws NullPointerException instead of making a
			// folder.
			dir.openChild("..", FileItem.NO, null);
			fail("a rejected name made a folder");
		} catch (NullPointerException expected) {}
		// A null second argument makes createChild return null, and nothing is created on disk.
		assertNull(dir.createChild("c", null, null));
		assertFalse(new File(dir.getLocalFile(), "c").exists());
	}
}

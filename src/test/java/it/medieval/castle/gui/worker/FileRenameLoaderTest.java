package it.medieval.castle.gui.worker;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileRenameLoaderTest {

	// The example of res/raw/batch_rename.html: the 7th of 12 items, padded index, capitalized name, lower extension.
	@Test
	public void maskTokensAndCaseLetters() {
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(CoreFixture.start()));
		final ItemList listing = new ItemList();
		FileItem seventh = null;
		try {
			final FileItem folder = dir.openChild("mask", FileItem.NO, null);
			for (int i = 1; i <= 12; i++) {
				final FileItem item = folder.createChild((i == 7) ? "beach DAY.JPG" : ("f" + i + ".txt"), FileItem.YES, null);
				listing.add(item);
				if (i == 7) seventh = item;
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		final HashMap mapping = new HashMap();
		assertNull(new FileRenameLoader(CoreFixture.start(), "Photo %P - %cn%le [%a %uE%%x]", listing, mapping).loadInBackground());
		assertEquals("Photo 07 - Beach Day.jpg [12 JPG%%x]", mapping.get(seventh));
		assertEquals(12, mapping.size());
	}
}

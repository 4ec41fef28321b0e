package it.medieval.castle.gui.worker;

import static org.junit.Assert.*;

import android.content.Context;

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
	public void maskTokensAndCaseLetters() throws Exception {
		final Context ctx = CoreFixture.start();
		final FileItem folder = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("mask", FileItem.NO, null);
		final ItemList listing = new ItemList();
		for (int i = 1; i <= 12; i++)
			listing.add(folder.createChild((i == 7) ? "beach DAY.JPG" : ("f" + i + ".txt"), FileItem.YES, null));
		final HashMap mapping = new HashMap();
		assertNull(new FileRenameLoader(ctx, "Photo %P - %cn%le [%a %uE%%x]", listing, mapping).loadInBackground());
		assertEquals("Photo 07 - Beach Day.jpg [12 JPG%%x]", mapping.get(listing.get(6)));
		assertEquals(12, mapping.size());
	}
}

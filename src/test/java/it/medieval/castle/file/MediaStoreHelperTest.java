/*
 * Checks that media-store rows for image paths stay in step when files and folders are renamed or
 * deleted through FileItem, using a MediaStoreProvider registered for the test. Rows are inserted
 * straight into the internal images table. rows lists their _data paths in _id order, so each
 * expected string is exact. Neighbouring paths such as Picturesque.jpg beside Pictures, or Pic1
 * beside Pic[1], check that only rows inside the changed folder are touched.
 */
package it.medieval.castle.file;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import hostproviders.MediaStoreProvider;
import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreHelperTest {

	// Robolectric reports no mounted volume, so every path goes to the internal tables.
	private static final Uri IMAGES = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

	/**
	 * Joins the _data path of every row with ';', ordered by _id.
	 */
	private static String rows(final ContentResolver cr) {
		final StringBuilder b = new StringBuilder();
		try (Cursor c = cr.query(IMAGES, new String[] { "_data" }, null, null, "_id")) {
			while (c.moveToNext()) b.append(c.getString(0)).append(';');
		}
		return b.toString();
	}

	private static void row(final ContentResolver cr, final String path) {
		final ContentValues v = new ContentValues();
		v.put("_data", path);
		cr.insert(IMAGES, v);
	}

	@Test
	public void rowsFollowRenamesAndDeletesOfFilesAndFolders() throws Exception {
		MediaStoreProvider.register();
		final android.content.Context ctx = CoreFixture.start();
		final ContentResolver cr = ctx.getContentResolver();
		final FileItem root = CoreFixture.internal(CoreFixture.localPage(ctx));
		final FileItem dir = root.openChild("Pictures", FileItem.NO, null);
		final FileItem pic = dir.createChild("p.jpg", FileItem.NO, null);
		// The canonical parent of the folder, so the expected strings use the same form as the
		// paths the updates write.
		final String base = dir.getLocalFile().getCanonicalFile().getParent();
		row(cr, base + "/Pictures/p.jpg");
		// Shares the Pictures prefix but lies outside the folder, so it must never change.
		row(cr, base + "/Picturesque.jpg");

		pic.rename("q.jpg", null);
		assertEquals(base + "/Pictures/q.jpg;" + base + "/Picturesque.jpg;", rows(cr));
		final FileItem photos = dir.rename("Photos", null);
		assertEquals(base + "/Photos/q.jpg;" + base + "/Picturesque.jpg;", rows(cr));
		assertTrue(photos.getChild("q.jpg", null, null).delete(false, null));
		assertEquals(base + "/Picturesque.jpg;", rows(cr));

		// A row for a file that was never created still goes when its folder is deleted.
		row(cr, base + "/Photos/gone.jpg");
		assertTrue(photos.delete(false, null));
		assertEquals(base + "/Picturesque.jpg;", rows(cr));
	}

	@Test
	public void aFolderNamedWithGlobCharactersKeepsToItsOwnRows() throws Exception {
		MediaStoreProvider.register();
		final android.content.Context ctx = CoreFixture.start();
		final ContentResolver cr = ctx.getContentResolver();
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("Pic[1]", FileItem.NO, null);
		final String base = dir.getLocalFile().getCanonicalFile().getParent();
		row(cr, base + "/Pic[1]/a.jpg");
		// Read as a glob, Pic[1] would match Pic1, so this row must stay untouched by both the
		// rename and the delete.
		row(cr, base + "/Pic1/b.jpg");

		final FileItem moved = dir.rename("Pic[12]", null);
		assertEquals(base + "/Pic[12]/a.jpg;" + base + "/Pic1/b.jpg;", rows(cr));
		assertTrue(moved.delete(false, null));
		assertEquals(base + "/Pic1/b.jpg;", rows(cr));
	}
}

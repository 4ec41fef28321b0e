/*
 * Checks the image and video gallery pages against a MediaStore provider registered for the test.
 * Rows are inserted with a file path, title and bucket. The gallery roots of a local page are then
 * listed, opened by bucket key, renamed and deleted. The second test removes a row behind an
 * item's back and expects rename, bucket lookup and listing to drop it.
 */
package it.medieval.castle.media.keys;

import static it.medieval.castle.CoreFixture.names;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import hostproviders.MediaStoreProvider;
import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Creates an empty file and a MediaStore row pointing at it, and returns the new row id parsed
	 * from the last segment of the inserted URI.
	 */
	static long add(final ContentResolver cr, final Uri table, final File file, final long bucket, final String bucketName) throws Exception {
		file.getParentFile().mkdirs();
		file.createNewFile();
		final ContentValues v = new ContentValues();
		v.put("_data", file.getAbsolutePath());
		// The title is the name up to its first dot, e.g. a.jpg gives a and clip.mp4 gives clip.
		v.put("title", file.getName().replaceFirst("\\..*", ""));
		v.put("bucket_id", bucket);
		v.put("bucket_display_name", bucketName);
		return Long.parseLong(cr.insert(table, v).getLastPathSegment());
	}

	@Test
	public void bucketsItemsRenameAndDelete() throws Exception {
		MediaStoreProvider.register();
		final android.content.Context ctx = CoreFixture.start();
		final ContentResolver cr = ctx.getContentResolver();
		final File dir = new File(ctx.getFilesDir(), "DCIM");
		final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		add(cr, images, new File(dir, "a.jpg"), 7, "Camera");
		add(cr, images, new File(dir, "b.jpg"), 7, "Camera");
		// The PNG goes into the internal table under bucket 9, yet it still shows as its own Shots
		// bucket on the image page.
		add(cr, MediaStore.Images.Media.INTERNAL_CONTENT_URI, new File(dir, "c.png"), 9, "Shots");
		add(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(dir, "clip.mp4"), 7, "Camera");
		final AggregatorFileSystem fs = CoreFixture.localPage(ctx);

		final FileItem root = FileItem.itemOf(fs.getItem("\ufdd0os-image"));
		assertEquals("All images;Shots;Camera;", names(root.listChildren(true, false, null)));
		// An image bucket is addressed as ibid1, a comma, then the bucket id; 7 here is Camera.
		final FileItem camera = root.getChild("ibid1,7", null, null);
		assertEquals("Camera", camera.getDisplayName(FileItem.YES));
		final ItemList shots = camera.listChildren(true, false, null);
		assertEquals("a.jpg;b.jpg;", names(shots));
		final FileItem videos = FileItem.itemOf(fs.getItem("\ufdd0os-video"));
		// The video in bucket 7 forms its own Camera bucket on the video page, apart from the
		// image one.
		assertEquals("All videos;Camera;", names(videos.listChildren(true, false, null)));
		assertEquals("clip.mp4;", names(videos.getChild("vbid1,7", null, null).listChildren(true, false, null)));

		final FileItem bItem = shots.get(1);
		// Renaming to Sunset keeps the extension, giving Sunset.jpg.
		final FileItem renamed = bItem.rename("Sunset", null);
		assertEquals("Sunset.jpg", renamed.getDisplayName(FileItem.YES));
		// The delete goes through the original item, not the renamed one; with true it must also
		// remove b.jpg from disk.
		assertTrue(bItem.delete(true, null));
		assertFalse(new File(dir, "b.jpg").exists());
		assertEquals("a.jpg;", names(camera.listChildren(true, false, null)));
	}

	@Test
	public void emptiedBucketAndRefusedRename() throws Exception {
		MediaStoreProvider.register();
		final android.content.Context ctx = CoreFixture.start();
		final ContentResolver cr = ctx.getContentResolver();
		final long id = add(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new File(ctx.getFilesDir(), "x.jpg"), 4, "Old");
		final FileItem root = FileItem.itemOf(CoreFixture.localPage(ctx).getItem("\ufdd0os-image"));
		final FileItem bucket = root.getChild("ibid1,4", null, null);
		final FileItem item = bucket.listChildren(true, false, null).get(0);
		// another app removes the row
		cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { Long.toString(id) });
		// With its row gone, the item cannot be renamed, so rename answers null.
		assertNull(item.rename("New", null));
		assertEquals("", names(bucket.listChildren(true, false, null)));
		// A bucket whose last row is gone no longer resolves and drops from the root, leaving only
		// All images.
		assertNull(root.getChild("ibid1,4", null, null));
		assertEquals("All images;", names(root.listChildren(true, false, null)));
	}
}

package it.medieval.castle.gui.thumbnail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.gui.Preferences;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailsTest {

	@Test
	public void anImageAndAContactCardGetThumbnailsThatComeBackFromTheDiskCache() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		StorageLocations.initialize(app);
		ResourceCache.init(app);
		ThumbConfig.init(app);
		assertNotNull(ThumbConfig.getCacheDir());

		final File png = new File(app.getFilesDir(), "picture.png");
		final Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		final FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		final File vcf = new File(app.getFilesDir(), "contact.vcf");
		final java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, photo);
		final FileOutputStream card = new FileOutputStream(vcf);
		card.write(("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nPHOTO;ENCODING=b;TYPE=PNG:"
				+ android.util.Base64.encodeToString(photo.toByteArray(), android.util.Base64.NO_WRAP) + "\r\nEND:VCARD\r\n").getBytes("US-ASCII"));
		card.close();

		final UUID id = UUID.randomUUID();
		final AggregatorFileSystem fs = new AggregatorFileSystem(id, new SortPreferences(app, id, false, true, false), null, null);
		fs.addSource(app, "\ufdd0shd-sys");
		final FileItem item = FileItem.itemOf((BaseItemAccess) fs.children.get(0)).getChild(png.getAbsolutePath(), Boolean.TRUE, null);
		final FileItem contact = FileItem.itemOf((BaseItemAccess) fs.children.get(0)).getChild(vcf.getAbsolutePath(), Boolean.TRUE, null);
		final ItemList list = new ItemList();
		list.add(item);
		list.add(contact);

		final CountDownLatch done = new CountDownLatch(2);
		final Thumbnail[] result = new Thumbnail[2];
		final ThumbManager manager = new ThumbManager();
		manager.addListener(new ThumbListener() {
			@Override public void onThumbEvent(FileItem file, ThumbEvent event, Thumbnail thumbnail) {
				if (event == ThumbEvent.TE_DONE) { result[file == contact ? 1 : 0] = thumbnail; done.countDown(); }
			}
			@Override public int getPriority() { return 0; }
		});
		assertTrue(manager.start(list));
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertNotNull(result[0]);
		assertNotNull(result[1]);
		assertTrue(ThumbConfig.hasCacheFile(item));

		manager.clearCache();
		assertNotNull(manager.getThumbnail(item, Boolean.FALSE));
	}

	@Test
	public void theCleanerTrimsTheDiskCacheToHalfItsLimitOldestFirst() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		StorageLocations.initialize(app);
		ThumbConfig.reset();
		ThumbConfig.init(app);
		final File dir = new File(ThumbConfig.getCacheDir(), "cleaner");
		dir.mkdirs();
		final File[] files = new File[3];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(dir, "f" + i);
			final FileOutputStream out = new FileOutputStream(files[i]);
			out.write(new byte[400 << 10]);
			out.close();
			files[i].setLastModified(1000000L * (i + 1));
		}
		ThumbConfig.reset();
		Preferences.setString(app, "cfg_thumb_size", "1");
		try {
			ThumbConfig.init(app);
			for (int i = 0; i < 100 && files[1].exists(); i++)
				Thread.sleep(100);
			assertFalse(files[0].exists());
			assertFalse(files[1].exists());
			assertTrue(files[2].exists());
		} finally {
			Preferences.setString(app, "cfg_thumb_size", "0");
			ThumbConfig.reset();
		}
	}
}

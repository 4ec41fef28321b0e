/*
 * Exercises the byte budget of FileCache through items read with openFileStreamCached, after which
 * a local copy is expected to exist. init is called with a budget in bytes after reset, and the
 * @After method resets and calls init(1, 0) again, so no budget leaks into later tests. The tests
 * cover eviction of the older copy, refusal of a copy larger than the whole budget, cleanup of the
 * cache directory, and the accounting when a changed file is copied again.
 */
package it.medieval.castle.cache;

import static it.medieval.castle.CoreFixture.file;
import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.filesystem.local.StorageLocations;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {

	/**
	 * Reads the cached stream to its end in 700-byte chunks, since the tests only look for a copy
	 * once the whole stream has been consumed.
	 */
	private static void readThrough(final FileItem item) throws Exception {
		try (InputStream in = item.openFileStreamCached()) {
			while (in.read(new byte[700]) > 0);
		}
	}

	@After
	public void unlimited() {
		FileCache.reset();
		FileCache.init(1, 0);
	}

	@Test
	public void localCopiesWithinTheBudgetAndCleanup() throws Exception {
		final android.content.Context ctx = CoreFixture.start();
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("cached", FileItem.NO, null);
		FileCache.reset();
		// A 3000-byte budget: one 2000-byte copy fits, two (4000) do not, and c at 4000 bytes
		// exceeds the budget even when it is empty.
		FileCache.init(1, 3000);
		final FileItem a = file(dir, "a.bin", 2000), b = file(dir, "b.bin", 2000), c = file(dir, "c.bin", 4000);

		readThrough(a);
		assertEquals(2000, a.fileFileStreamCached().length());
		try (InputStream again = a.openFileStreamCached()) {
			assertTrue(again instanceof CachedFile);
		}
		// Two copies don't fit in 3000 bytes: the older one makes room.
		readThrough(b);
		assertNull(a.fileFileStreamCached());
		assertNotNull(b.fileFileStreamCached());
		try {
			// This call throws NotEnoughSpaceException at open, before any bytes are read, because
			// 4000 bytes can never fit in 3000.
			c.openFileStreamCached();
			fail("a copy larger than the budget was made");
		} catch (Exception expected) {
			assertTrue(expected instanceof NotEnoughSpaceException);
		}

		// CleanupTask removes the whole cache directory, so b's copy disappears with it.
		new CleanupTask().run();
		assertFalse(FileCache.getCacheDir().exists());
		assertNull(b.fileFileStreamCached());
		// The next start finds the whole budget free again.
		FileCache.reset();
		// StorageLocations is initialized again before init, as it would be on a fresh start.
		StorageLocations.initialize(ctx);
		FileCache.init(1, 3000);
		readThrough(a);
		assertNotNull(a.fileFileStreamCached());
	}

	@Test
	public void aCopyReadAgainAfterItsFileChangedIsCountedOnce() throws Exception {
		final android.content.Context ctx = CoreFixture.start();
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("changed", FileItem.NO, null);
		FileCache.reset();
		FileCache.init(1, 6000);
		final FileItem a = file(dir, "a.bin", 2000), b = file(dir, "b.bin", 2500);
		readThrough(a);
		// Rewriting a with 2100 bytes makes the next read replace its 2000-byte copy. The budget
		// must count 2100 rather than 2000 + 2100 = 4100; otherwise adding b's 2500 bytes would
		// reach 6600 and evict a.
		try (FileOutputStream out = new FileOutputStream(a.getLocalFile())) { out.write(new byte[2100]); }
		readThrough(a);
		assertEquals(2100, a.fileFileStreamCached().length());
		// 2100 + 2500 bytes fit in 6000: the new copy of a stays.
		readThrough(b);
		assertNotNull(a.fileFileStreamCached());
	}
}

/*
 * Tests the category tree that ResourceCache loads: labels, icons, hot-type matching, edits saved
 * through CategoryWriter, and a corrupt store. reload resets the singleton and initializes it
 * again, so every assertion after a reload reads whatever init loaded from disk. The @After method
 * deletes the store and reloads, so each test starts again from the default tree.
 */
package it.medieval.castle.category.store;

import static org.junit.Assert.*;

import android.content.Context;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

	/**
	 * Calls reset before init, then returns the instance that init built.
	 */
	private static ResourceCache reload(final Context ctx) {
		ResourceCache.reset();
		ResourceCache.init(ctx);
		return ResourceCache.getInstance();
	}

	@After
	public void backToDefaults() {
		final Context ctx = CoreFixture.start();
		CategoryWriter.deleteStore(ctx);
		reload(ctx);
	}

	@Test
	public void defaultTreeLabelsIconsHotTypesAndSavedEdits() throws Exception {
		final Context ctx = CoreFixture.start();
		ResourceCache cache = reload(ctx);
		final Category images = cache.root.findByHot(HotCategory.HOT_IMAGE);
		assertEquals("Images", cache.getString(images));
		assertNotNull(cache.getDrawable(images));
		// jpg matches the image hot type and mp3 does not; zip matches its own archive hot type.
		assertTrue(cache.matchesHotType(FileItem.typeOf("jpg"), HotCategory.HOT_IMAGE));
		assertFalse(cache.matchesHotType(FileItem.typeOf("mp3"), HotCategory.HOT_IMAGE));
		assertTrue(cache.matchesHotType(FileItem.typeOf("zip"), HotCategory.HOT_ARCHIVE_ZIP));

		// A new child for the keyword xyz, labelled through a freshly added string index; the
		// indexes are rebuilt after the tree changes.
		final Category mine = cache.root.addChildWithKeywords(new String[] { "xyz" });
		cache.setStringIndex(mine, cache.addString("Mine"));
		cache.root.rebuildIndexes();
		// Documents moves below Archives, and its subtree goes with it.
		final Category text = (Category) FileItem.typeOf("txt");
		final Category documents = cache.root.findByPath(text.parent());
		// moveItem with false returns true. Afterwards the path of txt's parent still finds the
		// same Documents node, txt's type still contains it, and the labels of its subtree are
		// unchanged.
		assertTrue(cache.moveItem(documents, false));
		assertSame(documents, cache.root.findByPath(text.parent()));
		assertTrue(FileItem.typeOf("txt").contains(documents));
		assertEquals("Text", cache.getString(text));
		assertEquals("ZIP", cache.getString(FileItem.typeOf("zip")));

		// Saves the edited tree, then reloads it, so the assertions below read what was written to
		// disk.
		assertTrue(CategoryWriter.save(ctx, cache));
		cache = reload(ctx);
		assertEquals("Mine", cache.getString(FileItem.typeOf("xyz")));
		// After reload, Archives is the sixth top-level child and Documents the seventh, which
		// shows that the move was saved.
		assertEquals("Archives", cache.getString(cache.root.getChildren().get(5)));
		assertEquals("Documents", cache.getString(cache.root.getChildren().get(6)));
		assertEquals("Text", cache.getString(FileItem.typeOf("txt")));
	}

	@Test
	public void brokenStoreFallsBackToTheDefaults() throws Exception {
		final Context ctx = CoreFixture.start();
		// Writes a Categories.mef that holds only a short header, which init cannot load as a
		// tree.
		try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "Categories.mef"))) { out.write("MEF\n\0\0".getBytes()); }
		final ResourceCache cache = reload(ctx);
		assertEquals("Images", cache.getString(FileItem.typeOf("jpg")));
		// The fallback tree has 11 top-level categories.
		assertEquals(11, cache.root.getChildren().size());
	}
}

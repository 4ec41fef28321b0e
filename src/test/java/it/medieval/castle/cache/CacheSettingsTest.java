/*
 * Checks that the hide flags kept by CacheSettings stay with an item as it changes: set and
 * cleared on the root, carried across a rename by moveFileFlag, and carried across a new
 * connection id by moveUuidFlag. The last step builds a fresh page under the new id to read a flag
 * back. It then moves the flags back to CoreFixture.ID.
 */
package it.medieval.castle.cache;

import static org.junit.Assert.*;

import android.content.Context;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheSettingsTest {

	@Test
	public void hideFlagsFollowRenamesAndNewIds() throws Exception {
		final Context ctx = CoreFixture.start();
		final FileItem root = CoreFixture.internal(CoreFixture.localPage(ctx));
		// checkParent with YES hands back the very same root item rather than a replacement, and
		// marks it hidden.
		assertSame(root, root.checkParent(FileItem.YES, null));
		assertTrue(root.isHidden());
		// A null first argument clears the flag again.
		root.checkParent(null, null);
		assertFalse(root.isHidden());

		// A renamed folder keeps its flag when the rename moves it, as the listing workers do.
		final FileItem dir = root.openChild("flagged", FileItem.NO, null);
		CacheSettings.setFlag(dir.getRawKey(), FileItem.YES);
		final FileItem renamed = dir.rename("flagged2", null);
		assertFalse(renamed.isHidden());
		// Until moveFileFlag runs, the flag stays under the old raw key; afterwards the new item
		// is hidden and the old key maps to null.
		CacheSettings.moveFileFlag(dir, renamed);
		assertTrue(renamed.isHidden());
		assertNull(CacheSettings.getFlag(dir.getRawKey()));

		// A connection that gets a new id takes the flags of its items along.
		final UUID id = UUID.randomUUID();
		CacheSettings.moveUuidFlag(CoreFixture.ID, id);
		final AggregatorFileSystem moved = new AggregatorFileSystem(id, new SortPreferences(ctx, id, true, true, true), new FileNameResolver(ctx, id), null);
		moved.addSource(ctx, "\ufdd0shd-int");
		assertTrue(FileItem.itemOf(moved.getItem("\ufdd0shd-int")).getChild("flagged2", FileItem.NO, null).isHidden());
		// Restores the flags to the fixture's id, so later tests using CoreFixture.ID still find
		// them.
		CacheSettings.moveUuidFlag(id, CoreFixture.ID);
	}
}

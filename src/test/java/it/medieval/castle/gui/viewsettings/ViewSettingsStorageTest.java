package it.medieval.castle.gui.viewsettings;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.cache.FileItem;

import android.content.Context;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 9's store: view settings kept per folder (this folder, or its subfolders) and per
 * connection, over the seeded defaults; a renamed folder keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewSettingsStorageTest {

	@Test
	public void perFolderAndPerConnection() throws Exception {
		final Context ctx = CoreFixture.start();
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(ctx)).openChild("vs-dir", FileItem.NO, null);
		final FileItem sub = dir.openChild("sub", FileItem.NO, null);
		final UUID other = UUID.randomUUID();
		ViewSettingsDatabase.init(ctx);
		final ViewSettingsDatabase db = ViewSettingsDatabase.getInstance();

		assertEquals(ViewMode.VM_LIST, db.getDefault().viewMode);
		assertEquals(ViewMode.VM_LIST, db.getFolderSettings(CoreFixture.ID, dir).viewMode);
		assertFalse(db.exists(dir.getLocation(false)));

		assertEquals(Boolean.TRUE, db.insertRowForUuid(CoreFixture.ID, false, dir.getLocation(false), "{\"view_mode\":1}"));
		assertEquals(Boolean.TRUE, db.insertRowForUuid(CoreFixture.ID, true, dir.getLocation(false), "{\"opts_hidden\":true}"));
		assertTrue(db.exists(dir.getLocation(false)));
		final FolderViewConfig own = db.getFolderSettings(CoreFixture.ID, dir);
		assertEquals(ViewMode.VM_GRID, own.viewMode);
		assertEquals(Boolean.FALSE, own.optsHidden);
		assertNotNull(own.sort);
		final FolderViewConfig below = db.getFolderSettings(CoreFixture.ID, sub);
		assertEquals(ViewMode.VM_LIST, below.viewMode);
		assertEquals(Boolean.TRUE, below.optsHidden);
		assertEquals(ViewMode.VM_LIST, db.getFolderSettings(other, dir).viewMode);
		assertEquals(ViewMode.VM_GRID, db.getBothSettings(CoreFixture.ID, dir.getLocation(false))[0].viewMode);

		final FileItem moved = dir.rename("vs-moved", null);
		db.moveFor(dir, moved);
		assertEquals(ViewMode.VM_GRID, db.getFolderSettings(CoreFixture.ID, moved).viewMode);
		assertEquals(Boolean.TRUE, db.deleteRowForUuid(CoreFixture.ID, false, moved.getLocation(false)));
		assertEquals(ViewMode.VM_LIST, db.getFolderSettings(CoreFixture.ID, moved).viewMode);
	}
}

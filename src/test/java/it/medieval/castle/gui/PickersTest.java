/*
 * Tests the file and folder pickers. Each picker is built from its own createIntent factory and
 * navigated into folders made on the fixture's storage. The test checks that the done action turns
 * on only for a valid choice and that the result intent carries the chosen path.
 * CoreFixture.start() has to run before a picker is built, and FilePages.settle is called before
 * its pages are used.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AbsListView;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The file and folder pickers, started as the SFTP key editor and the compress/extract/checksum dialogs start them. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	/**
	 * onPrepareOptionsMenu runs again before each lookup, so isEnabled reflects the current
	 * selection and not the state when the menu was first built.
	 */
	private static MenuItem done(final A_Ambient picker) {
		picker.onPrepareOptionsMenu(shadowOf(picker).getOptionsMenu());
		return shadowOf(picker).getOptionsMenu().findItem(57345);
	}

	/**
	 * Gets the storage entry that the picker's tab keeps under that fixed key. The tests create
	 * their folders beneath it.
	 */
	private static FileItem storage(final A_Ambient picker) {
		return FileItem.itemOf(FilePages.page(picker).fileContext.tab.getItem("\ufdd0shd-int"));
	}

	@Test
	public void theFilePickerHandsBackTheTappedFile() throws Exception {
		MainScreens.freshStart();
		CoreFixture.start();
		final Activity caller = Robolectric.setupActivity(Activity.class);
		final A_AmbientSelectFile picker = Robolectric.buildActivity(A_AmbientSelectFile.class,
				A_AmbientSelectFile.createIntent(caller, "|pub|pem|dsa|rsa", null)).setup().get();
		FilePages.settle(picker);
		final FileItem keys = storage(picker).openChild("keys", FileItem.NO, null);
		keys.createChild("id_rsa.pub", FileItem.NO, null);
		// notes.txt sits next to the key file, so a list count of exactly one proves the extension
		// filter drops it.
		keys.createChild("notes.txt", FileItem.NO, null);
		FilePages.open(picker, keys);
		assertFalse("nothing picked yet", done(picker).isEnabled());

		// only the key files are offered; a tap picks one
		final AbsListView list = FilePages.list(FilePages.page(picker));
		assertEquals(1, list.getAdapter().getCount());
		// performItemClick needs a row view, so the adapter builds the view for position 0 on the
		// spot.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		MainScreens.idle();
		assertTrue(done(picker).isEnabled());
		picker.onOptionsItemSelected(done(picker));
		assertTrue(picker.isFinishing());
		final Intent result = shadowOf(picker).getResultIntent();
		final File picked = new File(keys.getLocalFile(), "id_rsa.pub");
		// The result carries three extras: the absolute path, the item type, and the same path as
		// the tab resolves it to a URI.
		assertEquals(picked.getAbsolutePath(), result.getStringExtra("file_path"));
		assertEquals(ItemType.IT_FILE, result.getSerializableExtra("file_type"));
		assertEquals(FilePages.page(picker).fileContext.tab.resolvePath(picked.getAbsolutePath()), result.getStringExtra("file_uri"));

		// started again on the picked file: it opens in the file's folder
		final A_AmbientSelectFile again = Robolectric.buildActivity(A_AmbientSelectFile.class,
				A_AmbientSelectFile.createIntent(caller, "|pub|pem|dsa|rsa", picked.getAbsolutePath())).setup().get();
		// settle waits for the second picker's asynchronous load before its current folder is
		// compared with the folder of the picked file.
		FilePages.settle(again);
		assertEquals(keys.getLocalFile(), FilePages.page(again).fileContext.navigation.getCurrentDir().getLocalFile());
	}

	@Test
	public void theFolderPickerHandsBackAWritableFolder() throws Exception {
		MainScreens.freshStart();
		CoreFixture.start();
		final A_AmbientSelectPath picker = Robolectric.buildActivity(A_AmbientSelectPath.class,
				A_AmbientSelectPath.createIntent(Robolectric.setupActivity(Activity.class), null)).setup().get();
		FilePages.settle(picker);
		// Opening the tab's own item shows the list of storages. Done must stay off there, because
		// the list is not a folder that can be written to.
		FilePages.open(picker, FileItem.itemOf(FilePages.page(picker).fileContext.tab));
		assertFalse("the list of storages is no folder to write to", done(picker).isEnabled());
		final FileItem target = storage(picker).openChild("out", FileItem.NO, null);
		FilePages.open(picker, target);
		assertTrue(done(picker).isEnabled());
		// Done turns on only once a real folder is open, and picking it finishes with that
		// folder's absolute path as file_path.
		picker.onOptionsItemSelected(done(picker));
		assertTrue(picker.isFinishing());
		assertEquals(target.getLocalFile().getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
	}
}

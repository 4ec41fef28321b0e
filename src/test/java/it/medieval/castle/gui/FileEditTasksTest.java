/*
 * Runs the page's file editing operations through their dialogs on FileTaskFixture folders,
 * checking both the disk and the listed items. The operations are creating, deleting with cancel
 * and confirm, renaming one item and several by a mask, and hiding and showing. It also covers two
 * refusals and deleting gallery images with and without the deep option. Each operation starts
 * from onItemSelected2 with a selection, dialog buttons are pressed by id, and settle waits for
 * the task before the asserts.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;

import android.app.Fragment;

import it.medieval.castle.R;
import it.medieval.castle.cache.ItemList;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileEditTasksTest {

	private static void press(final Fragment dialog, final int button) {
		dialog.getView().findViewById(button).performClick();
	}

	@Test
	public void createFileAndFolder() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("create");
		p.page.onItemSelected2(FileOperation.FO_NEWFILE, null, null);
		FileTaskFixture.input("new.txt");
		p.settle();
		p.page.onItemSelected2(FileOperation.FO_NEWPATH, null, null);
		FileTaskFixture.input("newdir");
		p.settle();
		assertTrue(new File(p.folder, "new.txt").isFile());
		assertTrue(new File(p.folder, "newdir").isDirectory());
		assertNotNull(p.item("new.txt"));
		assertNotNull(p.item("newdir"));
		// the tasks over, the processor may sleep
		assertFalse(((android.os.PowerManager.WakeLock) org.robolectric.util.ReflectionHelpers.getStaticField(it.medieval.castle.gui.worker.WakeLockHelper.class, "countedWakeLock")).isHeld());
	}

	@Test
	public void deleteWithConfirmationAndCancel() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("delete", "d/e/f.txt", "g.txt", "h.txt");
		ItemList chosen = p.select("d", "g.txt");
		p.page.onItemSelected2(FileOperation.FO_DELETE, null, chosen);
		Fragment confirm = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		// The third thumb button ends the task and leaves g.txt in place; the first thumb button,
		// pressed further on, carries out the delete.
		press(confirm, R.id.id_thumb_third);
		p.settle();
		assertFalse(p.state().isRunningNow());
		assertTrue(new File(p.folder, "g.txt").exists());

		chosen = p.select("d", "g.txt");
		p.page.onItemSelected2(FileOperation.FO_DELETE, null, chosen);
		confirm = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		press(confirm, R.id.id_thumb_first);
		p.settle();
		// d goes together with its nested e/f.txt, while h.txt, left out of the selection, stays
		// listed.
		assertFalse(new File(p.folder, "d").exists());
		assertFalse(new File(p.folder, "g.txt").exists());
		assertNull(p.item("g.txt"));
		assertNotNull(p.item("h.txt"));
	}

	@Test
	public void renameOneAndManyThroughTheMask() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("rename", "one.txt", "x.txt", "y.txt");
		p.page.onItemSelected2(FileOperation.FO_RENAME, null, p.select("one.txt"));
		Fragment dialog = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		((android.widget.EditText) dialog.getView().findViewById(R.id.a_rename_text_edit)).setText("two.txt");
		press(dialog, R.id.id_thumb_first);
		p.settle();
		assertTrue(new File(p.folder, "two.txt").isFile());
		assertNotNull(p.item("two.txt"));

		// The earlier selection is cleared so that only x.txt and y.txt are renamed.
		p.adapter().deselectAll();
		p.page.onItemSelected2(FileOperation.FO_RENAME, null, p.select("x.txt", "y.txt"));
		dialog = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		((android.widget.ImageButton) ((android.view.ViewGroup) dialog.getView().findViewById(R.id.a_progresspanel)).getChildAt(3)).performClick();
		// The click on the progress panel's fourth button started the masks screen for a result;
		// its intent is taken from the shadow to build that screen.
		final android.content.Intent started = org.robolectric.Shadows.shadowOf(p.tabs).getNextStartedActivityForResult().intent;
		final it.medieval.castle.gui.worker.A_TaskFragmentFileActionRename masks = org.robolectric.Robolectric.buildActivity(it.medieval.castle.gui.worker.A_TaskFragmentFileActionRename.class, started).setup().get();
		((android.widget.EditText) masks.findViewById(R.id.file_rename_mask)).setText("pic %P%e");
		final android.view.Menu menu = new org.robolectric.fakes.RoboMenu(masks);
		masks.onCreateOptionsMenu(menu);
		// Menu item 1 saves the mask and finishes the screen. The test then hands the result back
		// itself, because Robolectric does not pass results between activities.
		masks.onOptionsItemSelected(menu.findItem(1));
		MainScreens.await("the masks screen to finish", masks::isFinishing);
		org.robolectric.Shadows.shadowOf(p.tabs).receiveResult(started, android.app.Activity.RESULT_OK, null);
		// The rename dialog is confirmed only after the result has reached the page; with two
		// items, the mask is expected to give pic 1.txt and pic 2.txt.
		press(dialog, R.id.id_thumb_first);
		p.settle();
		assertTrue(new File(p.folder, "pic 1.txt").isFile());
		assertTrue(new File(p.folder, "pic 2.txt").isFile());
	}

	@Test
	public void hideAndUnhide() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("hide", "h.txt", "k.txt");
		p.page.onItemSelected2(FileOperation.FO_HIDE, null, p.select("h.txt"));
		Fragment dialog = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		// Enabling all then confirming hides the chosen item: the file gains a leading dot and
		// drops out of the page's listing.
		press(dialog, R.id.a_filterlist_button_enableall);
		press(dialog, R.id.id_thumb_first);
		p.settle();
		assertTrue(new File(p.folder, ".h.txt").isFile());
		assertNull(p.item("h.txt"));

		// The hidden item, as the folder lists it, shown again.
		ItemList hidden = new ItemList();
		// listChildren is used instead of the fixture's lookup, since the page no longer lists the
		// hidden item.
		for (it.medieval.castle.cache.FileItem item : p.current().listChildren(false, false, null))
			if (item.isHidden()) hidden.add(item);
		p.page.onItemSelected2(FileOperation.FO_HIDE, null, hidden);
		dialog = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		// Disabling all is the reverse choice, and confirming it restores the plain name.
		press(dialog, R.id.a_filterlist_button_disableall);
		press(dialog, R.id.id_thumb_first);
		p.settle();
		assertTrue(new File(p.folder, "h.txt").isFile());
		assertNotNull(p.item("h.txt"));
	}

	@Test
	public void errorsATakenNameAndAFolderThatTakesNoFiles() throws Exception {
		final FileTaskFixture p = new FileTaskFixture("errors", "new.txt");
		p.page.onItemSelected2(FileOperation.FO_NEWFILE, null, null);
		FileTaskFixture.input("new.txt");
		p.settle();
		// A taken name fails with a toast that begins with the folder failure message, and the
		// folder still holds only the original file.
		final android.view.View toast = org.robolectric.shadows.ShadowToast.getLatestToast().getView();
		assertTrue(((android.widget.TextView) toast.findViewById(R.id.description)).getText().toString().startsWith(p.tabs.getString(R.string.misc_alert_folder_failed)));
		assertEquals(1, p.folder.list().length);

		// The page's start holds sources, not files: no name is asked for.
		p.page.onClick(org.robolectric.util.ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		p.page.onItemSelected2(FileOperation.FO_NEWFILE, null, null);
		// At the start the operation only shows a dialog without a text field, and no task begins.
		final android.app.AlertDialog refused = MainScreens.latestDialog();
		assertNull(refused.findViewById(R.id.input_text));
		assertFalse(p.state().isRunningNow());
	}

	@Test
	public void copyDeleteAndDeepDeleteOfGalleryImages() throws Exception {
		// The media provider is registered before the fixture is made, so the gallery inserts
		// below have a provider to go to.
		hostproviders.MediaStoreProvider.register();
		final FileTaskFixture p = new FileTaskFixture("gallery", "a.jpg", "b.jpg", "copy/");
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			final android.content.ContentValues v = new android.content.ContentValues();
			v.put("_data", new File(p.folder, name).getAbsolutePath());
			v.put("title", name.substring(0, 1));
			v.put("bucket_id", 7L);
			v.put("bucket_display_name", "Camera");
			// Both rows share bucket 7, named Camera, so they appear together under Images, then
			// Camera.
			p.tabs.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		p.page.onClick(org.robolectric.util.ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		p.tap(p.item("Images"));
		p.tap(p.item("Camera"));

		// A copy of an image is named as the gallery shows it.
		p.page.onItemSelected2(FileOperation.FO_CLIPBOARD, null, p.select("a.jpg"));
		p.settle();
		p.gotoPath(new File(p.folder, "copy").getPath());
		TransfersTest.paste(p.tabs, R.id.PnTs_ButtonCopy);
		p.settle();
		assertArrayEquals(new String[] { "a.jpg" }, new File(p.folder, "copy").list());
		p.page.onClick(org.robolectric.util.ReflectionHelpers.getField(p.page, "homeButton"));
		p.settle();
		p.tap(p.item("Images"));
		p.tap(p.item("Camera"));

		// Without the deep option the image leaves the gallery and stays on disk.
		p.page.onItemSelected2(FileOperation.FO_DELETE, null, p.select("a.jpg"));
		Fragment confirm = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		final android.widget.CheckBox deep = (android.widget.CheckBox) confirm.getView().findViewById(R.id.a_delete_opt_deep);
		// The deep checkbox is enabled for gallery items; left unchecked, the delete removes only
		// the gallery row.
		assertTrue(deep.isEnabled());
		press(confirm, R.id.id_thumb_first);
		p.settle();
		assertNull(p.item("a.jpg"));
		assertTrue(new File(p.folder, "a.jpg").exists());

		p.page.onItemSelected2(FileOperation.FO_DELETE, null, p.select("b.jpg"));
		confirm = p.taskDialog(it.medieval.castle.gui.worker.BaseFragment.class);
		((android.widget.CheckBox) confirm.getView().findViewById(R.id.a_delete_opt_deep)).setChecked(true);
		// With deep checked, the delete also removes the file from disk.
		press(confirm, R.id.id_thumb_first);
		p.settle();
		assertFalse(new File(p.folder, "b.jpg").exists());
	}
}

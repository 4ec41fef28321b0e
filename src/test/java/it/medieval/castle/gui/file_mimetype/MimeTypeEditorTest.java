/*
 * Robolectric test driving the A_MimeType editor. Options-menu items add entries, restore the
 * defaults and save; action-mode items edit and delete the checked entries. The static
 * A_MimeType.mimeTypes map holds the editor's working entries, and MimeTypeCache holds the app's
 * map, which changes only on save. Each step starts from the map the previous step left.
 */
package it.medieval.castle.gui.file_mimetype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import it.medieval.castle.R;
import it.medieval.castle.gui.MainScreens;
import it.medieval.castle.mime.MimeTypeCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeEditorTest {

	private static void press(final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Menu item 17 opens the dialog that add fills in and confirms.
	 */
	private static void add(final A_MimeType editor, final Menu menu, final String ext, final String mime) {
		editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(17));
		final AlertDialog dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.dialog_mimetype_ext)).setText(ext);
		((EditText) dialog.findViewById(R.id.dialog_mimetype_mime)).setText(mime);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Entries are found by extension and their current MIME type, so only extensions present in
	 * the map can be checked.
	 */
	private static void check(final A_MimeType editor, final String... extensions) {
		for (final String ext : extensions)
			editor.listView.setItemChecked(editor.adapter.indexOfEntry(ext, A_MimeType.mimeTypes.get(ext)), true);
	}

	@Test
	public void listAddEditDeleteDefaultsAndSave() {
		// The saved file is deleted and the cache reloaded, so the editor opens on the defaults,
		// which include pdf.
		MimeTypeCache.deleteFile(RuntimeEnvironment.getApplication());
		MimeTypeCache.reload(RuntimeEnvironment.getApplication());
		A_MimeType editor = Robolectric.buildActivity(A_MimeType.class).setup().get();
		Menu menu = shadowOf(editor).getOptionsMenu();
		assertTrue(editor.listView.getCount() > 0);
		assertEquals("application/pdf", A_MimeType.mimeTypes.get("pdf"));

		// add, then edit the new entry from the action mode
		add(editor, menu, ".ABC", "text/x-abc");
		// The extension is stored with its dot dropped and its letters lowered: ".ABC" becomes
		// "abc".
		assertEquals("text/x-abc", A_MimeType.mimeTypes.get("abc"));
		// Checking an entry starts the action mode whose menu is used next.
		check(editor, "abc");
		final Menu actions = editor.actionMode.getMenu();
		// Action item 33 opens the edit dialog for the checked entry.
		editor.onActionItemClicked(editor.actionMode, actions.findItem(33));
		final AlertDialog edit = MainScreens.latestDialog();
		((EditText) edit.findViewById(R.id.dialog_mimetype_mime)).setText("text/x-abc2");
		press(edit, DialogInterface.BUTTON_POSITIVE);
		assertEquals("text/x-abc2", A_MimeType.mimeTypes.get("abc"));

		// delete two at once
		check(editor, "abc", "pdf");
		// Action item 34 deletes every checked entry after confirmation, here abc and pdf
		// together.
		editor.onActionItemClicked(editor.actionMode, editor.actionMode.getMenu().findItem(34));
		press(MainScreens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(A_MimeType.mimeTypes.get("abc"));
		assertNull(A_MimeType.mimeTypes.get("pdf"));

		// back to the defaults
		editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(18));
		// Once confirmed, the defaults come back, pdf included.
		press(MainScreens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("application/pdf", A_MimeType.mimeTypes.get("pdf"));

		// save: the app's map has the new entry, and the next editor loads it
		add(editor, menu, "xyz", "application/x-xyz");
		editor.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(19));
		// Saving finishes the editor and updates the app's map right away.
		assertTrue(editor.isFinishing());
		assertEquals("application/x-xyz", MimeTypeCache.getMimeType("xyz"));
		MimeTypeCache.reload(RuntimeEnvironment.getApplication());
		// The entry is still there after a reload from the saved file.
		assertEquals("application/x-xyz", MimeTypeCache.getMimeType("xyz"));
	}
}

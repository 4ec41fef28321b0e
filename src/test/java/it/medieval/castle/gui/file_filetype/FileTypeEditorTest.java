/*
 * Robolectric test driving the A_FileType editor through its buttons, dialogs and popups, and
 * checking the shared static A_FileType.catalog after each step. The saved store is checked at the
 * end through ResourceCache.load. The steps build on one another: the "Notes" category made first
 * is renamed, given icons, extensions and a hot type, moved, given a sub-category, then saved.
 * Restoring and saving the defaults leaves no store. notifyBindFailed is used to read the category
 * that is current.
 */
package it.medieval.castle.gui.file_filetype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.CategoryWriter;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.gui.MainScreens;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileTypeEditorTest {

	/**
	 * The main looper is run after each click, so dialogs and updates posted by the click exist
	 * before the next step.
	 */
	private static void click(final View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(final AlertDialog dialog, final int button) {
		click(dialog.getButton(button));
	}

	/**
	 * Sorts in place and returns the same array, so the keyword checks do not depend on the order
	 * the category keeps.
	 */
	private static String[] sorted(final String[] keywords) {
		java.util.Arrays.sort(keywords);
		return keywords;
	}

	private static String path(final A_FileType screen) {
		return ((TextView) screen.findViewById(R.id.at_afcat_r_m_path)).getText().toString();
	}

	/** The add button's dialog with an own name: "Only this" adds at the top, "Any" under the entry. */
	private static Category add(final A_FileType screen, final String name, final int button) {
		// The add dialog is filled through its text radio, so the typed name is used rather than
		// the spinner's.
		click(screen.findViewById(R.id.at_afcat_r_m_c_add));
		final AlertDialog dialog = MainScreens.latestDialog();
		click(dialog.findViewById(R.id.dialog_filetype_text_radio));
		((EditText) dialog.findViewById(R.id.dialog_filetype_text)).setText(name);
		press(dialog, button);
		// The new category becomes the current one, so it is returned here.
		return screen.notifyBindFailed();
	}

	@Test
	public void categoriesLabelsIconsExtensionsHotTypesMovesMergeSearchDefaultsAndSave() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The store is deleted first, so the editor starts from the defaults and the final load
		// can check that no store is left.
		CategoryWriter.deleteStore(app);
		A_FileType screen = Robolectric.buildActivity(A_FileType.class).setup().get();
		final Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull(screen.notifyBindFailed());

		// add a category, rename it with a built-in name, give it icons
		final Category notes = add(screen, "Notes", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Notes", path(screen));
		// A category added with "Only this" sits at the top level, at depth 1.
		assertEquals(1, notes.depth());
		click(screen.findViewById(R.id.at_afcat_r_m_c_modify));
		AlertDialog dialog = MainScreens.latestDialog();
		((Spinner) dialog.findViewById(R.id.dialog_filetype_spinner)).setSelection(1);
		click(dialog.findViewById(R.id.dialog_filetype_spinner_radio));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Spinner position 1 with the spinner radio gives the built-in name at index 1 of
		// getStringResIds.
		assertEquals(app.getString(ResourceCache.getStringResIds()[1]), path(screen));
		click(screen.findViewById(R.id.at_afcat_r_m_c_copy));
		dialog = MainScreens.latestDialog();
		click(dialog.findViewById(R.id.rd_default));
		((Spinner) dialog.findViewById(R.id.sp_default)).setSelection(2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The built-in icon from spinner position 2 is stored as drawable index -3.
		assertEquals(Integer.valueOf(-3), A_FileType.catalog.getDrawableIndex(notes));
		click(screen.findViewById(R.id.at_afcat_r_m_c_copy));
		dialog = MainScreens.latestDialog();
		// Writes a 64×64 PNG that serves as the custom icon.
		final File picture = new File(app.getFilesDir(), "icon.png");
		final FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// After the custom radio, the icon dialog fragment is handed the picture's path in the
		// "file_path" extra, as an activity result.
		click(dialog.findViewById(R.id.rd_custom));
		((DialogFragment) screen.getFragmentManager().findFragmentByTag(FileTypeIconDialog.class.getName()))
			.onActivityResult(118, Activity.RESULT_OK, new Intent().putExtra("file_path", picture.getPath()));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The picture becomes the catalog's single bitmap, and Notes points at index 1.
		assertEquals(1, A_FileType.catalog.getBitmaps().length);
		assertEquals(Integer.valueOf(1), A_FileType.catalog.getDrawableIndex(notes));

		// extensions: add, check all, invert, check one and remove it
		click(screen.findViewById(R.id.at_afcat_r_m_c_help));
		dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.input_text)).setText("aaa, .BBB; ccc");
		// The text is split at commas and semicolons, the leading dot is dropped and letters are
		// lowered: aaa, bbb, ccc.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "aaa", "bbb", "ccc" }, sorted(notes.getKeywords()));
		click(screen.findViewById(R.id.at_afcat_r_m_c_filter));
		// Filter item 0 checks every extension; item 2 then inverts the checks, leaving none.
		screen.filterPopup.performItemClick(0);
		assertEquals(3, screen.extensionGrid.getCheckedItemCount());
		click(screen.findViewById(R.id.at_afcat_r_m_c_filter));
		screen.filterPopup.performItemClick(2);
		assertEquals(0, screen.extensionGrid.getCheckedItemCount());
		// Position 1 holds "bbb", so removing the checked entries leaves aaa and ccc.
		screen.extensionGrid.setItemChecked(1, true);
		click(screen.findViewById(R.id.at_afcat_r_m_c_remove));
		press(MainScreens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(new String[] { "aaa", "ccc" }, sorted(notes.getKeywords()));

		// hot type: the image type moves to this category
		click(screen.findViewById(R.id.at_afcat_r_m_c_sort));
		// The popup position is the hot type's ordinal plus one.
		screen.sortPopup.performItemClick(1 + HotCategory.HOT_IMAGE.ordinal());
		assertEquals(HotCategory.HOT_IMAGE, notes.getHot());
		// The hot type now belongs to Notes, and findByHot finds it there.
		assertEquals(notes, A_FileType.catalog.root.findByHot(HotCategory.HOT_IMAGE));

		// move up among the top categories
		final int before = screen.entryAdapter.positionOf(notes);
		// The list position is turned into a child index by subtracting the first visible position
		// before the row's left button is clicked.
		click(screen.entryList.getChildAt(before - screen.entryList.getFirstVisiblePosition()).findViewById(R.id.btv_left));
		assertTrue(screen.entryAdapter.positionOf(notes) < before);

		// a sub-category merged back into its parent
		final Category sub = add(screen, "Drafts", DialogInterface.BUTTON_NEUTRAL);
		// "Any" put Drafts under the current entry, so its parent path resolves to Notes.
		assertEquals(notes, A_FileType.catalog.root.findByPath(sub.parent()));
		// The merge works on the current category, Drafts, and folds it into Notes.
		click(screen.findViewById(R.id.at_afcat_r_m_c_merge));
		press(MainScreens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(notes.getChildren().isEmpty());

		// search an extension: its category becomes the current one
		screen.onQueryTextSubmit("ccc");
		// Searching for an extension makes its category the current one.
		assertEquals(notes, screen.notifyBindFailed());

		// save: the next load has the changes
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2));
		// Saving finishes the screen, and a fresh load of the store finds "aaa" with the hot image
		// type.
		assertTrue(screen.isFinishing());
		assertEquals(HotCategory.HOT_IMAGE, ResourceCache.load(app).root.findByKeyword("aaa").getHot());

		// restore the defaults and save them: the store goes back to the defaults
		screen = Robolectric.buildActivity(A_FileType.class).setup().get();
		// After confirmation the defaults replace the catalog, so "aaa" is gone.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(3));
		press(MainScreens.latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(A_FileType.catalog.root.findByKeyword("aaa"));
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(2));
		// Saving the defaults leaves no store, so load returns null.
		assertNull(ResourceCache.load(app));
	}
}

/*
 * Holds two tests. The first selects through the select-all box and a row's checkbox, then rotates
 * the activity and expects the same selection in the page found afterwards. The second opens the
 * file picker with a jpg filter, adds png through the filter popup and expects the list to grow by
 * that file.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.AbsListView;
import android.widget.CheckBox;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.gui.widget.TristateCheckBox;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 3: selection of all, none, the inverse and one item, kept across a rotation; and the
 * extension filter of the file picker.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageSelectionTest {

	@After
	public void close() {
		FilePages.close();
	}

	@Test
	public void selectAllNoneInvertOneAndRotate() throws Exception {
		// fresh returns the controller, which the rotation below needs for configurationChange.
		final ActivityController<A_AmbientAbTabsMain> run = FilePages.fresh();
		FileBrowserFragment page = FilePages.page(run.get());
		final FileItem dir = FilePages.folder(page, "job3");
		for (String name : new String[] { "a.txt", "b.txt", "c.jpg" })
			dir.createChild(name, FileItem.NO, null);
		FilePages.open(run.get(), dir);
		FilePages.layout(run.get());
		final FileSelectionAdapter files = (FileSelectionAdapter) FilePages.list(page).getAdapter();
		final TristateCheckBox all = (TristateCheckBox) page.getView().findViewById(R.id.__fe_nav_bar_select_all);
		final View toolBar = page.getView().findViewById(R.id.fb_tool_bar);

		// One click on the box selects all three items; the next click clears them.
		all.performClick();
		assertEquals(3, files.getSelectedCount());
		assertEquals(View.VISIBLE, toolBar.getVisibility());
		all.performClick();
		assertEquals(0, files.getSelectedCount());
		((CheckBox) FilePages.list(page).getChildAt(2).findViewById(R.id.fvl_selected)).performClick();
		// The regex drops each entry's text up to its last slash, so an entry printed as a path
		// keeps only its name.
		assertEquals("[c.jpg]", files.getSelectedItems().toString().replaceAll("[^\\[\\], ]*/", ""));
		assertTrue(all.isIndeterminate());
		// A long press inverts the selection: with only c.jpg selected, a.txt and b.txt become
		// selected and c.jpg does not.
		all.performLongClick();
		assertEquals(2, files.getSelectedCount());
		assertFalse(files.isSelected(files.getItemAt(2)));

		RuntimeEnvironment.setQualifiers("+land");
		run.configurationChange();
		FilePages.settle(run.get());
		// The page is fetched again after the configuration change, and the selection is read from
		// its current adapter rather than the earlier one.
		page = FilePages.page(run.get());
		final FileSelectionAdapter rotated = (FileSelectionAdapter) FilePages.list(page).getAdapter();
		assertEquals(2, rotated.getSelectedCount());
		assertTrue(rotated.isSelected(rotated.getItemAt(0)) && rotated.isSelected(rotated.getItemAt(1)));
	}
	@Test
	public void extensionFilterOfThePicker() throws Exception {
		// Starts from a fresh state, with the core fixture started before the folder is made on
		// disk.
		MainScreens.freshStart();
		CoreFixture.start();
		final File dir = new File(StorageLocations.getLocation("\ufdd0shd-int"), "job3f");
		dir.mkdirs();
		for (String name : new String[] { "a.jpg", "b.png", "c.txt" })
			new File(dir, name).createNewFile();
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), A_AmbientSelectFile.class)
				.putExtra("file_filter", "jpg").putExtra("file_path", new File(dir, "a.jpg").getPath());
		final A_AmbientSelectFile picker = FilePages.track(Robolectric.buildActivity(A_AmbientSelectFile.class, intent).setup()).get();
		FilePages.settle(picker);
		final FileBrowserFragment page = FilePages.page(picker);
		assertEquals("[a.jpg]", names(FilePages.list(page)));

		// the filter popup: "png" added to the extensions shown
		assertTrue(picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(picker).getOptionsMenu().findItem(23)));
		final ListPopupWindow popup = (ListPopupWindow) ReflectionHelpers.getField(page, "filterPopup");
		assertTrue(popup.isShowing());
		// The popup holds two rows; the add button is taken from the view built for the second
		// row.
		assertEquals(2, popup.getListView().getCount());
		final View add = popup.getListView().getAdapter().getView(1, null, popup.getListView()).findViewById(R.id.tag_btn);
		add.performClick();
		final AlertDialog input = MainScreens.latestDialog();
		((EditText) input.findViewById(R.id.input_text)).setText("PNG");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		assertFalse(popup.isShowing());
		assertEquals("[a.jpg, b.png]", names(FilePages.list(page)));
	}

	/**
	 * Reads names from the adapter rather than the child views, so rows scrolled out of sight
	 * count too.
	 */
	private static String names(final AbsListView list) {
		final StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s.append((i > 0) ? ", " : "").append(((FileItem) list.getAdapter().getItem(i)).getDisplayName(FileItem.YES));
		return s.append(']').toString();
	}
}

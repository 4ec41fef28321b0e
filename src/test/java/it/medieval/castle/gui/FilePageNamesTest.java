/*
 * Builds a folder holding a subfolder, a text file and a red PNG, then checks the list rows' names
 * and icons, and checks that turning extensions off in the view settings dialog renames the file
 * rows. Rows are read by child index, so every assertion relies on the folder-first, by-name order
 * that the first assertion checks.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.widget.TristateCheckBox;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 10: names with and without extension, icons by file type, a thumbnail for an image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FilePageViewSettingsTest.PlainTabHost.class, FilePageViewSettingsTest.PlainTabSpec.class })
public class FilePageNamesTest {

	@After
	public void close() {
		FilePages.close();
	}

	private static String name(final AbsListView list, final int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.fvl_name)).getText().toString();
	}

	// Casts the row's thumbnail drawable to BitmapDrawable; any other drawable type fails the test
	// with a ClassCastException.
	private static Bitmap icon(final AbsListView list, final int row) {
		return ((BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.fvl_thumb)).getDrawable()).getBitmap();
	}

	@Test
	public void namesIconsAndThumbnail() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job10");
		dir.openChild("album", FileItem.NO, null);
		dir.createChild("notes.txt", FileItem.NO, null);
		// A 64 by 48 image filled with red, so every pixel of the source, its centre at 32, 24
		// included, is red.
		final Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		final FileOutputStream out = new FileOutputStream(dir.createChild("photo.png", FileItem.NO, null).getLocalFile());
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		FilePages.open(tabs, dir);
		FilePages.layout(tabs);
		final AbsListView list = FilePages.list(page);

		assertEquals("[album, notes.txt, photo.png]", "[" + name(list, 0) + ", " + name(list, 1) + ", " + name(list, 2) + "]");
		// a folder and a text file have icons of their own, the image shows itself
		assertFalse(icon(list, 0).sameAs(icon(list, 1)));
		// Reads the centre pixel of the source's size; the icon bitmap has to be at least 33 by 25
		// for this read not to throw.
		assertEquals(Color.RED, icon(list, 2).getPixel(32, 24));

		// the view settings without extensions
		assertTrue(tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(tabs).getOptionsMenu().findItem(22)));
		final AlertDialog dialog = MainScreens.latestDialog();
		((TristateCheckBox) dialog.findViewById(R.id.dvs_sort_optshowfiles)).setState(Boolean.FALSE);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Settle, then layout, so the rows are bound again before their names are read.
		FilePages.settle(tabs);
		FilePages.layout(tabs);
		assertEquals("[album, notes, photo]", "[" + name(list, 0) + ", " + name(list, 1) + ", " + name(list, 2) + "]");
	}
}

package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Item actions from the local file page: copy and move by the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

	/** A folder under internal storage holding the given files, each holding "data of" its name. */
	static File fill(final FileBrowserFragment page, final String name, final String... files) throws Exception {
		final File dir = FilePages.folder(page, name).getLocalFile();
		for (String f : files) {
			new File(dir, f).getParentFile().mkdirs();
			Files.write(new File(dir, f).toPath(), ("data of " + f).getBytes());
		}
		return dir;
	}

	static void open(final A_AmbientAbTabsMain tabs, final File dir) throws Exception {
		FilePages.open(tabs, FilePages.folder(FilePages.page(tabs), dir.getName()));
	}

	static String read(final File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** Selects all the items of the page and taps the toolbar button of the action. */
	static void actOnAll(final A_AmbientAbTabsMain tabs, final FileOperation action) {
		final FileBrowserFragment page = FilePages.page(tabs);
		((FileSelectionAdapter) ReflectionHelpers.getField(page, "fileAdapter")).selectAll();
		page.getView().findViewWithTag(action).performClick();
		FilePages.settle(tabs);
	}

	/** The activity that the page's task starts from its thread. */
	static Intent started(final A_AmbientAbTabsMain tabs) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(tabs).getNextStartedActivity();
			if (next == null) Thread.sleep(10);
		}
		return next;
	}

	/** Pastes the clipboard into the page's folder with the clipboard menu item and its dialog's button. */
	static void paste(final A_AmbientAbTabsMain tabs, final int button) {
		tabs.invalidateOptionsMenu();
		FilePages.settle(tabs);
		final Menu menu = shadowOf(tabs).getOptionsMenu();
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(19));
		FilePages.settle(tabs);
		for (Fragment f : tabs.getFragmentManager().getFragments())
			if (f instanceof CopyMoveDialog) ((DialogFragment) f).getDialog().findViewById(button).performClick();
	}

	@Test
	public void copyAndMoveByTheClipboard() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final File src = fill(FilePages.page(tabs), "t1src", "a.txt", "sub/b.txt");
		final File dst = fill(FilePages.page(tabs), "t1dst");
		Files.write(new File(dst, "a.txt").toPath(), "old".getBytes());

		// copy: a.txt exists in the target, the collision prompt is answered "skip"
		open(tabs, src);
		actOnAll(tabs, FileOperation.FO_CLIPBOARD);
		assertEquals(2, ClipboardStore.getInstance().getAll().size());
		open(tabs, dst);
		paste(tabs, R.id.PnTs_ButtonCopy);
		final Intent ask = started(tabs);
		assertEquals(A_FileCollision.class.getName(), ask.getComponent().getClassName());
		Robolectric.buildActivity(A_FileCollision.class, ask).setup().get().findViewById(R.id.defButtonMiddle).performClick();
		FilePages.settle(tabs);
		assertEquals("old", read(new File(dst, "a.txt")));
		assertEquals("data of sub/b.txt", read(new File(dst, "sub/b.txt")));
		assertTrue(new File(src, "sub/b.txt").exists());

		// move the clipboard into another folder: copied, the sources gone
		final File moved = fill(FilePages.page(tabs), "t1moved");
		open(tabs, moved);
		paste(tabs, R.id.PnTs_ButtonMove);
		FilePages.settle(tabs);
		assertEquals("data of a.txt", read(new File(moved, "a.txt")));
		assertEquals("data of sub/b.txt", read(new File(moved, "sub/b.txt")));
		assertEquals(0, src.list().length);
	}
}

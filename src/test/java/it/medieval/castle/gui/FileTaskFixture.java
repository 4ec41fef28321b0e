package it.medieval.castle.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the file task tests share: the default local page on a fresh start, with a folder the test fills. */
final class FileTaskFixture {

	final A_AmbientAbTabsMain tabs;
	final FileBrowserFragment page;
	final File folder;

	/** Starts the main screen on the default local page, then goes to a new folder "name" of internal storage holding the given files (a trailing '/' makes a folder). */
	FileTaskFixture(final String name, final String... files) throws Exception {
		MainScreens.freshStart();
		tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		page = (FileBrowserFragment) MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container);
		settle();
		folder = new File(StorageLocations.getLocation("\ufdd0shd-int"), name);
		for (String f : files) {
			final File file = new File(folder, f);
			if (f.endsWith("/")) file.mkdirs(); else { file.getParentFile().mkdirs(); file.createNewFile(); }
		}
		folder.mkdirs();
		gotoPath(folder.getPath());
	}

	LoadablePage state() {
		return (LoadablePage) page.getPage().getState();
	}

	BrowserSession session() {
		return state().getCurrentResult();
	}

	FileItem current() {
		return session().navigation.getCurrentDir();
	}

	ItemList listing() {
		return session().navigation.getRootList();
	}

	FileItem item(final String name) {
		for (FileItem item : listing())
			if (name.equals(name(item))) return item;
		return null;
	}

	static String name(final FileItem item) {
		return item.getDisplayName(FileItem.YES);
	}

	FileSelectionAdapter adapter() {
		return ReflectionHelpers.getField(page, "fileAdapter");
	}

	/** Runs the main looper until no task works on the page and none is queued. */
	void settle() throws InterruptedException {
		FilePages.settle(state());
	}

	/** Runs the main looper until the page's task shows its dialog. */
	<T> T taskDialog(final Class<T> type) throws InterruptedException {
		MainScreens.await("the task's " + type.getSimpleName(), () -> type.isInstance(shown()) && ((android.app.Fragment) shown()).getView() != null);
		return type.cast(shown());
	}

	private Object shown() {
		return tabs.getFragmentManager().findFragmentByTag(state().getTaskTag());
	}

	/** The address bar's "go to" dialog with the given text. */
	void gotoPath(final String path) throws InterruptedException {
		page.onItemSelected(new android.widget.ListView(tabs), null, -1, -1);
		input(path);
		settle();
	}

	/** Types the text into the shown input dialog and presses OK. */
	static void input(final String text) {
		final AlertDialog dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.input_text)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
	}

	/** A tap on the item's row in the file list. */
	void tap(final FileItem item) throws InterruptedException {
		final View row = new View(tabs);
		row.setTag(item);
		page.onItemClick(new android.widget.ListView(tabs), row, 0, 0);
		settle();
	}

	/** Selects the named items in the file list. */
	ItemList select(final String... names) {
		for (String n : names) adapter().toggleItem(item(n), Boolean.TRUE);
		return adapter().getSelectedItems();
	}
}

package it.medieval.castle.gui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.file_explorer.XFileView;
import it.medieval.castle.gui.viewsettings.ViewMode;
import it.medieval.castle.gui.worker.OperationType;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the file page tests share: the tabs screen started on a local storage page, the folders
 * the tests fill, and the page's tasks run to their end.
 */
final class FilePages {

	private FilePages() {
	}

	/** The tabs screen of a first start: its first page is local storage. */
	static A_AmbientAbTabsMain start() {
		return fresh().get();
	}

	/** The same, with its controller to drive the activity's life. */
	static ActivityController<A_AmbientAbTabsMain> fresh() {
		MainScreens.freshStart();
		CoreFixture.start();
		return launch();
	}

	/** Starts the tabs screen over the model and settings already there. */
	static ActivityController<A_AmbientAbTabsMain> launch() {
		final ActivityController<A_AmbientAbTabsMain> controller = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup();
		last = controller;
		settle(controller.get());
		return controller;
	}

	private static ActivityController<? extends A_Ambient> last;

	/** The screen a test started, closed at its end. */
	static <T extends A_Ambient> ActivityController<T> track(final ActivityController<T> controller) {
		last = controller;
		return controller;
	}

	/** Ends the last screen as quitting does, so that its static caches go with it. */
	static void close() {
		if ((last != null) && !last.get().isDestroyed()) {
			last.get().finish();
			last.pause().stop().destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
		last = null;
	}

	static FileBrowserFragment page(final A_Ambient screen) {
		return (FileBrowserFragment) MainScreens.fragmentIn(screen, screen.getFragmentContainerId(screen.getCurrentItem()));
	}

	/** The page's file view as a list. */
	static AbsListView list(final FileBrowserFragment page) {
		return (AbsListView) ((XFileView) page.getView().findViewById(R.id.fb_file_view)).viewFor(ViewMode.VM_LIST);
	}

	/** A long press on the list's row, ended by the given action that far right and down of where it began. */
	static void longPress(final AbsListView list, final int row, final int end, final float away) {
		final View view = list.getChildAt(row);
		final float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
		final long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), end, x + away, y + away, 0));
	}

	/** The names of the clipboard's items. */
	static String clipboard() {
		return ClipboardStore.getInstance().getAll().toString().replaceAll("[^\\[\\], ]*/", "");
	}

	/** The page's own folder for a path under internal storage, made if missing. */
	static FileItem folder(final FileBrowserFragment page, final String name) throws Exception {
		return FileItem.itemOf(page.fileContext.tab.getItem("\ufdd0shd-int")).openChild(name, FileItem.NO, null);
	}

	/** Goes to a folder as the go-to action does, and waits for the listing. */
	static void open(final A_Ambient tabs, final FileItem folder) {
		final TypedPreferences props = new TypedPreferences();
		props.put("file_item", folder);
		page(tabs).executeWorker(OperationType.OP_FILE_GOTO, props);
		settle(tabs);
	}

	/** Runs the main thread until the page's tasks are over. */
	static void settle(final A_Ambient tabs) {
		settle((LoadablePage) tabs.getCurrentItem().getState());
	}

	/**
	 * The same for a page's state, then until the thumbnails of its listing are made: their worker,
	 * which the task's end starts, posts to the rows, and nothing of it may reach a later test.
	 */
	static void settle(final LoadablePage state) {
		MainScreens.await("the page's task to end", () -> !state.isRunningNow());
		final BrowserSession listing = state.getCurrentResult();
		if (listing != null) MainScreens.await("the thumbnails", () -> !listing.resources.isRunning());
	}

	/** Lays the screen out at a phone's size. */
	static void layout(final A_Ambient tabs) {
		final View root = tabs.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Checks that the file list's zoom, read as the file view's item height, grows under a two-finger
 * spread, jumps to its top under the zoom slider's last step, and is read back by the next launch
 * of the tabs screen. The test builds its folder and screen through FilePages and sends synthetic
 * touch events straight to the list view. It also calls the slider's listener itself. The closing
 * hook ends whichever screen FilePages started last, so nothing carries into another test.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.SeekBar;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.file_explorer.XFileView;
import it.medieval.castle.gui.file_explorer.widget.ZoomController;
import it.medieval.castle.gui.viewsettings.ViewMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 2: zoom by pinch and by slider, kept across runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FilePageZoomTest {

	/**
	 * JUnit runs this after each test, even one whose assertion failed midway, so the launched
	 * screen is always torn down.
	 */
	@After
	public void close() {
		FilePages.close();
	}

	/**
	 * Builds a multi-pointer event from flat x,y pairs: two values give one pointer and four give
	 * two. Pointer ids follow the pair's position, so id 1 is the second finger. One gesture must
	 * pass the same down time to every event; the event time is taken fresh at each call.
	 */
	private static MotionEvent touch(final long down, final int action, final float... xy) {
		// An odd trailing value is dropped by the integer division.
		final int count = xy.length / 2;
		final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchSliderAndNextRun() throws Exception {
		// The controller is kept so that this same run can later be paused, saved and destroyed by
		// hand.
		final ActivityController<A_AmbientAbTabsMain> run = FilePages.fresh();
		final A_AmbientAbTabsMain tabs = run.get();
		FileBrowserFragment page = FilePages.page(tabs);
		final FileItem dir = FilePages.folder(page, "job2");
		// Eight files fill the folder so the list has rows once it is laid out.
		for (int i = 0; i < 8; i++)
			dir.createChild("f" + i, FileItem.NO, null);
		FilePages.open(tabs, dir);
		// Lays the screen out at 720 by 1280 so the list has bounds for the touches below.
		FilePages.layout(tabs);
		final XFileView files = (XFileView) page.getView().findViewById(R.id.fb_file_view);
		final AbsListView list = (AbsListView) files.viewFor(ViewMode.VM_LIST);
		final ZoomController zoom = (ZoomController) page.getView().findViewById(R.id.fb_file_zoom);
		assertEquals(1.0f, files.getItemHeight(), 0.0f);

		// two fingers moving apart zoom in
		final long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 200, 300));
		// The second finger goes down at pointer index 1, which is encoded in the action's
		// pointer-index bits; it starts 100 px right of the first.
		list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300, 300, 300));
		// Each step moves the fingers 10 px apart on each side: at step 10 they sit at x 100 and
		// 400, so their gap grows from 100 to 300 px.
		for (int step = 1; step <= 10; step++)
			list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 200 - 10 * step, 300, 300 + 10 * step, 300));
		// The second finger lifts first and then the first one, which closes the gesture at the
		// last positions.
		list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 400, 300));
		list.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 100, 300));
		final float pinched = files.getItemHeight();
		// Only a rise past 1.5 is required, not an exact scale.
		assertTrue("zoom " + pinched, pinched > 1.5f);

		// the slider's end is the largest zoom
		final SeekBar slider = (SeekBar) zoom.findViewById(R.id.zoomSlider);
		// Calling the listener with the bar's maximum and fromUser true acts as a drag of the
		// thumb to its end.
		zoom.onProgressChanged(slider, slider.getMax(), true);
		assertEquals(3.0f, files.getItemHeight(), 0.0f);

		// the next run of the page starts with that zoom
		run.pause().saveInstanceState(new Bundle()).stop().destroy();
		// launch() starts over the model and settings already stored and does not call freshStart,
		// so this run sees what the first one left.
		final A_AmbientAbTabsMain again = FilePages.launch().get();
		page = FilePages.page(again);
		assertEquals(3.0f, ((XFileView) page.getView().findViewById(R.id.fb_file_view)).viewFor(ViewMode.VM_LIST).getItemHeight(), 0.0f);
	}
}

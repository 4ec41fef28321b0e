/*
 * Robolectric test of the app's toasts: Toasts.showToast shows a title and a message with a suffix
 * after the message, and ToastContainer stacks several title and message rows into one toast shown
 * by show(). The views are read back through ShadowToast.
 */
package it.medieval.castle.gui.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.TextView;

import it.medieval.castle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastsTest {

	/**
	 * Reads the text of the view with the given id inside one row of a toast's layout.
	 */
	private static String text(final ViewGroup toast, final int row, final int id) {
		return ((TextView) toast.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void toastsShowTitleAndMessageAndStackInAContainer() {
		final Application app = RuntimeEnvironment.getApplication();
		// The " (2)" suffix is appended to the message text, as the assertion two lines below
		// expects.
		Toasts.showToast(app, R.string.bt_scan_done, R.string.bt_found_none, " (2)", R.drawable.ic_stat_done);
		ViewGroup shown = (ViewGroup) ShadowToast.getLatestToast().getView();
		assertEquals("Scan finished", text(shown, 0, R.id.title));
		assertEquals("No devices found. (2)", text(shown, 0, R.id.description));

		// Each addView adds one row; show() puts every row into a single toast.
		final ToastContainer container = new ToastContainer(app);
		container.addView(R.string.bt_scan_done, R.string.bt_found_none, R.drawable.ic_stat_done);
		container.addView(R.string.bt_off, R.string.bt_found_none, R.drawable.ic_stat_error);
		container.show();
		shown = (ViewGroup) ShadowToast.getLatestToast().getView();
		// One child per addView call: 2.
		assertEquals(2, shown.getChildCount());
		// The second row shows bt_off's title.
		assertEquals("Bluetooth is off.", text(shown, 1, R.id.title));
	}
}

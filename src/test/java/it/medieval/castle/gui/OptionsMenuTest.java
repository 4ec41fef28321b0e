/*
 * Drives the main tabbed screen's options menu end to end under Robolectric. A fresh test model is
 * saved, Bluetooth permissions are granted and the shadow adapter is enabled, and only then is the
 * activity built. The test then works through four menu items in a fixed order. Each step asserts
 * an effect a user would see: the settings activity started for a result, the adapter's new name,
 * a timed wait that holds and then releases the wake lock, and the screen finishing after the exit
 * is confirmed.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.widget.ActionTab;
import it.medieval.castle.gui.worker.WakeLockHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	@Test
	public void settingsRenameTheAdapterTimedWaitAndExit() throws Exception {
		MainScreens.saveTestModel(MainScreens.freshStart());
		// These are set before the activity is built because setup() runs create through resume at
		// once, so anything read during start-up already sees them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		final Menu menu = shadowOf(tabs).getOptionsMenu();

		tabs.onOptionsItemSelected(menu.findItem(61441));
		assertEquals(A_Settings.class.getName(), shadowOf(tabs).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Bluetooth > rename: the name typed becomes the adapter's name.
		tabs.onPrepareOptionsMenu(menu);
		tabs.onOptionsItemSelected(menu.findItem(61442).getSubMenu().getItem(0));
		final AlertDialog rename = MainScreens.latestDialog();
		((EditText) rename.findViewById(R.id.input_text)).setText("Castle test");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rename is applied after the click returns, so the main looper is drained before the
		// name is read back through the driver.
		MainScreens.idle();
		assertEquals("Castle test", BluetoothManager.getDriver().getName());

		// The timed wait runs on the current page, which its tab shows as busy, and holds the wake lock until the tab's menu button stops it.
		tabs.onOptionsItemSelected(menu.findItem(61443));
		final BasePage page = tabs.getCurrentItem().getState();
		assertTrue(page.isRunningNow());
		MainScreens.idle();
		final ActionTab tab = (ActionTab) tabs.getActionBar().getSelectedTab().getCustomView();
		assertTrue(tab.isActive());
		// About twenty short idle-and-sleep rounds let the wait keep running. The checks below
		// then prove it is still going and still holds the lock, not that it has only just
		// started.
		for (int n = 0; n < 20; n++) { MainScreens.idle(); Thread.sleep(5); }
		// The lock is read from a private static field by reflection, so renaming that field
		// breaks this test only at run time.
		final PowerManager.WakeLock lock = ReflectionHelpers.getStaticField(WakeLockHelper.class, "countedWakeLock");
		assertTrue(page.isRunningNow());
		assertTrue(lock.isHeld());
		((View) ReflectionHelpers.getField(tab, "menuButton")).performClick();
		// Stopping finishes asynchronously, so the test polls until the page is no longer running,
		// and only then expects the lock to be released.
		MainScreens.await("the wait to stop", () -> !page.isRunningNow());
		assertFalse(lock.isHeld());

		// Exit asks before quitting, as Back does.
		tabs.onOptionsItemSelected(menu.findItem(61444));
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm takes effect on the looper, so isFinishing is checked only after idling.
		MainScreens.idle();
		assertTrue(tabs.isFinishing());
	}
}

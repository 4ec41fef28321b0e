/*
 * Walks the Bluetooth page's device lists through one long scenario whose steps depend on one
 * another's state. The steps are a scan, renaming, favourites, forgetting, scan mode, power, the
 * send screen, the profile chooser and hiding. A one-workspace model is saved before the main
 * screen starts, so the Bluetooth page is the first fragment shown. DeviceCache, the adapter
 * shadow and BluetoothManager carry state between steps. The last part closes both screens, then
 * restarts from either the tabbed or the flat main screen to check what was saved on quit.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.devices.DeviceUuids;
import it.medieval.castle.gui.sendoptions.SendOptions;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.gui.widget.CustomMenuFragment;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListsTest {

	/**
	 * PHONE is only ever found by the scan, while HEADSET is only bonded, so the two reach the
	 * lists by different routes.
	 */
	private static final String PHONE = "00:11:22:33:44:55", HEADSET = "00:11:22:33:44:77";

	/**
	 * Finds an options menu entry by comparing its title with the string resource, after preparing
	 * the menu; it returns null when no entry has that title.
	 */
	private static MenuItem item(final Activity activity, final Menu menu, final int title) {
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (activity.getString(title).equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		return null;
	}

	/** Long-presses a row of the list and picks the menu entry at the given place. */
	static void menu(final Activity activity, final ExpandableListView list, final long packed, final int entry) {
		// packed is an ExpandableListView packed position; it is turned into a flat row, whose
		// view is handed to the long-click listener as a real long-press would.
		final int row = list.getFlatListPosition(packed);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
		MainScreens.idle();
		// The long-press shows a CustomMenuFragment found by its class-name tag; entry is a row of
		// that dialog's list, so callers depend on the menu's order.
		final CustomMenuFragment menu = (CustomMenuFragment) activity.getFragmentManager().findFragmentByTag(CustomMenuFragment.class.getName());
		final AbsListView items = (AbsListView) menu.getDialog().findViewById(R.id.menu_list);
		items.performItemClick(items.getAdapter().getView(entry, null, items), entry, entry);
		MainScreens.idle();
	}

	@Test
	public void scanRenameFavouritesForgetScanModePowerSendTargetAndProfiles() throws Exception {
		final Context context = BluetoothPageTest.bluetoothOn();
		final BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HEADSET);
		// The headset is marked bonded both on its own shadow and in the adapter's bonded set, so
		// it is listed without any scan.
		shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(headset));
		// Saving this model before the activity starts replaces the first-start defaults, so the
		// page under test appears at once.
		final Ambient model = new Ambient("main");
		model.add("BT").createPage("Bluetooth", PageType.PT_FILE_BLUETOOTH);
		model.save(context);
		final ActivityController<A_AmbientAbTabsMain> main = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup();
		final A_AmbientAbTabsMain tabs = main.get();
		final BluetoothProfileFragment page = (BluetoothProfileFragment) MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container);
		final ExpandableListView list = (ExpandableListView) page.getView().findViewById(R.id.deviceList);
		final Menu menu = shadowOf(tabs).getOptionsMenu();

		// scan: the phone is listed under the found devices, and the toast counts it
		BluetoothPageTest.scanFindsPhone(tabs);
		// Group 3 holds the found device, so its count is 1 after the single ACTION_FOUND
		// broadcast.
		assertEquals(1, DeviceCache.getInstance().getCount(3));
		final TextView found = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.description);
		assertTrue(found.getText().toString().contains("1 device found"));

		// rename, then favourites in and out
		menu(tabs, list, ExpandableListView.getPackedPositionForChild(3, 0), 0);
		AlertDialog dialog = MainScreens.latestDialog();
		((EditText) dialog.findViewById(R.id.input_text)).setText("My phone");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		assertEquals("My phone", BluetoothManager.getDriver().getRemoteDevice(PHONE).readName(true));
		// Entry 0 above opened the rename dialog; entry 1 toggles favourites, adding the phone
		// from group 3 and then removing it from group 0.
		menu(tabs, list, ExpandableListView.getPackedPositionForChild(3, 0), 1);
		assertEquals(1, DeviceCache.getInstance().getCount(0));
		menu(tabs, list, ExpandableListView.getPackedPositionForChild(0, 0), 1);
		assertEquals(0, DeviceCache.getInstance().getCount(0));

		// forget: offered once the device has saved data
		new SortPreferences(context, DeviceUuids.uuidOf(BluetoothManager.getDriver().getRemoteDevice(PHONE), 4399), false, false, false).setConnectionTime(1L);
		menu(tabs, list, ExpandableListView.getPackedPositionForChild(3, 0), 2);
		dialog = MainScreens.latestDialog();
		assertEquals(context.getString(R.string.bt_forget_msg), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		// scan mode: visible for five minutes
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(tabs, menu, R.string.bt_menu_scan_mode));
		dialog = MainScreens.latestDialog();
		// Row 2 of the scan mode choices is the one the asserts below expect as a 300 second
		// discoverable timeout.
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(2), 2, 2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		assertEquals(Duration.ofSeconds(300), BluetoothAdapter.getDefaultAdapter().getDiscoverableTimeout());
		assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, BluetoothAdapter.getDefaultAdapter().getScanMode());

		// power off
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(tabs, menu, R.string.bt_menu_enable));
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// the send screen turns Bluetooth back on; its page popup's send options are saved per service
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
		// The send screen starts while Bluetooth is off, so the assert after it shows that this
		// screen enables the adapter itself.
		final ActivityController<A_AmbientSendBT> sending = Robolectric.buildActivity(A_AmbientSendBT.class, send).setup();
		final A_AmbientSendBT screen = sending.get();
		final BluetoothSettingsFragment target = (BluetoothSettingsFragment) screen.getFragmentManager().findFragmentById(R.id.ambient_sendbt_main_container);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		// The saved value is read first, so the assert only needs it to flip, whatever the stored
		// default was.
		final boolean mime = SendOptions.load(context, "bluetooth").mimeEnabled;
		final Menu popup = new PopupMenu(screen, target.getView()).getMenu();
		target.showPageHelp(popup, null);
		// The entry with id 49, added by showPageHelp, flips the MIME setting saved for the
		// bluetooth service, as the compare with the earlier value shows.
		target.onMenuItemClick(popup.findItem(49));
		assertNotEquals(mime, SendOptions.load(context, "bluetooth").mimeEnabled);
		target.onMenuItemClick(popup.findItem(50));
		assertTrue(SendOptions.load(context, "bluetooth").aextEnabled);

		// a tap on the found phone sends to it
		final ExpandableListView targets = (ExpandableListView) target.getView().findViewById(R.id.deviceList);
		final int sendRow = targets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		// performItemClick returns true only when a click listener handled the row, so this checks
		// that the send screen reacts to the phone.
		assertTrue(targets.performItemClick(targets.getChildAt(sendRow), sendRow, targets.getItemIdAtPosition(sendRow)));

		// profile chooser: a tap on the device shows the profiles, a tap on one connects
		final int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		final ViewAnimator panes = (ViewAnimator) page.getView().findViewById(R.id.selector_selected);
		// Child 1 of the ViewAnimator is the profile pane; picking a profile returns it to child
		// 0.
		assertEquals(1, panes.getDisplayedChild());
		assertEquals("My phone", ((TextView) page.getView().findViewById(R.id.selector_text)).getText().toString());
		final ListView profiles = (ListView) page.getView().findViewById(R.id.list_bt_profile);
		profiles.performItemClick(profiles.getAdapter().getView(0, null, profiles), 0, 0);
		assertEquals(0, panes.getDisplayedChild());

		// the phone back in the favourites, the paired headset hidden
		menu(tabs, list, ExpandableListView.getPackedPositionForChild(3, 0), 1);
		assertEquals(1, DeviceCache.getInstance().getCount(2));
		menu(tabs, list, ExpandableListView.getPackedPositionForChild(2, 0), 2);
		assertEquals(0, DeviceCache.getInstance().getCount(2));

		// both screens close, and Bluetooth is released
		screen.finish();
		sending.pause().stop().destroy();
		tabs.finishWithCleanup();
		main.pause().stop().destroy();
		// finishWithCleanup runs before each lifecycle ends, and after both screens close the
		// Bluetooth manager must no longer be initialized.
		assertFalse(BluetoothManager.isInitialized());

		// the next start (the flat screen) has the phone in the favourites and the headset still
		// hidden (the paired list holds the phone alone, which the adapter knows again)
		BluetoothPageTest.bluetoothOn();
		// bluetoothOn above started a new process, so this screen sees only what the earlier quit
		// saved.
		final ActivityController<A_AmbientAbFlatMain> flat = Robolectric.buildActivity(A_AmbientAbFlatMain.class).setup();
		assertEquals(1, DeviceCache.getInstance().getCount(0));
		assertEquals(PHONE, DeviceCache.getInstance().getDevice(0, 0).getAddress());
		assertEquals(1, DeviceCache.getInstance().getCount(2));
		assertEquals(PHONE, DeviceCache.getInstance().getDevice(2, 0).getAddress());

		// the flat screen's quit saves them too: the phone taken out of the favourites stays out
		DeviceCache.getInstance().removeDevice(0, DeviceCache.getInstance().getDevice(0, 0));
		// The phone was removed from the cache directly, not through the menu, so only this quit
		// can have saved the removal.
		flat.get().finishWithCleanup();
		flat.pause().stop().destroy();
		BluetoothPageTest.bluetoothOn();
		Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup();
		// A count of 0 after the restart shows that the removal was written when the flat screen
		// quit.
		assertEquals(0, DeviceCache.getInstance().getCount(0));
	}
}

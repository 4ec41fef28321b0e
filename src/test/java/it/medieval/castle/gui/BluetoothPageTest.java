/*
 * Drives the Bluetooth page end to end against a RemoteObexDevice that serves a temporary folder
 * over the shadow socket opened by the page's worker. bluetoothOn prepares a fresh process with
 * the adapter enabled, and scanFindsPhone replays the discovery broadcasts for one device. answer
 * waits for the running task's socket and attaches the device to it. connect chains these on the
 * main screen's second tab, so the FTP and PBAP tests differ only in the profile row and the
 * folder served.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ListView;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.BasePage;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import obexpeer.RemoteObexDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Bluetooth page connected to the stand-in remote device by OBEX FTP and browsed; a share
 * intent's files sent to it by OPP from the send screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPageTest {
	/**
	 * The address of the only device the scan reports; the adapter's getRemoteDevice is called
	 * with the same address wherever the device is needed.
	 */
	private static final String PHONE = "00:11:22:33:44:55";
	/**
	 * Set by answer and closed after each test, so no device keeps running into the next test; it
	 * stays null if a test fails before connecting.
	 */
	private RemoteObexDevice peer;

	@After
	public void closePeer() {
		if (peer != null) peer.close();
	}

	/** A new process (MainScreens.freshStart) with Bluetooth on. */
	static Context bluetoothOn() throws Exception {
		final Context context = MainScreens.freshStart();
		// Granted before CoreFixture.start, so the scan and connect calls are permitted from the
		// outset.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		CoreFixture.start();
		return context;
	}

	/** A scan from the page's menu that finds the phone. */
	static void scanFindsPhone(final Activity activity) {
		final Menu menu = shadowOf(activity).getOptionsMenu();
		// Preparing the menu first fills in the entries for the current state, so the scan entry
		// can then be found by its title.
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (activity.getString(R.string.bt_menu_scan).equals(menu.getItem(i).getTitle().toString()))
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
		// The three broadcasts come in the order of a real discovery: started, one found device,
		// finished. The looper is idled after each, so the page handles one before the next
		// arrives.
		for (Intent intent : new Intent[] { new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED),
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PHONE))
					.putExtra(BluetoothDevice.EXTRA_NAME, "Phone"),
				new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }) {
			activity.sendBroadcast(intent);
			MainScreens.idle();
		}
	}

	/** The stand-in device serving the folder, on the socket that the page's running task opens. */
	RemoteObexDevice answer(final BasePage state, final File root) throws Exception {
		final Object[] socket = new Object[1];
		// Polls through two reflective levels, the state's worker reference and that task's
		// socketRef, because the socket exists only once the task starts connecting; null at
		// either level means keep waiting.
		MainScreens.await("the task's socket", () -> {
			final Object task = ((AtomicReference<?>) ReflectionHelpers.getField(state, "worker")).get();
			return (socket[0] = (task == null) ? null : ((AtomicReference<?>) ReflectionHelpers.getField(task, "socketRef")).get()) != null;
		});
		final ShadowBluetoothSocket link = shadowOf((android.bluetooth.BluetoothSocket) ReflectionHelpers.getField(socket[0], "device"));
		peer = new RemoteObexDevice(root, 1024);
		// The device reads what the page writes through the output sink and answers through the
		// input feeder, so the two stream ends are crossed.
		peer.start(link.getOutputStreamSink(), link.getInputStreamFeeder());
		return peer;
	}

	/** The Bluetooth page of a first start connected to the phone by the profile of the chooser's row. */
	A_AmbientAbTabsMain connect(final int profile, final File device) throws Exception {
		bluetoothOn();
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		FilePages.settle(tabs);
		tabs.getActionBar().getTabAt(1).select();
		MainScreens.idle();
		final BluetoothProfileFragment chooser = (BluetoothProfileFragment) MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container);
		scanFindsPhone(tabs);

		// the found phone, then its file transfer profile
		final ExpandableListView list = (ExpandableListView) chooser.getView().findViewById(R.id.deviceList);
		// Child 0 of group 3 is the one device the scan added to that group; the packed position
		// is converted to a flat row before the click.
		final int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		final ListView profiles = (ListView) chooser.getView().findViewById(R.id.list_bt_profile);
		// profile is the row index in the chooser's list: the FTP test passes 0 and the PBAP test
		// passes 2.
		profiles.performItemClick(profiles.getAdapter().getView(profile, null, profiles), profile, profile);
		// answer must run after the click, because the click starts the task whose socket answer
		// waits for.
		answer(tabs.getCurrentItem().getState(), device);
		FilePages.settle(tabs);
		return tabs;
	}

	@Test
	public void browseByObexFtp() throws Exception {
		final File device = Files.createTempDirectory("phone").toFile();
		new File(device, "Music").mkdir();
		Files.write(new File(device, "photo.jpg").toPath(), "jpeg".getBytes());
		final A_AmbientAbTabsMain tabs = connect(0, device);
		// Once connected, the page shows these two entries by their raw names before any folder of
		// the device is listed.
		assertEquals(Arrays.asList("\ufdd0bt-ftp", "\ufdd0abs-book"), TransfersTest.names(tabs));
		TransfersTest.tap(tabs, "\ufdd0bt-ftp");
		FilePages.settle(tabs);
		assertEquals(Arrays.asList("Music", "photo.jpg"), TransfersTest.names(tabs));
	}

	@Test
	public void phoneBookByPbap() throws Exception {
		final File device = Files.createTempDirectory("phone").toFile();
		new File(device, "telecom/pb").mkdirs();
		Files.write(new File(device, "telecom/pb/0.vcf").toPath(), "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Owner\r\nEND:VCARD\r\n".getBytes());
		final A_AmbientAbTabsMain tabs = connect(2, device);
		assertEquals(Arrays.asList("\ufdd0bt-pbap", "\ufdd0abs-book"), TransfersTest.names(tabs));
		TransfersTest.tap(tabs, "\ufdd0bt-pbap");
		FilePages.settle(tabs);
		// the phone's memory, its phone book folder, the card
		assertEquals(Arrays.asList("\ufdd0bt-pbap_mem"), TransfersTest.names(tabs));
		TransfersTest.tap(tabs, "\ufdd0bt-pbap_mem");
		FilePages.settle(tabs);
		assertTrue(TransfersTest.names(tabs).contains("pb.vcf"));
		TransfersTest.tap(tabs, "\ufdd0bt-pbap_path_pb");
		FilePages.settle(tabs);
		assertEquals(Arrays.asList("0.vcf"), TransfersTest.names(tabs));
	}

	@Test
	public void sendAShareIntentByObjectPush() throws Exception {
		bluetoothOn();
		final File device = Files.createTempDirectory("phone").toFile();
		final A_AmbientAbTabsMain tabs = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup().get();
		FilePages.settle(tabs);
		// The file is created in the first page's folder before switching tabs, so the share
		// intent can point at a real file.
		final File shared = TransfersTest.fill(FilePages.page(tabs), "t8send", "note.txt");
		tabs.getActionBar().getTabAt(1).select();
		MainScreens.idle();
		scanFindsPhone(tabs);

		// another app shares a file: the send screen lists the phone, a tap sends it
		final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
			.putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(shared, "note.txt")));
		final A_AmbientSendBT screen = Robolectric.buildActivity(A_AmbientSendBT.class, send).setup().get();
		final BluetoothSettingsFragment target = (BluetoothSettingsFragment) screen.getFragmentManager().findFragmentById(R.id.ambient_sendbt_main_container);
		final ExpandableListView targets = (ExpandableListView) target.getView().findViewById(R.id.deviceList);
		// The send screen's list uses the same grouping, so the phone is again child 0 of group 3.
		final int row = targets.getFlatListPosition(ExpandableListView.getPackedPositionForChild(3, 0));
		assertTrue(targets.performItemClick(targets.getChildAt(row), row, targets.getItemIdAtPosition(row)));
		answer(target.getPage().getState(), device);
		// The push runs on the worker, so the test waits for the state to stop running before
		// reading the received file.
		MainScreens.await("the push to end", () -> !target.getPage().getState().isRunningNow());
		assertEquals("data of note.txt", new String(Files.readAllBytes(new File(device, "note.txt").toPath())));
	}
}

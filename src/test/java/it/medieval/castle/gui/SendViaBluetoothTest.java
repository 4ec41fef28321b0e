/*
 * Tests the share target. A_AmbientSendBT is given a SEND_MULTIPLE intent naming two temporary
 * files, plus a bonded phone already saved in the favourites. The test taps the listed device and
 * compares the bytes that arrive. The RemotePhoneSocket shadow is installed for every
 * BluetoothSocket in this class. On connect it starts a RemoteObexDevice that writes what it
 * receives into the static inbox, so inbox must be set before the tap. Discovery broadcasts are
 * sent by hand, and the test waits for the page's run to end before reading the files.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ExpandableListView;

import it.medieval.castle.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Set;

import obexpeer.RemoteObexDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** The share target "send via Bluetooth", started by another app's SEND intent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendViaBluetoothTest.RemotePhoneSocket.class)
public class SendViaBluetoothTest {

	/**
	 * The rule gives each run its own folders and deletes them after the test.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Robolectric creates the shadow instances, not the test, so the shadow can reach the folder
	 * only through this static field.
	 */
	static File inbox;

	/** The remote phone (stubs/obexpeer) answers each socket the app connects, keeping what it receives in its inbox. */
	@Implements(BluetoothSocket.class)
	public static class RemotePhoneSocket extends ShadowBluetoothSocket {
		/**
		 * Set in connect and left null on a socket that never connected, which close checks for.
		 */
		private RemoteObexDevice phone;

		@Implementation
		@Override
		protected void connect() throws IOException {
			// The shadow's own connect runs first. The device is then wired to the shadow's
			// outbound sink and inbound feeder, so what the app writes reaches the device and the
			// device's replies reach the app.
			super.connect();
			phone = new RemoteObexDevice(inbox, 4096);
			phone.start(getOutputStreamSink(), getInputStreamFeeder());
		}

		/** The app hangs up: the device sees the link drop. */
		@Implementation
		@Override
		protected void close() throws IOException {
			super.close();
			if (phone != null) phone.close();
		}
	}

	@Test
	public void aTapOnTheDeviceSendsTheSharedFiles() throws Exception {
		// the phone, saved in the favourites by an earlier run of the app
		BluetoothPageTest.bluetoothOn().getSharedPreferences("db_devices", Context.MODE_PRIVATE).edit().putString("book_mac_0", "00:11:22:33:44:66").putString("book_nam_0", "Remote phone").commit();
		inbox = folder.newFolder("inbox");
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(phone).setName("Remote phone");
		shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
		// The phone is named, bonded and reported among the adapter's bonded devices.
		shadowOf(adapter).setBondedDevices(Set.of(phone));

		final byte[] photo = new byte[20000], notes = "notes".getBytes();
		// The seeded Random makes the 20000-byte photo the same on every run.
		new java.util.Random(1).nextBytes(photo);
		final File a = folder.newFile("photo.jpg"), b = folder.newFile("notes.txt");
		Files.write(a.toPath(), photo);
		Files.write(b.toPath(), notes);
		final ArrayList<Uri> streams = new ArrayList<Uri>();
		streams.add(Uri.fromFile(a));
		streams.add(Uri.fromFile(b));
		final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

		final ActivityController<A_AmbientSendBT> controller = Robolectric.buildActivity(A_AmbientSendBT.class, share).setup();
		final A_AmbientSendBT screen = controller.get();
		MainScreens.idle();
		final BluetoothSettingsFragment targets = (BluetoothSettingsFragment) screen.getFragmentManager().findFragmentById(R.id.ambient_sendbt_main_container);
		final ExpandableListView list = (ExpandableListView) targets.getView().findViewById(R.id.deviceList);
		// a cold start lists the saved phone in the favourites before any scan
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		// the screen looks for devices; the radio reports the phone
		for (Intent event : new Intent[] { new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED),
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone).putExtra(BluetoothDevice.EXTRA_NAME, "Remote phone"),
				new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) }) {
			screen.sendBroadcast(event);
			// Idling after each broadcast lets the receivers handle started, found and finished in
			// order.
			MainScreens.idle();
		}
		// row is a flat list position, and the loop stops at the first group with children. If
		// group 0 has one child, expanding it puts its header at 0 and the child at 1, so row
		// becomes 1.
		int row = -1;
		for (int group = 0; group < list.getExpandableListAdapter().getGroupCount() && row < 0; group++)
			if (list.getExpandableListAdapter().getChildrenCount(group) > 0) {
				list.expandGroup(group);
				row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
			}
		assertTrue("the paired phone is listed", row >= 0);
		// performItemClick returns true only when a click listener handled the row.
		assertTrue(list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row)));

		final File sentPhoto = new File(inbox, "photo.jpg"), sentNotes = new File(inbox, "notes.txt");
		// The push runs in the background, so the test polls until the page's state stops running
		// before reading the inbox.
		MainScreens.await("the push to end", () -> !targets.getPage().getState().isRunningNow());
		assertArrayEquals(photo, Files.readAllBytes(sentPhoto.toPath()));
		assertArrayEquals(notes, Files.readAllBytes(sentNotes.toPath()));
		screen.finish();
		// finish() followed by the full lifecycle takes the screen down before the test ends.
		controller.pause().stop().destroy();
	}
}

/*
 * Drives BluetoothManager over Robolectric's shadowed default adapter: register() starts the
 * manager for the activity, each test works through the BluetoothAdapterApi driver, and platform
 * events arrive as broadcasts delivered by running the main looper. The manager keeps its state
 * statically per owner, so register first calls CoreFixture.dropBluetooth and only inits when the
 * owner is not in use, and unregister releases only when it still is.
 */
package it.medieval.castle.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import it.medieval.castle.CoreFixture;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The library as gui/ConnectionNotifier starts it, on Robolectric's Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerTest {

	private Activity activity;
	/**
	 * The activity's hash code, used alike for init, isInUse and release.
	 */
	private int owner;
	private ShadowBluetoothAdapter adapter;

	@Before
	public void register() {
		activity = Robolectric.setupActivity(Activity.class);
		owner = activity.hashCode();
		adapter = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter());
		CoreFixture.dropBluetooth(activity);
		if (!BluetoothManager.isInUse(owner)) BluetoothManager.init(activity, owner);
	}

	@After
	public void unregister() {
		if (BluetoothManager.isInUse(owner)) BluetoothManager.release(activity, owner);
	}

	private void broadcast(final Intent intent) {
		activity.sendBroadcast(intent);
		// Receivers run on the main looper; idling it delivers the intent before the next
		// assertion.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void controlsTheLocalAdapter() {
		assertTrue(BluetoothManager.isInitialized());
		assertFalse(BluetoothManager.hasError());
		final BluetoothAdapterApi driver = BluetoothManager.getDriver();
		final List<String> states = new ArrayList<String>();
		driver.addProgressListener(new ProgressListener() {
			@Override public void onProgress(int state, int previous) { states.add(previous + ">" + state); }
			@Override public void onDone() { states.add("scan " + driver.getScanMode()); }
		});

		adapter.setState(BluetoothAdapter.STATE_OFF);
		// Starting from off, the connection state reads 0; setEnabled(true) makes it read 2 before
		// any broadcast is sent.
		assertEquals(0, driver.getConnectionState());
		assertTrue(driver.setEnabled(true));
		assertEquals(2, driver.getConnectionState());
		assertTrue(driver.isEnabled());
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON)
				.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON));

		assertTrue(driver.setName("Castle"));
		assertEquals("Castle", driver.getName());

		assertTrue(driver.isProfileSupported(1));
		assertEquals(1, driver.getScanMode());
		// After isProfileConnected(300) the scan mode reads 3 and the platform adapter's
		// discoverable timeout is 300 seconds.
		assertTrue(driver.isProfileConnected(300));
		assertEquals(3, driver.getScanMode());
		assertEquals(Duration.ofSeconds(300), BluetoothAdapter.getDefaultAdapter().getDiscoverableTimeout());
		broadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
		assertTrue(driver.isProfileSupported(0));
		assertEquals(0, driver.getScanMode());

		assertTrue(driver.setEnabled(false));
		assertEquals(0, driver.getConnectionState());
		// Over the whole test the listener gets exactly one progress call, from 1 to 2, and one
		// done call, made while the scan mode reads 3.
		assertEquals(List.of("1>2", "scan 3"), states);

		// Released here so isInitialized can be checked; unregister then finds the owner not in
		// use and skips its own release.
		BluetoothManager.release(activity, owner);
		assertFalse(BluetoothManager.isInitialized());
	}

	@Test
	public void discoversDevicesAndListsBondedOnes() {
		adapter.setEnabled(true);
		final BluetoothAdapterApi driver = BluetoothManager.getDriver();
		final List<String> events = new ArrayList<String>();
		driver.addAdapterListener(new AdapterListener() {
			@Override public void onDiscoveryFinished(boolean cancelled) { events.add("finished " + cancelled); }
			@Override public void onDeviceDiscovered(RemoteDevice device) {
				events.add(device.getAddress() + " " + device.readName(true) + " " + device.readDeviceClass(true).getMajorClass());
			}
			@Override public void onDiscoveryStarted() { events.add("started"); }
		});

		assertTrue(driver.startDiscovery());
		assertTrue(driver.isDiscovering());
		final BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		final Parcel parcel = Parcel.obtain();
		// The parcel holds the device class as one int; after rewinding it, BluetoothClass.CREATOR
		// reads it back, and the listener sees major class 2.
		parcel.writeInt(0x5A020C);
		parcel.setDataPosition(0);
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
				.putExtra(BluetoothDevice.EXTRA_NAME, "Phone")
				.putExtra(BluetoothDevice.EXTRA_CLASS, BluetoothClass.CREATOR.createFromParcel(parcel)));
		// Cancelled through the driver before the finished broadcast, so onDiscoveryFinished
		// reports true.
		assertTrue(driver.cancelDiscovery());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertFalse(driver.isDiscovering());
		assertEquals(List.of("started", "00:11:22:33:44:55 Phone 2", "finished true"), events);
		// One bonded device before the headset is bonded, two after.
		assertEquals(1, driver.getBondedDevices().length);

		final BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		Shadows.shadowOf(headset).setName("Headset");
		// Bonding the headset on the shadow makes it the first entry of getConnectedDevices.
		adapter.setBondedDevices(Collections.singleton(headset));
		final RemoteDevice bonded = driver.getConnectedDevices()[0];
		assertEquals("Headset", bonded.getName());
		assertTrue(bonded.setName("My headset"));
		// The rename is seen through a fresh getRemoteDevice lookup with readName(true).
		assertEquals("My headset", driver.getRemoteDevice("66:77:88:99:AA:BB").readName(true));
		assertEquals(2, driver.getBondedDevices().length);
	}
}

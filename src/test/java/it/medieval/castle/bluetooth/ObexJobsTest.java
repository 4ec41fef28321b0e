package it.medieval.castle.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import it.medieval.castle.obex.bluetooth.GenericConnection;
import it.medieval.castle.obex.bluetooth.ObexConnection;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;

import obexpeer.RemoteObexDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothSocket;

/** OBEX jobs against the stand-in remote device, on a socket opened as gui/worker/BluetoothConnectTask opens it. */
@RunWith(RobolectricTestRunner.class)
public class ObexJobsTest {

	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private RemoteObexDevice peer;
	private ShadowBluetoothSocket link;

	@Before
	public void register() {
		activity = Robolectric.setupActivity(Activity.class);
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothManager.init(activity, activity.hashCode());
	}

	@After
	public void unregister() {
		if (peer != null) peer.close();
		BluetoothManager.release(activity, activity.hashCode());
	}

	/** Opens the profile's RFCOMM socket to the stand-in device serving {@code root}, then the OBEX session. */
	private <T extends ObexConnection> T connect(final int profile, final T session, final File root) throws Exception {
		final BluetoothAdapterApi driver = BluetoothManager.getDriver();
		final RemoteDevice device = driver.getRemoteDevice("00:11:22:33:44:55");
		final long mostSigBits = ((short) (profile & 0xffff) & 0xffffL) << 32 | 0x1000L;
		final BluetoothSocket socket = driver.openSocket(device, new UUID(mostSigBits, -9223371485494954757L));
		final Field platform = socket.getClass().getDeclaredField("device");
		platform.setAccessible(true);
		link = Shadows.shadowOf((android.bluetooth.BluetoothSocket) platform.get(socket));
		peer = new RemoteObexDevice(root, 1024);
		peer.start(link.getOutputStreamSink(), link.getInputStreamFeeder());
		socket.isConnected();
		session.connect(socket);
		return session;
	}

	private static byte[] data(final int size) {
		final byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void oppSendsFilesWhole() throws Exception {
		final File inbox = folder.newFolder("inbox");
		final GenericConnection opp = connect(0x1105, new GenericConnection(), inbox);
		final byte[] photo = data(50000), note = data(700);
		for (final Object[] file : new Object[][] {{"photo.jpg", photo}, {"note.txt", note}}) {
			final byte[] bytes = (byte[]) file[1];
			final OutputStream output = opp.openOutputStream((String) file[0], "image/jpeg", bytes.length,
					System.currentTimeMillis(), "{path>/DCIM<htap}");
			output.write(bytes);
			output.close();
		}
		opp.disconnect();
		assertArrayEquals(photo, Files.readAllBytes(new File(inbox, "photo.jpg").toPath()));
		assertArrayEquals(note, Files.readAllBytes(new File(inbox, "note.txt").toPath()));
	}

	@Test
	public void aRefusedConnectionFails() throws Exception {
		final BluetoothAdapterApi driver = BluetoothManager.getDriver();
		final BluetoothSocket socket = driver.openSocket(driver.getRemoteDevice("00:11:22:33:44:55"),
				new UUID(0x0000110500001000L, -9223371485494954757L));
		final Field platform = socket.getClass().getDeclaredField("device");
		platform.setAccessible(true);
		// the remote side refuses: Robolectric's socket then reports the refusal on connect
		Shadows.shadowOf((android.bluetooth.BluetoothSocket) platform.get(socket)).setConnectException(new IOException("refused"));
		((android.bluetooth.BluetoothSocket) platform.get(socket)).close();
		try {
			socket.isConnected();
			fail();
		} catch (Exception e) {
			assertEquals("refused", e.getMessage());
		}
		assertFalse(socket.isSecure());
	}

	@Test
	public void aDeviceGoingAwayMidTransferFailsTheSend() throws Exception {
		final GenericConnection opp = connect(0x1105, new GenericConnection(), folder.newFolder("inbox"));
		final OutputStream output = opp.openOutputStream("big.bin", null, 50000, 0, null);
		output.write(data(5000));
		peer.close();
		try {
			output.write(data(5000));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Can't send"));
		}
	}
}

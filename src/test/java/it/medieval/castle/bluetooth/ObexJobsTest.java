/*
 * Runs the library's OBEX FTP, phone book and object push sessions against a RemoteObexDevice
 * serving a local folder over Robolectric's shadowed Bluetooth socket. connect() ties them in a
 * fixed order: the library opens an RFCOMM socket, the peer is attached to the shadow's streams,
 * then the socket connects and finally the OBEX session. The FTP and phone book file systems are
 * put under a page root built as the Bluetooth page builds it, and the tests check both the items
 * the library lists and the files the peer leaves on disk. peer and link are shared between
 * connect() and the tests, so a test can close the peer in mid-session.
 */
package it.medieval.castle.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.bluetooth.obex.ftp.FtpFileSystem;
import it.medieval.castle.bluetooth.pbap.PbapDevice;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.obex.ObexClient;
import it.medieval.castle.obex.bluetooth.FileOperations;
import it.medieval.castle.obex.bluetooth.FtpBrowser;
import it.medieval.castle.obex.bluetooth.GenericConnection;
import it.medieval.castle.obex.bluetooth.ObexConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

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
import org.robolectric.util.ReflectionHelpers;

/** OBEX jobs against the stand-in remote device, on a socket opened as gui/worker/BluetoothConnectTask opens it. */
@RunWith(RobolectricTestRunner.class)
public class ObexJobsTest {

	/**
	 * Holds the device folders and inboxes the peer serves.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	/**
	 * Set by connect(); unregister closes it when a test opened one.
	 */
	private RemoteObexDevice peer;
	private ShadowBluetoothSocket link;

	@Before
	public void register() {
		activity = Robolectric.setupActivity(Activity.class);
		// as the app's activities do (gui/A_Ambient) before items are listed
		if (!ResourceCache.isInitialized()) ResourceCache.init(activity);
		// The adapter is enabled before the manager starts, and init follows dropBluetooth as in
		// BluetoothManagerTest.
		Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		CoreFixture.dropBluetooth(activity);
		BluetoothManager.init(activity, activity.hashCode());
	}

	@After
	public void unregister() {
		// The peer is closed before the manager is released.
		if (peer != null) peer.close();
		BluetoothManager.release(activity, activity.hashCode());
	}

	/** The profile's RFCOMM socket to the device, not connected yet. */
	private static BluetoothSocket open(final int profile) {
		final BluetoothAdapterApi driver = BluetoothManager.getDriver();
		// The 16-bit profile number fills bits 32–47 of the UUID's high half with 0x1000 below it:
		// 0x1105 gives 0x0000110500001000. Masking with 0xffffL undoes the sign extension the cast
		// to short brings for values above 0x7fff.
		final long mostSigBits = ((short) (profile & 0xffff) & 0xffffL) << 32 | 0x1000L;
		return driver.openSocket(driver.getRemoteDevice("00:11:22:33:44:55"), new UUID(mostSigBits, -9223371485494954757L));
	}

	/** Android's socket under the library's, whose shadow plays the remote end. */
	private static android.bluetooth.BluetoothSocket platform(final BluetoothSocket socket) {
		// Read by reflection from the library socket's field named device.
		return ReflectionHelpers.getField(socket, "device");
	}

	/** Opens the profile's RFCOMM socket to the stand-in device serving {@code root}, then the OBEX session. */
	private <T extends ObexConnection> T connect(final int profile, final T session, final File root) throws Exception {
		final BluetoothSocket socket = open(profile);
		link = Shadows.shadowOf(platform(socket));
		peer = new RemoteObexDevice(root, 1024);
		// The peer reads what the library writes through the shadow's output sink and answers
		// through its input feeder; it is started before connect so the session's first request
		// finds it replying.
		peer.start(link.getOutputStreamSink(), link.getInputStreamFeeder());
		socket.connect();
		// The session runs over the socket already connected above.
		session.connect(socket);
		return session;
	}

	/** The page's file system root, as gui/ambient/BluetoothPage.createBookResult builds it (less the bookmarks). */
	private AggregatorFileSystem pageRoot() {
		final UUID owner = UUID.randomUUID();
		// The prompt argument is null, so nothing here can ask for input.
		return new AggregatorFileSystem(owner, null, new FileNameResolver(activity, owner), null);
	}

	/** The OBEX FTP file system of the device serving {@code root}, first under the page's root. */
	private FtpFileSystem ftp(final File root) throws Exception {
		final AggregatorFileSystem page = pageRoot();
		final FtpFileSystem ftp = new FtpFileSystem(page, connect(0x1106, new FileOperations(), root));
		// Index 0 puts the device first among the page's children.
		page.children.add(0, ftp);
		return ftp;
	}

	private static String names(final ItemList list) {
		final List<String> names = new ArrayList<String>();
		// Containers get a trailing slash, and the list's toString gives the "[a, b/]" form the
		// tests compare.
		for (final FileItem item : list) names.add(item.getDisplayName(FileItem.YES) + (item.getType().isContainer() ? "/" : ""));
		return names.toString();
	}

	private static byte[] read(final InputStream stream) throws IOException {
		try (InputStream in = stream) {
			return in.readAllBytes();
		}
	}

	private static byte[] data(final int size) {
		final byte[] data = new byte[size];
		// Seeded by the size, so equal sizes give equal bytes and every run is repeatable.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void ftpBrowsesReadsAndChangesTheDeviceFolders() throws Exception {
		final File device = folder.newFolder("device");
		new File(device, "Documents").mkdir();
		new File(device, "Music").mkdir();
		final byte[] report = data(3000), photo = data(20000);
		Files.write(new File(device, "Documents/report.txt").toPath(), report);
		Files.write(new File(device, "photo.jpg").toPath(), photo);
		// The date set on disk must come back as the listed item's content date.
		new File(device, "photo.jpg").setLastModified(1700000000000L);

		final FtpFileSystem ftp = ftp(device);
		final FileItem top = ftp.findItem(null, null);
		final ItemList list = top.listChildren(false, false, null);
		// Folders and file as listed by the device, with the folders marked.
		assertEquals("[Documents/, Music/, photo.jpg]", names(list));
		final FileItem documents = list.get(0), picture = list.get(2);
		assertEquals(20000, picture.getContentLength());
		assertEquals(1700000000000L, picture.getContentDate());

		final ItemList inside = documents.listChildren(false, false, null);
		assertEquals("[report.txt]", names(inside));
		assertArrayEquals(report, read(inside.get(0).openStream()));
		// Listing the top again after reading still gives three items.
		assertEquals(3, top.listChildren(false, false, null).size());
		assertArrayEquals(photo, read(picture.openStream()));

		// openChild with FALSE creates a folder on the device; createChild then makes a
		// zero-length file.
		assertTrue(documents.openChild("New", Boolean.FALSE, null).getType().isContainer());
		assertTrue(new File(device, "Documents/New").isDirectory());
		top.createChild("empty.txt", Boolean.FALSE, null);
		assertEquals(0, new File(device, "empty.txt").length());
		// The delete removes the file on the device and from the next listing.
		assertTrue(picture.delete(false, null));
		assertFalse(new File(device, "photo.jpg").exists());
		assertEquals("[Documents/, Music/, empty.txt]", names(top.listChildren(false, false, null)));
		ftp.close();
	}

	private static void card(final File folder, final String handle, final String name) throws IOException {
		folder.mkdirs();
		Files.write(new File(folder, handle).toPath(),
				("BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + name + "\r\nEND:VCARD\r\n").getBytes("UTF-8"));
	}

	@Test
	public void pbapShowsStoragesFoldersAndVcards() throws Exception {
		final File device = folder.newFolder("phone");
		card(new File(device, "telecom/pb"), "0.vcf", "Owner");
		card(new File(device, "telecom/pb"), "1.vcf", "Rossi;Mario");
		card(new File(device, "telecom/ich"), "1.vcf", "Bianchi;Anna");
		// Empty call-history folders, still served by the peer.
		for (final String empty : new String[] {"och", "mch", "cch"}) new File(device, "telecom/" + empty).mkdirs();
		card(new File(device, "SIM1/telecom/pb"), "1.vcf", "Verdi;Luca");

		final AggregatorFileSystem page = pageRoot();
		final PbapDevice pbap = new PbapDevice(page, connect(0x112F, new FtpBrowser(), device), 0);
		page.children.add(0, pbap);
		final ItemList storages = pbap.findItem(null, null).listChildren(false, false, null);
		// Three storages; the second and third differ in their hidden flag.
		assertEquals(3, storages.size());
		assertFalse(storages.get(1).isHidden() == storages.get(2).isHidden());

		final ItemList phone = storages.get(0).listChildren(false, false, null);
		// The phone storage lists ten items; the test expects extra 57345 to be 2 on the first,
		// whose pb folder holds two cards, and 0 on the fourth.
		assertEquals(10, phone.size());
		assertEquals(Integer.valueOf(2), phone.get(0).getExtra(57345));
		assertEquals(Integer.valueOf(0), phone.get(3).getExtra(57345));
		final ItemList book = phone.get(0).listChildren(false, false, null);
		// Cards are named after their N field with .vcf added.
		assertEquals("[Owner.vcf, Rossi;Mario.vcf]", names(book));
		// A card's bytes arrive unchanged.
		assertArrayEquals(Files.readAllBytes(new File(device, "telecom/pb/1.vcf").toPath()), read(book.get(1).openStream()));
		assertEquals("[Bianchi;Anna.vcf]", names(phone.get(1).listChildren(false, false, null)));
		// The sixth item streams the whole book, with both pb cards.
		final String wholeBook = new String(read(phone.get(5).openStream()), "UTF-8");
		assertTrue(wholeBook, wholeBook.contains("N:Owner") && wholeBook.contains("N:Rossi;Mario"));

		// The SIM storage's first folder holds its single card.
		final ItemList sim = storages.get(1).listChildren(false, false, null);
		assertEquals("[Verdi;Luca.vcf]", names(sim.get(0).listChildren(false, false, null)));
		pbap.close();
	}

	@Test
	public void oppSendsFilesWhole() throws Exception {
		final File inbox = folder.newFolder("inbox");
		final GenericConnection opp = connect(0x1105, new GenericConnection(), inbox);
		final byte[] photo = data(50000), note = data(700);
		for (final Object[] file : new Object[][] {{"photo.jpg", photo}, {"note.txt", note}}) {
			final byte[] bytes = (byte[]) file[1];
			// Each file is pushed with its name, a type, its exact length and the current time;
			// the last argument is passed as it stands.
			final OutputStream output = opp.openOutputStream((String) file[0], "image/jpeg", bytes.length,
					System.currentTimeMillis(), "{path>/DCIM<htap}");
			output.write(bytes);
			output.close();
		}
		// The files are compared only after disconnect, when the session has ended.
		opp.disconnect();
		assertArrayEquals(photo, Files.readAllBytes(new File(inbox, "photo.jpg").toPath()));
		assertArrayEquals(note, Files.readAllBytes(new File(inbox, "note.txt").toPath()));
	}

	@Test
	public void aPutBodyLongerThanTwoPacketsArrivesWhole() throws Exception {
		final File inbox = folder.newFolder("inbox");
		final GenericConnection opp = connect(0x1105, new GenericConnection(), inbox);
		final ObexClient client = opp.getClient();
		// The body is twice the size put returns plus ten bytes, so it cannot fit in two pieces of
		// that size.
		final byte[] big = data(2 * client.put("big.bin", -1, null, null, null) + 10);
		assertTrue(client.putBody(big, big.length));
		// abortStream after the body still leaves the whole file on the device.
		assertTrue(client.abortStream());
		opp.disconnect();
		assertArrayEquals(big, Files.readAllBytes(new File(inbox, "big.bin").toPath()));
	}

	@Test
	public void aRefusedConnectionFails() throws Exception {
		// A socket opened with no peer attached.
		final BluetoothSocket socket = open(0x1105);
		// the remote side refuses: Robolectric's socket then reports the refusal on connect
		Shadows.shadowOf(platform(socket)).setConnectException(new IOException("refused"));
		platform(socket).close();
		try {
			socket.connect();
			fail();
		} catch (Exception e) {
			// The IOException set on the shadow comes out of connect unchanged, and afterwards the
			// library's socket reports itself not open.
			assertEquals("refused", e.getMessage());
		}
		assertFalse(socket.isOpen());
	}

	@Test
	public void anObexErrorResponseFailsTheRequestOnly() throws Exception {
		final File device = folder.newFolder("device");
		Files.write(new File(device, "gone.txt").toPath(), data(10));
		final FtpFileSystem ftp = ftp(device);
		final FileItem top = ftp.findItem(null, null);
		final FileItem gone = top.listChildren(false, false, null).get(0);
		// Deleted on disk after listing, so the item exists but the device has no file behind it.
		new File(device, "gone.txt").delete();
		try {
			gone.openStream();
			fail();
		} catch (Exception e) {
			// The error carries the OBEX response's text and code.
			assertTrue(e.getMessage(), e.getMessage().contains("NOT FOUND (0xC4)"));
		}
		// Only that request failed: a new listing on the same session works and shows the folder
		// empty.
		assertEquals(0, top.listChildren(false, false, null).size());
	}

	@Test
	public void aDeviceGoingAwayMidTransferFailsTheSend() throws Exception {
		final GenericConnection opp = connect(0x1105, new GenericConnection(), folder.newFolder("inbox"));
		// Declares 50000 bytes; the first 5000 go through while the peer is up.
		final OutputStream output = opp.openOutputStream("big.bin", null, 50000, 0, null);
		output.write(data(5000));
		// Closing the peer ends the remote side mid-transfer.
		peer.close();
		try {
			output.write(data(5000));
			fail();
		} catch (IOException e) {
			// The next write fails with an IOException whose message contains "Can't send".
			assertTrue(e.getMessage(), e.getMessage().contains("Can't send"));
		}
	}
}

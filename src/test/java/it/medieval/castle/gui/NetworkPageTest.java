package it.medieval.castle.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.servers.FtpMode;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.servers.SftpConnection;
import it.medieval.castle.gui.worker.FtpWorkerTest;
import it.medieval.castle.gui.worker.SftpConnectorTest;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A network page connected from its server list to an FTP server (Apache MINA FtpServer on
 * 127.0.0.1), browsed, a remote file streamed and copied to the local page, then disconnected;
 * an SFTP server (Apache MINA SSHD) whose stored password needs the master password.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkPageTest {
	private static DefaultFtpServer ftpd;
	private static File home;

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("ftp").toFile();
		ftpd = (DefaultFtpServer) FtpWorkerTest.factory(new ListenerFactory(), home).createServer();
		ftpd.start();
	}

	@AfterClass
	public static void stopServer() {
		ftpd.stop();
	}

	/** A plain FTP server, passive, for the user castle, at the port. */
	private static FtpServer ftp(final int port) {
		final FtpServer server = new FtpServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setMode(FtpMode.FTP);
		server.setPassive(true);
		server.setUser("castle");
		return server;
	}

	/** The saved server's row of the network page's list (the third tab), tapped. */
	static void tapServer(final A_AmbientAbTabsMain tabs, final NetServer server) {
		tabs.getActionBar().getTabAt(2).select();
		MainScreens.idle();
		final ExpandableListView list = (ExpandableListView) MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container).getView();
		final ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChild(g, c) == server) {
					list.expandGroup(g);
					final int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
					return;
				}
		fail("server not listed");
	}

	@Test
	public void connectBrowseStreamCopyAndDisconnect() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FtpServer server = ftp(ftpd.getListener("default").getPort());
		ServerRegistry.getInstance().addServer(server);
		final byte[] remote = new byte[100000];
		new java.util.Random(7).nextBytes(remote);
		Files.write(new File(home, "r.txt").toPath(), remote);
		TransfersTest.viewer("stream", "http", "text/plain");

		final File local = TransfersTest.fill(FilePages.page(tabs), "t7local", "l.txt");
		TransfersTest.open(tabs, local);
		TransfersTest.actOnAll(tabs, FileOperation.FO_CLIPBOARD);
		FilePages.settle(tabs);

		// the server from the list: its password is asked, then the page browses it
		tapServer(tabs, server);
		MainScreens.idle();
		final android.view.View login = ((LoadablePage) tabs.getCurrentItem().getState()).getFragment().getView();
		((EditText) login.findViewById(R.id.psw_password)).setText("castle");
		login.findViewById(R.id.id_thumb_first).performClick();
		FilePages.settle(tabs);
		assertEquals(Arrays.asList("\ufdd0abs-book", "\ufdd0net-ftp"), TransfersTest.names(tabs));
		TransfersTest.tap(tabs, "\ufdd0net-ftp");
		FilePages.settle(tabs);
		assertEquals(Arrays.asList("r.txt"), TransfersTest.names(tabs));

		// a remote file is streamed to the viewer through the local HTTP server
		TransfersTest.tap(tabs, "r.txt");
		final Intent view = TransfersTest.started(tabs);
		final HttpURLConnection http = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
		assertEquals(200, http.getResponseCode());
		assertArrayEquals(remote, http.getInputStream().readAllBytes());
		shadowOf(tabs).receiveResult(view, Activity.RESULT_OK, null);
		FilePages.settle(tabs);

		// the clipboard holding the local page's items is replaced after a question, then pasted there
		TransfersTest.actOnAll(tabs, FileOperation.FO_CLIPBOARD);
		final AlertDialog question = MainScreens.latestDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FilePages.settle(tabs);
		tabs.getActionBar().getTabAt(0).select();
		MainScreens.idle();
		TransfersTest.paste(tabs, R.id.PnTs_ButtonCopy);
		FilePages.settle(tabs);
		assertArrayEquals(remote, Files.readAllBytes(new File(local, "r.txt").toPath()));

		// back leaves the folder (once the copy's refresh of the page is over), then on the server's
		// root asks to disconnect: the list comes back
		tabs.getActionBar().getTabAt(2).select();
		FilePages.settle(tabs);
		tabs.onBackPressed();
		FilePages.settle(tabs);
		tabs.onBackPressed();
		MainScreens.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FilePages.settle(tabs);
		assertTrue(MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container) instanceof NetworkListFragment);
	}

	@Test
	public void sftpWithTheMasterPasswordStreamsByRanges() throws Exception {
		SftpConnectorTest.startServer();
		try {
			final byte[] remote = new byte[100000];
			new java.util.Random(8).nextBytes(remote);
			Files.write(SftpConnectorTest.home.resolve("s.txt"), remote);
			final A_AmbientAbTabsMain tabs = FilePages.start();
			final SftpConnection server = SftpConnectorTest.server();
			// the stored password is protected by the master password
			server.setPassword("castle", true, "master");
			ServerRegistry.getInstance().addServer(server);
			TransfersTest.viewer("stream", "http", "text/plain");

			tapServer(tabs, server);
			final Intent master = TransfersTest.started(tabs);
			assertEquals(A_MasterPassword.class.getName(), master.getComponent().getClassName());
			shadowOf(tabs).receiveResult(master, Activity.RESULT_OK, new Intent().putExtra("ret_string", "master"));
			FilePages.settle(tabs);
			assertEquals(Arrays.asList("s.txt"), TransfersTest.names(tabs));

			// the seekable server answers a viewer's range request
			TransfersTest.tap(tabs, "s.txt");
			final Intent view = TransfersTest.started(tabs);
			final HttpURLConnection http = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
			http.setRequestProperty("Range", "bytes=90000-90009");
			assertEquals(206, http.getResponseCode());
			assertArrayEquals(Arrays.copyOfRange(remote, 90000, 90010), http.getInputStream().readAllBytes());
			shadowOf(tabs).receiveResult(view, Activity.RESULT_OK, null);
			FilePages.settle(tabs);
		} finally {
			SftpConnectorTest.stopServer();
		}
	}

	@Test
	public void aRefusedConnectionIsReported() throws Exception {
		final A_AmbientAbTabsMain tabs = FilePages.start();
		final FtpServer server;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			server = ftp(free.getLocalPort());
		}
		server.setPlainPassword("castle");
		ServerRegistry.getInstance().addServer(server);
		tapServer(tabs, server);
		FilePages.settle(tabs);
		assertTrue(TransfersTest.notices(), TransfersTest.notices().contains("The server can't be reached: "));
		assertTrue(MainScreens.fragmentIn(tabs, R.id.ambient_tabs_main_container) instanceof NetworkListFragment);
	}
}

package it.medieval.castle.gui.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.gui.servers.FtpMode;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.FtpSslVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Collections;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** FTP and FTPS against Apache MINA FtpServer on 127.0.0.1, through FtpWorker. */
@RunWith(RobolectricTestRunner.class)
// Conscrypt, which Robolectric puts first, fails Java's TLS engine on the server side.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FtpWorkerTest {
	private static DefaultFtpServer ftpd;
	private static File home;
	private static int port;
	private static byte[] certificate;
	/** Whether FEAT offers MLST (then the client lists with MLSD), else LIST is used. */
	private static volatile boolean offerMlst;

	@BeforeClass
	public static void startServer() throws Exception {
		// Left in place by the tests before, Conscrypt fails Java's TLS engine on the server side.
		Security.removeProvider("Conscrypt");
		home = Files.createTempDirectory("ftp").toFile();
		final File keys = new File(home.getParentFile(), home.getName() + ".p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "castle",
			"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-keystore", keys.getPath(), "-storetype", "PKCS12",
			"-storepass", "secret", "-keypass", "secret").start().waitFor();
		final KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) { store.load(in, "secret".toCharArray()); }
		certificate = MessageDigest.getInstance("SHA-1").digest(store.getCertificate("castle").getEncoded());

		final SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keys);
		ssl.setKeystorePassword("secret");
		ssl.setKeystoreType("PKCS12");
		ssl.setSslProtocol("TLSv1");
		final ListenerFactory listener = new ListenerFactory();
		listener.setSslConfiguration(ssl.createSslConfiguration());
		final FtpServerFactory factory = factory(listener, home);
		factory.setFtplets(new java.util.HashMap<>(Collections.singletonMap("feat", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(final FtpSession session, final FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, java.io.IOException {
				if (offerMlst || !"FEAT".equals(request.getCommand())) return FtpletResult.DEFAULT;
				session.write(new DefaultFtpReply(211, "Extensions supported\n SIZE\n REST STREAM\nEnd"));
				return FtpletResult.SKIP;
			}
		})));
		ftpd = (DefaultFtpServer) factory.createServer();
		ftpd.start();
		port = ftpd.getListener("default").getPort();
	}

	/** A server on the listener at 127.0.0.1, on a free port, whose user castle (password castle) may write in home. */
	public static FtpServerFactory factory(final ListenerFactory listener, final File home) throws Exception {
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		final FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		final UserManager users = new PropertiesUserManagerFactory().createUserManager();
		final BaseUser user = new BaseUser();
		user.setName("castle");
		user.setPassword("castle");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		return factory;
	}

	@AfterClass
	public static void stopServer() {
		ftpd.stop();
	}

	private static FtpServer server(final FtpMode mode, final String password) {
		final FtpServer server = new FtpServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setMode(mode);
		server.setProtocol(FtpSslVersion.FTPS_TLSv1);
		server.setCertificate(certificate);
		server.setPassive(true);
		server.setUser("castle");
		server.setPlainPassword(password);
		return server;
	}

	private static String read(final InputStream in) throws Exception {
		try (InputStream stream = in) { return new String(stream.readAllBytes(), "UTF-8"); }
	}

	@Test
	public void browsesWithListOverFtpAndWithMlsdOverFtps() throws Exception {
		Files.write(new File(home, "a.txt").toPath(), "hello world".getBytes("UTF-8"));

		offerMlst = false;
		final FtpServer plain = server(FtpMode.FTP, "castle");
		FileItem root = NetTesting.attach(new FtpWorker(plain), plain);
		assertTrue(NetTesting.names(root.listChildren(false, false, null)).contains("a.txt"));
		final FileItem file = root.getChild("a.txt", FileItem.YES, null);
		assertEquals(11L, file.getContentLength());
		// Present, as SIZE answers.
		assertTrue(file.isRootLevel());
		assertEquals("hello world", read(file.openStream()));
		try (SeekableInputStream seekable = file.openSeekableStream()) {
			assertEquals(11L, seekable.length());
			assertTrue(seekable.seekTo(6L));
			assertEquals("world", read(seekable));
		}

		final FileItem created = root.createChild("new.txt", FileItem.YES, null);
		assertEquals(0L, new File(home, "new.txt").length());
		final FileItem folder = root.openChild("dir", FileItem.YES, null);
		assertNotNull(folder);
		assertTrue(new File(home, "dir").isDirectory());
		final FileItem renamed = created.rename("renamed.txt", null);
		assertTrue(new File(home, "renamed.txt").exists());
		final FileItem hidden = renamed.checkParent(null, null);
		assertTrue(new File(home, ".renamed.txt").exists());
		assertTrue(hidden.delete(false, null));
		assertTrue(folder.delete(false, null));
		assertFalse(new File(home, ".renamed.txt").exists() || new File(home, "dir").exists());
		root.getAccess().close();

		offerMlst = true;
		final FtpServer secure = server(FtpMode.FTPS_EXPLICIT_TLS, "castle");
		root = NetTesting.attach(new FtpWorker(secure), secure);
		assertEquals("\ufdd0net-ftps", root.getAccess().getLabel());
		assertTrue(NetTesting.names(root.listChildren(false, false, null)).contains("a.txt"));
		assertEquals("hello world", read(root.getChild("a.txt", FileItem.UNSET, null).openStream()));
		root.getAccess().close();
		// Logged out: the server counts the logout as it handles it.
		for (int wait = 0; (wait < 50) && (ftpd.getServerContext().getFtpStatistics().getCurrentLoginNumber() > 0); wait++) Thread.sleep(100);
		assertEquals(0, ftpd.getServerContext().getFtpStatistics().getCurrentLoginNumber());
	}

	@Test
	public void connectReportsAWrongPasswordAndARefusedConnection() throws Exception {
		final FtpServer wrong = server(FtpMode.FTP, "wrong");
		assertTrue(NetTesting.connect(new FtpWorker(wrong), wrong).getMessage().startsWith("FTP login:"));
		final FtpServer closed = server(FtpMode.FTP, "castle");
		try (ServerSocket socket = new ServerSocket(0)) { closed.setPort(socket.getLocalPort()); }
		assertTrue(NetTesting.connect(new FtpWorker(closed), closed).getMessage().startsWith("FTP connect:"));
	}
}

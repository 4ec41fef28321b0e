package it.medieval.castle.gui.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import c.a.a.a.a.c_2;
import c.a.a.a.a.o;
import c.a.a.a.c.b_2;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.gui.servers.FtpMode;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.FtpSslVersion;
import it.medieval.castle.ftp.FtpFileSystem;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Function;

import javax.net.ssl.X509TrustManager;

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

/** FTP and FTPS against Apache MINA FtpServer on 127.0.0.1, connected as FtpWorker does. */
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
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		listener.setSslConfiguration(ssl.createSslConfiguration());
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

	/** Connects and logs in as FtpWorker.connect does; its trust manager takes the stored certificate. */
	private static Function<AggregatorFileSystem, BaseItemAccess> connect(final FtpServer server) throws Exception {
		final c_2 client;
		if (server.isSecure()) {
			final o secure = new o(false, b_2.a("TLSv1", null, new X509TrustManager() {
				public void checkClientTrusted(final X509Certificate[] chain, final String type) { }
				public void checkServerTrusted(final X509Certificate[] chain, final String type) throws CertificateException {
					try {
						if (!Arrays.equals(server.getCertificate(), MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded())))
							throw new CertificateException("Certificate rejected.");
					} catch (final java.security.NoSuchAlgorithmException e) { throw new CertificateException(e); }
				}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}));
			secure.k("TLS");
			client = secure;
		} else client = new c_2();
		client.H(); client.F(); client.v(); client.h(); client.E(); client.D();
		client.a(server.getHost(), server.getPort());
		client.e();
		client.z();
		if (server.isSecure()) {
			((o) client).I();
			((o) client).l("P");
		}
		if (!client.d(server.getUser(), server.decryptPassword(null))) throw new Exception("FTP login:\n" + client.p());
		client.t();
		return root -> new FtpFileSystem(root, client);
	}

	private static String read(final InputStream in) throws Exception {
		try (InputStream stream = in) { return new String(stream.readAllBytes(), "UTF-8"); }
	}

	@Test
	public void browsesWithListOverFtpAndWithMlsdOverFtps() throws Exception {
		Files.write(new File(home, "a.txt").toPath(), "hello world".getBytes("UTF-8"));

		offerMlst = false;
		final FtpServer plain = server(FtpMode.FTP, "castle");
		FileItem root = NetTesting.attach(connect(plain), plain);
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
		final FileItem renamed = created.resolveRelative("renamed.txt", null);
		assertTrue(new File(home, "renamed.txt").exists());
		final FileItem hidden = renamed.checkParent(null, null);
		assertTrue(new File(home, ".renamed.txt").exists());
		assertTrue(hidden.isAccessible(false, null));
		assertTrue(folder.isAccessible(false, null));
		assertFalse(new File(home, ".renamed.txt").exists() || new File(home, "dir").exists());
		root.getAccess().close();

		offerMlst = true;
		final FtpServer secure = server(FtpMode.FTPS_EXPLICIT_TLS, "castle");
		root = NetTesting.attach(connect(secure), secure);
		assertEquals("\ufdd0net-ftps", root.getAccess().getLabel());
		assertTrue(NetTesting.names(root.listChildren(false, false, null)).contains("a.txt"));
		assertEquals("hello world", read(root.getChild("a.txt", FileItem.UNSET, null).openStream()));
		root.getAccess().close();
		// Logged out: the server counts the logout as it handles it.
		for (int wait = 0; (wait < 50) && (ftpd.getServerContext().getFtpStatistics().getCurrentLoginNumber() > 0); wait++) Thread.sleep(100);
		assertEquals(0, ftpd.getServerContext().getFtpStatistics().getCurrentLoginNumber());
	}
}

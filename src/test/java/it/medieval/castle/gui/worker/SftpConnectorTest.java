package it.medieval.castle.gui.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.core.ssh.sftp.SftpSession;
import it.medieval.castle.gui.A_CertificateSFTP;
import it.medieval.castle.gui.ActivityResultRouter;
import it.medieval.castle.gui.security.SftpHostKeyVerifier;
import it.medieval.castle.gui.servers.SftpConnection;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** SFTP against Apache MINA SSHD on 127.0.0.1, through SftpConnector. */
@RunWith(RobolectricTestRunner.class)
public class SftpConnectorTest {
	private static SshServer sshd;
	public static Path home;
	private static File keyFile;
	private static byte[] hostKey;

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("sftp");
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair host = generator.generateKeyPair();
		final KeyPair user = generator.generateKeyPair();
		final ByteArrayBuffer blob = new ByteArrayBuffer();
		blob.putRawPublicKey(host.getPublic());
		hostKey = blob.getCompactData();
		// The RSA key as PKCS#1 PEM, the form Ganymed reads: PKCS#8 less its 26-byte header.
		final byte[] der = user.getPrivate().getEncoded();
		keyFile = new File(home.toFile().getParentFile(), home.getFileName() + ".pem");
		Files.write(keyFile.toPath(), ("-----BEGIN RSA PRIVATE KEY-----\n"
			+ Base64.getMimeEncoder().encodeToString(Arrays.copyOfRange(der, 26, der.length))
			+ "\n-----END RSA PRIVATE KEY-----\n").getBytes("US-ASCII"));

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(KeyPairProvider.wrap(host));
		// What Ganymed SSH-2 speaks.
		sshd.setKeyExchangeFactories(Collections.singletonList(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14)));
		sshd.setSignatureFactories(Collections.singletonList(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((name, password, session) -> "castle".equals(name) && "castle".equals(password));
		sshd.setPublickeyAuthenticator((name, key, session) -> "castle".equals(name) && key.equals(user.getPublic()));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sshd.stop(true);
	}

	/** An entry for the server with its host key, for the user castle. */
	public static SftpConnection server() throws Exception {
		final SftpConnection server = new SftpConnection();
		server.setHost("127.0.0.1");
		server.setPort(sshd.getPort());
		server.setUser("castle");
		server.setCertificate(sha1(hostKey));
		return server;
	}

	private static byte[] sha1(final byte[] data) {
		try {
			return MessageDigest.getInstance("SHA1").digest(data);
		} catch (final java.security.NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void browsesWithPasswordAndWithKeyFile() throws Exception {
		final Path text = Files.write(home.resolve("a.txt"), "hello world".getBytes("UTF-8"));
		Files.setLastModifiedTime(text, FileTime.fromMillis(1600000000000L));
		Files.createSymbolicLink(home.resolve("link"), text);

		final SftpConnection server = server();
		server.setPlainPassword("castle");
		FileItem root = NetTesting.attach(new SftpConnector(server), server);
		assertTrue(NetTesting.names(root.listChildren(false, false, null)).containsAll(Arrays.asList("a.txt", "link")));
		assertEquals(1600000000000L, root.getChild("a.txt", FileItem.YES, null).getContentDate());
		final FileItem link = root.getChild("link", FileItem.UNSET, null);
		assertEquals(ItemType.IT_FILE, link.getType());
		try (SeekableInputStream seekable = link.openSeekableStream()) {
			assertTrue(seekable.seekTo(6L));
			assertEquals("world", new String(seekable.readAllBytes(), "UTF-8"));
		}

		final FileItem created = root.createChild("new.txt", FileItem.YES, null);
		assertTrue(Files.isRegularFile(home.resolve("new.txt")));
		final FileItem folder = root.openChild("dir", FileItem.YES, null);
		assertTrue(Files.isDirectory(home.resolve("dir")));
		final FileItem renamed = created.rename("renamed.txt", null);
		assertTrue(Files.exists(home.resolve("renamed.txt")));
		final FileItem hidden = renamed.checkParent(null, null);
		assertTrue(Files.exists(home.resolve(".renamed.txt")));
		assertTrue(hidden.delete(false, null));
		assertTrue(folder.delete(false, null));
		assertFalse(Files.exists(home.resolve(".renamed.txt")) || Files.exists(home.resolve("dir")));
		root.getAccess().close();

		final SftpConnection keyed = server();
		keyed.setFilePath(keyFile.getPath());
		root = NetTesting.attach(new SftpConnector(keyed), keyed);
		assertNotNull(root.getChild("a.txt", FileItem.YES, null));
		root.getAccess().close();
	}

	@Test
	public void connectReportsAWrongPasswordAndARefusedConnection() throws Exception {
		final SftpConnection wrong = server();
		wrong.setPlainPassword("wrong");
		assertTrue(NetTesting.connect(new SftpConnector(wrong), wrong).getMessage().startsWith("SFTP authentication:"));
		final SftpConnection closed = server();
		closed.setPlainPassword("castle");
		try (ServerSocket socket = new ServerSocket(0)) { closed.setPort(socket.getLocalPort()); }
		assertTrue(NetTesting.connect(new SftpConnector(closed), closed).getMessage().startsWith("SFTP connect:"));
	}

	@Test
	public void aHostKeyThatChangedIsAskedAboutAndTurnedDown() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final SftpConnection changed = server();
		changed.setCertificate(new byte[20]);
		final SftpSession session = new SftpSession("127.0.0.1", sshd.getPort());
		session.setHostKeyVerifier(new SftpHostKeyVerifier(activity, changed));
		final FutureTask<Void> connect = new FutureTask<Void>(() -> { session.connect(); return null; });
		new Thread(connect).start();
		// The prompt starts on the main thread; the user turns the key down.
		ShadowActivity.IntentForResult prompt;
		while ((prompt = shadowOf(activity).getNextStartedActivityForResult()) == null) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(A_CertificateSFTP.class.getName(), prompt.intent.getComponent().getClassName());
		ActivityResultRouter.unregister(prompt.requestCode).onActivityResult(null, Activity.RESULT_CANCELED, null);
		try {
			connect.get(30, TimeUnit.SECONDS);
			fail("connected with a changed host key");
		} catch (final ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		session.close();
	}
}

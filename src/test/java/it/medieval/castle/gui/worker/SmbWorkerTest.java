/*
 * Runs SmbWorker against a local samba server. Class setup reuses the server whose folder the
 * CASTLE_SMB variable names if its port accepts a connection; otherwise it runs the .ci/samba
 * script to start one in a temp folder. Teardown stops only a server it started. Each test writes
 * files straight into the server's share folder on disk and reaches the share through a
 * SambaServer config wrapped by NetTesting.attach. It then checks each SMB operation against the
 * local file system.
 */
package it.medieval.castle.gui.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.gui.servers.SambaServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SMB against Debian's samba on 127.0.0.1 (.ci/samba), through SmbWorker: the one that .ci/run
 * started (its folder in CASTLE_SMB), else one started here.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbWorkerTest {
	private static File samba;
	private static File share;
	private static int port;
	/**
	 * Set only when setup started the server, so teardown never stops a server it reused.
	 */
	private static boolean started;

	@BeforeClass
	public static void startSamba() throws Exception {
		final String running = System.getenv("CASTLE_SMB");
		samba = (running != null) ? new File(running) : null;
		// A reused folder counts only if a socket connects to its recorded port; a missing or
		// malformed port file falls through to starting a fresh server.
		if ((samba == null) || !listening(samba)) {
			samba = Files.createTempDirectory("smb").toFile();
			// The script gets the new folder as its argument and must exit with 0. The basedir
			// property, when set, anchors the script path; otherwise the working directory does.
			assertEquals(0, new ProcessBuilder("bash", new File(System.getProperty("basedir", "."), ".ci/samba").getPath(), samba.getPath()).inheritIO().start().waitFor());
			started = true;
		}
		port = port(samba);
		share = new File(samba, "share");
	}

	/** The port that .ci/samba wrote in the server's folder. */
	private static int port(final File dir) throws IOException {
		// The port file is ASCII text; trim drops a trailing newline before parsing. A malformed
		// number throws NumberFormatException, which listening turns into false.
		return Integer.parseInt(new String(Files.readAllBytes(new File(dir, "port").toPath()), "US-ASCII").trim());
	}

	private static boolean listening(final File dir) {
		try (Socket socket = new Socket("127.0.0.1", port(dir))) {
			return true;
		} catch (final IOException | NumberFormatException e) {
			return false;
		}
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		if (started) {
			// The pid file lies under the server folder; destroy is asked for only if that process
			// still exists.
			final long pid = Long.parseLong(new String(Files.readAllBytes(new File(samba, "pid/smbd.pid").toPath()), "US-ASCII").trim());
			ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
		}
	}

	/**
	 * User and password are set in both cases, so the anonymous flag is the only difference
	 * between the two logins.
	 */
	private static SambaServer server(final boolean anonymous) {
		final SambaServer server = new SambaServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		server.setAnonymous(anonymous);
		server.setUser("castle");
		server.setPlainPassword("castle");
		return server;
	}

	private static FileItem share(final boolean anonymous) throws Exception {
		final SambaServer server = server(anonymous);
		final FileItem root = NetTesting.attach(new SmbWorker(server), server);
		// The share must appear under the name castle among the root's children before it is
		// opened.
		assertTrue(NetTesting.names(root.listChildren(false, false, null)).contains("castle"));
		return root.getChild("castle", FileItem.NO, null);
	}

	private static File file(final String name, final String text) throws Exception {
		final File file = Files.write(new File(share, name).toPath(), text.getBytes("UTF-8")).toFile();
		// Made writable for every user, not only the owner, so the share's server process can
		// change or delete it.
		file.setWritable(true, false);
		return file;
	}

	@Test
	public void browsesTheShareAsUserAndAsGuest() throws Exception {
		file("a.txt", "hello world");
		FileItem folder = share(false);
		final FileItem file = folder.getChild("a.txt", FileItem.YES, null);
		try (InputStream in = file.openStream()) {
			assertEquals("hello world", new String(in.readAllBytes(), "UTF-8"));
		}
		try (SeekableInputStream seekable = file.openSeekableStream()) {
			// Seeking to byte 6 of "hello world" skips "hello ", so the rest reads as "world".
			assertTrue(seekable.seekTo(6L));
			assertEquals("world", new String(seekable.readAllBytes(), "UTF-8"));
		}

		final FileItem created = folder.createChild("new.txt", FileItem.YES, null);
		assertTrue(new File(share, "new.txt").isFile());
		final FileItem dir = folder.openChild("dir", FileItem.YES, null);
		assertTrue(new File(share, "dir").isDirectory());
		final FileItem renamed = created.rename("renamed.txt", null);
		assertTrue(new File(share, "renamed.txt").isFile());
		// The renamed item starts out visible; the test expects checkParent with null arguments to
		// turn it hidden, and it is still deleted afterwards.
		assertFalse(renamed.isHidden());
		renamed.checkParent(null, null);
		assertTrue(renamed.isHidden());
		assertTrue(renamed.delete(false, null));
		assertTrue(dir.delete(false, null));
		// Both deletions must reach the disk: neither the file nor the folder may remain in the
		// share.
		assertFalse(new File(share, "renamed.txt").exists() || new File(share, "dir").exists());

		// Reconnecting as guest must still see a.txt, which was written at the start.
		folder = share(true);
		assertTrue(NetTesting.names(folder.listChildren(false, false, null)).contains("a.txt"));
	}

	@Test
	public void aFolderThatVanishedFailsToList() throws Exception {
		final File gone = new File(share, "gone");
		assertTrue(gone.mkdir());
		final FileItem folder = share(false).getChild("gone", FileItem.NO, null);
		// The folder is removed on disk after its item was obtained, so the listing asks for a
		// path the server no longer has.
		assertTrue(gone.delete());
		try {
			folder.listChildren(false, false, null);
			fail("listed a folder that is gone");
		} catch (final Exception e) {
			// The catch accepts any exception, so the type is checked here: only an IOException
			// passes.
			assertTrue(e instanceof IOException);
		}
	}
}

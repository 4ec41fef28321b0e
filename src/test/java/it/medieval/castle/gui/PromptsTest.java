/*
 * Tests the prompts that block a worker thread. Each blocking call runs on its own thread inside a
 * FutureTask. prompt() waits until that thread is parked and the host has recorded the activity it
 * asked to start. The dialog activity is then built from that intent and its buttons are pressed.
 * For the password and collision prompts the button alone releases the worker. For the certificate
 * and host-key prompts, the test must also hand the dialog's result code back to the host with
 * receiveResult. Every test gets a fresh main screen in mainScreen, which quit tears down.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TextView;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.security.SftpHostKeyVerifier;
import it.medieval.castle.gui.security.StoredCertificateTrustManager;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.SftpConnection;
import it.medieval.castle.gui.worker.FileConflictPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The prompts that workers raise from their own thread and wait on: archive password, file collision, certificate, host key. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

	/**
	 * The controller is kept so quit can drive the same activity through pause, stop and destroy.
	 */
	private ActivityController<A_AmbientAbTabsMain> screen;
	private A_Ambient host;
	/**
	 * The thread of the most recent worker call. prompt reads its state, so worker must always be
	 * called before prompt.
	 */
	private Thread waiting;

	@Before
	public void mainScreen() {
		MainScreens.saveTestModel(MainScreens.freshStart());
		host = (screen = Robolectric.buildActivity(A_AmbientAbTabsMain.class).setup()).get();
		MainScreens.idle();
	}

	/** Quits the main screen as its quit button does, so the Bluetooth library it set up is let go. */
	@After
	public void quit() {
		// finishWithCleanup runs before the lifecycle teardown, following the quit button's path
		// as the javadoc says.
		host.finishWithCleanup();
		screen.pause().stop().destroy();
	}

	/** Runs a worker's blocking call on a thread of its own, as the task engine does. */
	private <T> FutureTask<T> worker(final Callable<T> call) {
		// A FutureTask lets the test read the call's return value, or the exception it threw,
		// through get with a timeout.
		final FutureTask<T> task = new FutureTask<T>(call);
		(waiting = new Thread(task)).start();
		return task;
	}

	/** The activity the worker asked the screen to start, once the UI thread has run its request and the worker waits. */
	private Intent prompt() throws InterruptedException {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent, so the first one seen is cached in next[0]
		// and the short-circuit stops it being fetched again. The condition is true only once the
		// worker thread is also in WAITING, so a dialog is never answered before the worker
		// blocks.
		MainScreens.await("a prompt started and the worker waiting", () -> ((next[0] != null) || ((next[0] = shadowOf(host).getNextStartedActivity()) != null)) && (waiting.getState() == Thread.State.WAITING));
		return next[0];
	}

	private static <T extends Activity> T open(final Class<T> type, final Intent intent) {
		// setup() runs create through resume, so the dialog's views and click listeners exist
		// before any button is pressed.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static Button button(final Activity a, final int id) {
		return (Button) a.findViewById(id);
	}

	private static FileItem file(final FileItem folder, final String name, final String text) throws Exception {
		// Writes the text with the platform default charset. try-with-resources closes the stream
		// before the child item is looked up.
		try (FileOutputStream out = new FileOutputStream(new File(folder.getLocalFile(), name))) {
			out.write(text.getBytes());
		}
		return folder.getChild(name, FileItem.UNSET, null);
	}

	@Test
	public void theArchivePasswordGoesBackToTheWaitingTask() throws Exception {
		final FileItem archive = CoreFixture.internal(CoreFixture.localPage(host));
		final AmbientDelegate delegate = new AmbientDelegate(host.getAmbient());

		// The last argument is 0 on the first ask. The retry below passes 1, and the dialog then
		// shows a toast.
		FutureTask<String> task = worker(() -> delegate.resolveName(archive, "docs/secret.txt", 0));
		A_ArchivePassword dialog = open(A_ArchivePassword.class, prompt());
		assertEquals("docs/secret.txt", ((TextView) dialog.findViewById(R.id.aPswEntryLabel)).getText().toString());
		final Button ok = button(dialog, R.id.defButtonRight);
		assertFalse("an empty password can't be sent", ok.isEnabled());
		((TextView) dialog.findViewById(R.id.aPswEntry)).setText("pa55");
		ok.performClick();
		// The five-second timeout makes a worker that never wakes fail with a TimeoutException
		// instead of hanging the run.
		assertEquals("pa55", task.get(5, TimeUnit.SECONDS));
		assertTrue(dialog.isFinishing());

		// asked again after a wrong one, then cancelled: the task gets null and stops
		task = worker(() -> delegate.resolveName(archive, "docs/secret.txt", 1));
		dialog = open(A_ArchivePassword.class, prompt());
		assertNotNull("a retry says the last password was wrong", ShadowToast.getLatestToast());
		button(dialog, R.id.defButtonLeft).performClick();
		// The left button cancels, and the waiting call returns null.
		assertNull(task.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void theCollisionChoiceGoesBackToTheWaitingTask() throws Exception {
		final FileItem storage = CoreFixture.internal(CoreFixture.localPage(host));
		final FileItem source = file(storage, "a.txt", "new"), target = file(storage, "b.txt", "old");
		// The three arrays are matched by index: left gives KEEP, middle gives SKIP, right gives
		// JOIN. The _ONCE form applies when the save box is clear and the _SAVE form when it is
		// ticked.
		final int[] buttons = { R.id.defButtonLeft, R.id.defButtonMiddle, R.id.defButtonRight };
		final FileConflictPolicy[] once = { FileConflictPolicy.EFC_KEEP_ONCE, FileConflictPolicy.EFC_SKIP_ONCE, FileConflictPolicy.EFC_JOIN_ONCE };
		final FileConflictPolicy[] all = { FileConflictPolicy.EFC_KEEP_SAVE, FileConflictPolicy.EFC_SKIP_SAVE, FileConflictPolicy.EFC_JOIN_SAVE };
		// Six rounds in all, three buttons times two tick states, each with a new worker and
		// dialog. For example, b = 2 with the box ticked must yield EFC_JOIN_SAVE.
		for (int b = 0; b < 3; b++)
			for (boolean applyToAll : new boolean[] { false, true }) {
				final FutureTask<FileConflictPolicy> task = worker(() -> host.resolve(source, target, true, true));
				final A_FileCollision dialog = open(A_FileCollision.class, prompt());
				assertEquals("b.txt", ((TextView) dialog.findViewById(R.id.aColDstText)).getText().toString());
				((CompoundButton) dialog.findViewById(R.id.aColSaveSetting)).setChecked(applyToAll);
				button(dialog, buttons[b]).performClick();
				assertEquals((applyToAll ? all : once)[b], task.get(5, TimeUnit.SECONDS));
			}
	}

	private static X509Certificate certificate(final String pem) throws Exception {
		// The PEM file is a test resource looked up relative to this class's package.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(PromptsTest.class.getResourceAsStream(pem));
	}

	/** Checks the server's certificate on a worker thread, answers its prompt with the given button. */
	private FutureTask<Boolean> answer(final FtpServer server, final X509Certificate cert, final int buttonId, final boolean tick) throws Exception {
		// A fresh trust manager is made for each call, so the only state that carries over between
		// calls is what the server stores.
		final StoredCertificateTrustManager trust = new StoredCertificateTrustManager(host, server);
		final FutureTask<Boolean> task = worker(() -> {
			try {
				// A CertificateException is turned into false, so the task yields a plain Boolean
				// verdict for both accept and reject.
				trust.checkServerTrusted(new X509Certificate[] { cert }, "EC");
				return true;
			} catch (CertificateException rejected) {
				return false;
			}
		});
		final Intent asked = prompt();
		final A_Certificate dialog = open(A_Certificate.class, asked);
		// With tick set, the right button must start disabled, because an expired certificate can
		// be accepted only after its box is checked.
		if (tick) {
			assertFalse("an expired certificate needs the tick", button(dialog, R.id.defButtonRight).isEnabled());
			((CompoundButton) dialog.findViewById(R.id.ui_expired_accept)).setChecked(true);
		}
		button(dialog, buttonId).performClick();
		// A_Certificate's answer reaches the trust manager only when the host receives this
		// result. Without it the worker stays blocked and get times out.
		shadowOf(host).receiveResult(asked, shadowOf(dialog).getResultCode(), null);
		return task;
	}

	@Test
	public void theCertificatePromptAcceptsOnceAlwaysOrRejectsAndTheServerKeepsTheAcceptedOne() throws Exception {
		final X509Certificate cert = certificate("ftps.pem");
		final FtpServer server = new FtpServer();

		// Left rejects and stores nothing. Middle accepts once and stores nothing. Right accepts
		// and stores the SHA-1 digest of the encoded certificate.
		assertFalse(answer(server, cert, R.id.defButtonLeft, false).get(5, TimeUnit.SECONDS));
		assertFalse(server.hasCertificate());
		assertTrue(answer(server, cert, R.id.defButtonMiddle, false).get(5, TimeUnit.SECONDS));
		assertFalse(server.hasCertificate());
		assertTrue(answer(server, cert, R.id.defButtonRight, false).get(5, TimeUnit.SECONDS));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), server.getCertificate());

		// known now: no prompt
		new StoredCertificateTrustManager(host, server).checkServerTrusted(new X509Certificate[] { cert }, "EC");
		assertNull(shadowOf(host).getNextStartedActivity());

		final FtpServer other = new FtpServer();
		// A second server starts with no stored certificate, so the expired certificate is
		// prompted for and then kept.
		assertTrue(answer(other, certificate("expired.pem"), R.id.defButtonRight, true).get(5, TimeUnit.SECONDS));
		assertTrue(other.hasCertificate());
	}

	@Test
	public void aCertificateRowShowsItsSubjectAndIsCopiedToTheClipboard() throws Exception {
		final X509Certificate cert = certificate("ftps.pem");
		final StoredCertificateTrustManager trust = new StoredCertificateTrustManager(host, new FtpServer());
		// The worker's result is not read. It only has to block on the prompt so the dialog can be
		// opened and inspected.
		worker(() -> { trust.checkServerTrusted(new X509Certificate[] { cert }, "EC"); return null; });
		final Intent asked = prompt();
		final A_Certificate dialog = open(A_Certificate.class, asked);
		final TableLayout subject = (TableLayout) dialog.findViewById(R.id.vsTable);
		// Rows are found by their position in the table. Row 1 holds the organisation and row 6
		// the email address from ftps.pem's subject.
		final TextView organization = (TextView) subject.getChildAt(1).findViewById(R.id.ui_info_val);
		assertEquals("Castle, Test", organization.getText().toString());
		assertEquals("admin@example.org", ((TextView) subject.getChildAt(6).findViewById(R.id.ui_info_val)).getText().toString());

		// A tap on a value opens a confirm dialog, and the value is copied to the clipboard only
		// through that dialog's positive button.
		organization.performClick();
		final AlertDialog copy = MainScreens.latestDialog();
		copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MainScreens.idle();
		final ClipboardManager clipboard = (ClipboardManager) dialog.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Castle, Test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		button(dialog, R.id.defButtonLeft).performClick();
		// Delivering the cancel's result lets the blocked worker thread finish before quit runs.
		shadowOf(host).receiveResult(asked, shadowOf(dialog).getResultCode(), null);
	}

	@Test
	public void theHostKeyPromptKeepsTheAcceptedKeyWithTheConnection() throws Exception {
		final SftpConnection connection = new SftpConnection();
		final byte[] key = "ssh-ed25519 host key".getBytes();
		final FutureTask<Boolean> task = worker(() -> new SftpHostKeyVerifier(host, connection).verifyHostKey("sftp.example.org", 2222, "ssh-ed25519", key));
		final Intent asked = prompt();
		final A_CertificateSFTP dialog = open(A_CertificateSFTP.class, asked);
		final TableLayout info = (TableLayout) dialog.findViewById(R.id.vhTable);
		// Row 3 of the host table shows the port passed to verifyHostKey.
		assertEquals("2222", ((TextView) info.getChildAt(3).findViewById(R.id.ui_info_val)).getText().toString());
		button(dialog, R.id.defButtonRight).performClick();
		shadowOf(host).receiveResult(asked, shadowOf(dialog).getResultCode(), null);
		assertTrue(task.get(5, TimeUnit.SECONDS));
		// What the connection keeps is the SHA-1 digest of the raw key bytes. "SHA1" is an alias
		// for "SHA-1" in the standard JDK providers.
		assertArrayEquals(MessageDigest.getInstance("SHA1").digest(key), connection.getCertificate());

		// the stored key passes at once; another key is asked for, and a cancel refuses it
		assertTrue(new SftpHostKeyVerifier(host, connection).verifyHostKey("sftp.example.org", 2222, "ssh-ed25519", key));
		// Different key bytes for the same host and port do not match the stored digest, so the
		// verifier prompts again.
		final FutureTask<Boolean> changed = worker(() -> new SftpHostKeyVerifier(host, connection).verifyHostKey("sftp.example.org", 2222, "ssh-ed25519", "other".getBytes()));
		final Intent again = prompt();
		final A_CertificateSFTP second = open(A_CertificateSFTP.class, again);
		button(second, R.id.defButtonLeft).performClick();
		shadowOf(host).receiveResult(again, shadowOf(second).getResultCode(), null);
		// The left button refuses, and verifyHostKey returns false.
		assertFalse(changed.get(5, TimeUnit.SECONDS));
	}
}

/*
 * Drives A_MasterPassword through setting, unlocking and changing a typed password, the OK
 * button's rules, and an NFC tag used as the key. open() builds the activity, with edit_mode only
 * when asked. ok() presses OK and turns what follows into a returned password, "" or null. The
 * unlocked password is held in statics between screens: notifyBindFailed returns it, and running
 * timerTask clears it. For that reason forgetThePassword runs ClearBufferTask before and after
 * each test, so no test starts unlocked. Changes to the static ServerRegistry are undone in a
 * finally block.
 */
package it.medieval.castle.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import it.medieval.castle.R;
import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.ServerRegistry;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import nfcpeer.StandInTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** The master password screen, started as the server editor and the connect task start it (or with edit_mode, as the settings do). */
@RunWith(RobolectricTestRunner.class)
public class MasterPasswordTest {

	/**
	 * Running before and after each test means a password left unlocked by one test, or by another
	 * class, can't unlock the next screen.
	 */
	@Before
	@After
	public void forgetThePassword() {
		new ClearBufferTask().run();
	}

	/**
	 * The main looper is idled until the condition holds. MainScreens.await fails after a minute
	 * with "still waiting for the screen".
	 */
	private static void until(final BooleanSupplier done) throws InterruptedException {
		MainScreens.await("the screen", done);
	}

	private static ActivityController<A_MasterPassword> open(final boolean editMode) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), A_MasterPassword.class);
		if (editMode)
			intent.putExtra("edit_mode", true);
		// setup() takes the activity through create, start and resume, so its views and listeners
		// are ready when returned.
		return Robolectric.buildActivity(A_MasterPassword.class, intent).setup();
	}

	private static EditText field(final Activity a, final int id) {
		return (EditText) a.findViewById(id);
	}

	/** Presses OK and waits for the background work; the password handed back, "" when closed without one, null when refused. */
	private static String ok(final A_MasterPassword screen) throws InterruptedException {
		// The toast count is taken before the click, so only a toast shown by this press counts as
		// a refusal. Waiting only for the screen to finish would time out on a wrong password.
		final int toasts = ShadowToast.shownToastCount();
		((Button) screen.findViewById(R.id.master_password_ok_button)).performClick();
		until(() -> screen.isFinishing() || ShadowToast.shownToastCount() > toasts);
		final Intent result = shadowOf(screen).getResultIntent();
		// Three outcomes: a screen still open means refused (null), finished without a result
		// intent gives "", and otherwise the ret_string extra.
		return !screen.isFinishing() ? null : (result == null) ? "" : result.getStringExtra("ret_string");
	}

	@Test
	public void setUnlockAndChangeTheMasterPassword() throws Exception {
		// set: a new password, typed twice, locked again after the chosen time
		A_MasterPassword screen = open(false).get();
		field(screen, R.id.master_password_newpassword_edit).setText("first1");
		field(screen, R.id.master_password_repeat_edit).setText("first1");
		((Spinner) screen.findViewById(R.id.master_password_timeout_spin)).setSelection(3);
		// Spinner position 3 is the timeout that the lines below check as about 300000 ms.
		assertEquals("first1", ok(screen));
		assertTrue(A_MasterPassword.hasMasterPassword(screen));
		assertEquals("first1", A_MasterPassword.notifyBindFailed());
		// This is the time left before the scheduled lock. The range 290000 to 300000 allows up to
		// 10 s to pass between scheduling and this line.
		final long lockIn = A_MasterPassword.timerTask.scheduledExecutionTime() - System.currentTimeMillis();
		assertTrue(lockIn > 290000 && lockIn <= 300000);
		// Running the task directly locks at once instead of waiting five minutes, after which no
		// password is held.
		A_MasterPassword.timerTask.run();
		assertNull(A_MasterPassword.notifyBindFailed());

		// a server password kept under it
		final FtpServer server = new FtpServer();
		// The server's password is stored protected by "first1". Adding the server to the registry
		// lets the later change of master password reach it.
		server.setPassword("server-pw", true, "first1");
		ServerRegistry.getInstance().addServer(server);
		try {
			// unlock: a wrong password is refused and the screen stays; the right one is handed back
			screen = open(false).get();
			field(screen, R.id.master_password_password_edit).setText("wrong1");
			// A wrong password gives a toast rather than a result, and the screen stays open for
			// another try.
			assertNull(ok(screen));
			assertFalse(screen.isFinishing());
			field(screen, R.id.master_password_password_edit).setText("first1");
			assertEquals("first1", ok(screen));

			// change: the stored server passwords follow the new one
			screen = open(true).get();
			field(screen, R.id.master_password_password_edit).setText("first1");
			field(screen, R.id.master_password_newpassword_edit).setText("second2");
			field(screen, R.id.master_password_repeat_edit).setText("second2");
			// In edit mode the screen finishes without a result intent, so ok() returns "".
			assertEquals("", ok(screen));
			// The stored server password now decrypts with the new master password, so it was
			// re-encrypted during the change.
			assertEquals("server-pw", server.decryptPassword("second2"));
			screen = open(false).get();
			field(screen, R.id.master_password_password_edit).setText("first1");
			// After the change the old password is refused like any wrong one.
			assertNull(ok(screen));
		} finally {
			// The registry is a static shared by later tests, so the server is removed even when
			// an assertion fails.
			ServerRegistry.getInstance().removeServer(server);
		}
	}

	@Test
	public void okNeedsTwoEqualPasswordsOfFiveCharacters() {
		final A_MasterPassword screen = open(false).get();
		final Button ok = (Button) screen.findViewById(R.id.master_password_ok_button);
		assertFalse(ok.isEnabled());
		field(screen, R.id.master_password_newpassword_edit).setText("abcd");
		field(screen, R.id.master_password_repeat_edit).setText("abcd");
		assertFalse(ok.isEnabled());
		field(screen, R.id.master_password_repeat_edit).setText("abcde");
		field(screen, R.id.master_password_newpassword_edit).setText("abcdf");
		assertFalse(ok.isEnabled());
		field(screen, R.id.master_password_newpassword_edit).setText("abcde");
		assertTrue(ok.isEnabled());
	}

	private static Intent tagDiscovered(final byte seed) {
		// The 64 bytes come from the seed alone: byte i is seed*31 + i*7 cut to 8 bits. Seed 1
		// gives 31, 38, 45, and so on, and seed 2 gives different content, so equal seeds act as
		// the same tag.
		final byte[] memory = new byte[64];
		for (int i = 0; i < memory.length; i++)
			memory[i] = (byte) (seed * 31 + i * 7);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, new StandInTag(memory).tag());
	}

	@Test
	public void anNfcKeyIsTheMasterPassword() throws Exception {
		// Hardware, the system feature and an enabled adapter are all set, so the screen finds NFC
		// available and registers for tags.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);

		// set: the new key is read twice from the tag
		ActivityController<A_MasterPassword> controller = open(false);
		A_MasterPassword screen = controller.get();
		// tags come to this screen: Android 12 and later refuse a PendingIntent not marked mutable or immutable
		final PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(screen)).getIntent();
		assertTrue((shadowOf(dispatch).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
		((Spinner) screen.findViewById(R.id.master_password_newauth_spin)).setSelection(A_MasterPassword.AUTH_YUBI);
		// Idling lets the spinner's selection listener run before the key field's state is
		// checked.
		MainScreens.idle();
		final EditText key = field(screen, R.id.master_password_newpassword_edit), repeat = field(screen, R.id.master_password_repeat_edit);
		assertFalse("a key is read, not typed", key.isEnabled());
		// The first tag fills the key field and the second the repeat field. Both use seed 1, so
		// the two values match and OK can accept them.
		controller.newIntent(tagDiscovered((byte) 1));
		until(() -> key.length() > 0);
		controller.newIntent(tagDiscovered((byte) 1));
		until(() -> repeat.length() > 0);
		final String secret = ok(screen);
		assertEquals(key.getText().toString(), secret);

		// unlock: another tag is refused, the same tag unlocks at once
		A_MasterPassword.timerTask.run();
		controller = open(false);
		screen = controller.get();
		// The unlock spinner starts on the tag method chosen when the key was set.
		assertEquals(A_MasterPassword.AUTH_YUBI, ((Spinner) screen.findViewById(R.id.master_password_auth_spin)).getSelectedItemPosition());
		final int toasts = ShadowToast.shownToastCount();
		controller.newIntent(tagDiscovered((byte) 2));
		// A tag with other content gets only a toast, and the screen stays open.
		until(() -> ShadowToast.shownToastCount() > toasts);
		assertFalse(screen.isFinishing());
		controller.newIntent(tagDiscovered((byte) 1));
		// screen is reassigned above, so the lambda needs this final copy.
		final A_MasterPassword unlocking = screen;
		until(unlocking::isFinishing);
		assertEquals(secret, shadowOf(screen).getResultIntent().getStringExtra("ret_string"));
		assertEquals(secret, A_MasterPassword.notifyBindFailed());
		// The first four bytes of the key file the screen names are compared with a fixed prefix.
		assertTrue(Arrays.equals(new byte[] { 0, 0, 0, 1 }, Arrays.copyOf(java.nio.file.Files.readAllBytes(A_MasterPassword.getKeyFile(screen).toPath()), 4)));
	}
}

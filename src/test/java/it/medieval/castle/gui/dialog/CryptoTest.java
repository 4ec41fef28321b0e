/*
 * Robolectric tests of storing a password with Crypto.encrypt and reading it back with
 * Crypto.decrypt, with and without a master key. The stored text has three ';'-separated parts and
 * does not contain the password.
 */
package it.medieval.castle.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

	@Test
	public void aPasswordEncryptedWithTheMasterKeyComesBackOnlyWithThatKey() throws Exception {
		final String stored = Crypto.encrypt(true, "master-key", "s3cret");
		// Three parts, and the password itself never appears in them.
		assertEquals(3, stored.split(";").length);
		assertTrue(!stored.contains("s3cret"));
		assertEquals("s3cret", Crypto.decrypt("master-key", stored));
		// the salt is random: the same password is stored differently each time
		assertNotEquals(stored, Crypto.encrypt(true, "master-key", "s3cret"));
		// Any exception is accepted here; the test only requires that decrypting with another key
		// does not give the password back.
		try {
			Crypto.decrypt("other-key", stored);
			fail("a wrong key must not give the password");
		} catch (Exception expected) {
		}
	}

	@Test
	public void withoutAMasterKeyThePasswordIsStoredPlainWithItsCheck() throws Exception {
		final String stored = Crypto.encrypt(true, null, "s3cret");
		// Without a master key the stored text begins with "plain;".
		assertTrue(stored.startsWith("plain;"));
		assertEquals("s3cret", Crypto.decrypt(null, stored));
		final String[] parts = stored.split(";");
		try {
			// The first two parts are kept and only the third is replaced by Base64 of another
			// text; decrypt must then raise DigestException, because the text no longer matches
			// its check.
			Crypto.decrypt(null, parts[0] + ";" + parts[1] + ";" + android.util.Base64.encodeToString("other".getBytes(), android.util.Base64.NO_WRAP));
			fail("a changed text must fail its check");
		} catch (java.security.DigestException expected) {
		}
	}
}

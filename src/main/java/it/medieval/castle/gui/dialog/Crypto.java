/*
 * Packs a string into a three-part, semicolon-separated Base64 record and unpacks it again.
 * encrypt either AES-encrypts the bytes under a key derived from the password and a random salt,
 * or stores them as Base64 marked plain when AES is off or no password is given. Both forms keep
 * the MD5 of the plain bytes as the middle part. decrypt reverses either form and compares the MD5
 * of the recovered bytes with that middle part, throwing DigestException on a mismatch.
 * createCipher and digest are the helpers both directions share.
 */
package it.medieval.castle.gui.dialog;

import android.util.Base64;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
	/**
	 * Returns the middle token of a three-part record, which encrypt fills with the MD5 digest;
	 * null, empty text or any other token count returns the input unchanged.
	 */
	public static final String extractPayload(String text) {
		if ((text != null) && !text.isEmpty()) {
			final String[] tokens = text.split(";");

			if (tokens.length == 3) {
				return tokens[1];
			}
		}

		return text;
	}

	// Data is stored as "salt;md5;ciphertext" or "plain;md5;text", each part Base64 encoded.
	public static final String decrypt(String password, String text) throws DigestException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Null or empty text is returned as is; otherwise the first token picks the AES or plain
		// branch.
		if ((text != null) && !text.isEmpty()) {
			final String[] tokens = text.split(";");

			if (tokens.length != 3) {
				throw new IllegalArgumentException("Wrong data format.");
			} else if (!"plain".equals(tokens[0])) {
				final byte[] salt = Base64.decode(tokens[0], Base64.NO_WRAP);
				final byte[] iv = Base64.decode(tokens[1], Base64.NO_WRAP);
				final byte[] encrypted = Base64.decode(tokens[2], Base64.NO_WRAP);
				// In the AES form the stored MD5 also serves as the CBC IV, so it must decode to
				// 16 bytes or cipher init throws.
				final Cipher cipher = createCipher(Cipher.DECRYPT_MODE, password, salt, iv);
				final byte[] plain = cipher.doFinal(encrypted);

				// CBC decryption does not check the IV itself, so the recomputed MD5 of the output
				// is compared with it to catch a wrong password or altered data; a wrong key can
				// also fail earlier in doFinal with BadPaddingException.
				if (!Arrays.equals(digest("MD5", plain), iv)) {
					throw new DigestException("AES: Invalid hash value.");
				} else {
					// new String uses the platform default charset, the same one getBytes uses in
					// encrypt.
					text = new String(plain);
				}
			} else {
				final byte[] hash = Base64.decode(tokens[1], Base64.NO_WRAP);
				final byte[] plain = Base64.decode(tokens[2], Base64.NO_WRAP);
				if (!Arrays.equals(hash, digest("MD5", plain))) {
					throw new DigestException("B64: Invalid hash value.");
				} else {
					text = new String(plain);
				}
			}
		}

		return text;
	}

	public static final String encrypt(boolean useAes, String password, String plain) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if ((plain != null) && !plain.isEmpty()) {
			// Falls back to the plain form when AES is off or the password is null or empty; null
			// or empty input is returned unchanged.
			if (useAes && (password != null) && !password.isEmpty()) {
				final byte[] data = plain.getBytes();

				// A fresh 32-byte salt on each call gives a different derived key each time, even
				// for the same password.
				final byte[] salt = new byte[32];
				final SecureRandom random = new SecureRandom();
				random.nextBytes(salt);

				// The 16-byte MD5 of the plaintext is both the IV and the check value that decrypt
				// reads back.
				final byte[] iv = digest("MD5", data);
				final Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, password, salt, iv);

				final byte[] encrypted = cipher.doFinal(data);

				// Example layout: a 44-character salt, a 24-character IV, then the ciphertext,
				// which PKCS5 pads to a multiple of 16 bytes (5 input bytes give 16 bytes, or 24
				// characters).
				plain = new StringBuffer().append(Base64.encodeToString(salt, Base64.NO_WRAP)).append(";").append(Base64.encodeToString(iv, Base64.NO_WRAP)).append(";").append(Base64.encodeToString(encrypted, Base64.NO_WRAP)).toString();
			} else {
				final byte[] data = plain.getBytes();
				final byte[] digest = digest("MD5", data);
				plain = new StringBuffer().append("plain").append(";").append(Base64.encodeToString(digest, Base64.NO_WRAP)).append(";").append(Base64.encodeToString(data, Base64.NO_WRAP)).toString();
			}
		}

		return plain;
	}

	private final static javax.crypto.Cipher createCipher(int mode, String password, byte[] salt, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		final javax.crypto.Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		final IvParameterSpec spec = new IvParameterSpec(iv);

		// PBKDF2 with HMAC-SHA1, 512 iterations and 256 output bits gives a 32-byte AES key; the
		// same password and salt always yield the same key, which decrypt depends on.
		final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 512, 256);
		final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		final byte[] raw = keyFactory.generateSecret(keySpec).getEncoded();
		final SecretKeySpec key = new SecretKeySpec(raw, "AES");

		cipher.init(mode, key, spec);

		return cipher;
	}

	public static final byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
		final MessageDigest md = MessageDigest.getInstance(algorithm);

		// A null input digests zero bytes instead of failing.
		if (data != null) {
			md.update(data);
		}

		return md.digest();
	}
}

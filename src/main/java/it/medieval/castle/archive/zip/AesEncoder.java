package it.medieval.castle.archive.zip;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Encrypting side of the AES entry format; a fresh random salt is drawn on each initEncryption.
 */
final class AesEncoder extends AesCipherBase
{
	private final Random random;
	
	public AesEncoder(int keyLength)
	{
		super(keyLength);
		
		random = new SecureRandom();
	}
	
	public final void initEncryption(String password)
	{
		// A - Preparing the auth/sym keys
		int saltLenght      = keyBits >>> 4;
		// Salt length is keyBits / 16 bytes, e.g. 16 for 256-bit, the same as
		// AesExtraField.saltSize.
		salt                = new byte[saltLenght];
		random.nextBytes(salt);
		
		byte[] pkeyval = password.getBytes();
		c.b.a.h pbe = new c.b.a.c.a_2();
		pbe.a(pkeyval, salt);
		int keysize = (keyBits << 1) + 16;
		keyMaterial = pbe.a(keysize); // 2 x 128 + 16 => 128 bit aes ;; 2 x 256 + 16 => 256 bit aes. 16 => 16bit password verifier
		
		byte[] tmp = ((c.b.a.f.a_2) keyMaterial).a();
		encryptionKey = new byte[keyBytes];                            // Symmetric key
		System.arraycopy(tmp, 0, encryptionKey, 0, keyBytes);
		authKey = new byte[keyBytes];                                  // Authentication key
		System.arraycopy(tmp, keyBytes, authKey, 0, keyBytes);
		passwordVerifier = new byte[2];                                // Password verifier
		System.arraycopy(tmp, keyBytes << 1, passwordVerifier, 0, 2);

		// B - Create the stream cipher and MAC for later use
		pbe.a(pkeyval, salt);
		keyMaterial = pbe.a(keyBits);
		mac = new c.b.a.d.a_2(new c.b.a.a.b_2());
		mac.a(new c.b.a.f.a_2(authKey));
		
		cipher = new c.b.a.e.a_2(new c.b.a.b.a_2());
		blockSize = cipher.a();
		
		// Init the counter (nonce)
		initCounter();
	}
	
	/**
	 * Each chunk starts a new counter value. Only the last call of an entry may pass a length that
	 * is not a multiple of blockSize, or reader and writer keystreams diverge.
	 */
	public final void encrypt(byte[] buffer, int buflen)
	{
		int    offset = 0;
		int    len;
		
		// Encrypt/MAC it
		while (buflen > 0)
		{
			c.b.a.f.b_2 params = new c.b.a.f.b_2(keyMaterial, nextCounter());
			len = (buflen >= blockSize) ? blockSize : buflen;

			cipher.a(true, params);

			cipher.a(buffer, offset, buffer, offset);

			// The MAC covers the ciphertext, matching AesDecoder, which MACs before decrypting.
			mac.a(buffer, offset, len);
			
			offset += len;
			buflen -= len;
		}
	}
	
	/**
	 * Returns the internal array, set only after initEncryption.
	 */
	public final byte[] getSalt()
	{
		return salt;
	}
	
	public final byte[] getPasswordVerifier()
	{
		return passwordVerifier;
	}
	
	public final byte[] getAuthCode()
	{
		// Gathering auth code
		byte[] dig = new byte[mac.a()];
		(mac).a(dig);
		
		// Leave only the 10 left-most bytes
		byte[] autCode = new byte[AesDecoder.ENTRY_DIGEST_AUTHLEN];
		System.arraycopy(dig, 0, autCode, 0, AesDecoder.ENTRY_DIGEST_AUTHLEN);
		
		return autCode;
	}
}

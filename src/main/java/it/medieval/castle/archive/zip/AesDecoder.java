package it.medieval.castle.archive.zip;

import it.medieval.castle.util.WrongPasswordException;

import java.util.Arrays;

final class AesDecoder extends AesCipherBase
{
	public final static int VERIFIER_SIZE      = 2; // Bytes
	
	public final static int ENTRY_DIGEST_AUTHLEN = 10; // Bytes
	
	public AesDecoder(int keyLength)
	{
		super(keyLength);
	}
	
	/**
	 * Derives the keys from the password and salt, and throws WrongPasswordException when the
	 * derived verifier differs from the stored one. Then it prepares the cipher, MAC and counter.
	 */
	public final void initDecryption(String password, byte[] _salt, byte[] _verifier) throws WrongPasswordException
	{
		salt = _salt;
		
		// A - Preparing the auth/sym keys
		byte[] pkeyval = password.getBytes();
		c.b.a.h pbe = new c.b.a.c.a_2();
		pbe.a(pkeyval, _salt);
		// For 256-bit AES: 2 * 256 + 16 = 528 bits, that is 66 bytes.
		int keysize = (keyBits << 1) + 16; // Two keys plus the 16 bit password verifier
		keyMaterial = pbe.a(keysize);
		
		byte[] tmp = ((c.b.a.f.a_2) keyMaterial).a();
		encryptionKey = new byte[keyBytes];                            // Symmetric key
		System.arraycopy(tmp, 0, encryptionKey, 0, keyBytes);
		authKey = new byte[keyBytes];                                  // Authentication key
		System.arraycopy(tmp, keyBytes, authKey, 0, keyBytes);
		passwordVerifier = new byte[VERIFIER_SIZE];                    // Password verifier
		// The verifier follows both keys, at offset 2 * keyBytes, e.g. 64 for 256-bit.
		System.arraycopy(tmp, keyBytes << 1, passwordVerifier, 0, VERIFIER_SIZE);

		if (!Arrays.equals(passwordVerifier, _verifier))
			throw new WrongPasswordException("ZipReader->initAESDecryption) Given password is not valid!");
		
		// B - Create the stream cipher and MAC for later use
		pbe.a(pkeyval, _salt);
		keyMaterial = pbe.a(keyBits);
		mac = new c.b.a.d.a_2(new c.b.a.a.b_2());
		mac.a(new c.b.a.f.a_2(authKey));
		
		cipher = new c.b.a.e.a_2(new c.b.a.b.a_2());
		blockSize = cipher.a();
		
		// Init the counter (nonce)
		initCounter();
	}
	
	/**
	 * The counter carries over between calls, so buffers must arrive in stream order. A partial
	 * chunk still consumes a whole counter value.
	 */
	public final void decrypt(byte[] buffer, int buflen)
	{
		int    offset = 0;
		int    len;
		
		// Decrypt/MAC it
		while (buflen > 0)
		{
			c.b.a.f.b_2 params = new c.b.a.f.b_2(keyMaterial, nextCounter());
			len = (buflen >= blockSize) ? blockSize : buflen;
			
			// MAC the encrypted data, then decrypt it in place
			cipher.a(false, params);
			mac.a(buffer, offset, len);
			cipher.a(buffer, offset, buffer, offset);

			offset += len;
			buflen -= len;
		}
	}
	
	/**
	 * Call only after all data has been decrypted, since the MAC must have seen every ciphertext
	 * byte.
	 */
	public final byte[] getAuthCode()
	{	
		// Gathering auth code
		byte[] dig = new byte[mac.a()];
		(mac).a(dig);
		
		// Leave only the 10 left-most bytes
		byte[] autCode = new byte[ENTRY_DIGEST_AUTHLEN];
		System.arraycopy(dig, 0, autCode, 0, ENTRY_DIGEST_AUTHLEN);
		
		return autCode;
	}
}

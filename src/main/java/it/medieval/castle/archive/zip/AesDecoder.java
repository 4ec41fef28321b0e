/*
 * Rebuilds the keys for one AES-encrypted entry from a password and the stored salt, and rejects
 * the password when the derived verifier differs from the stored one. It then decrypts ciphertext
 * block by block while feeding each block to an HMAC-SHA1. initDecryption must run first. decrypt
 * takes every chunk in order, since the block counter carries over between calls, and getAuthCode
 * finalizes the MAC after the last chunk.
 */
package it.medieval.castle.archive.zip;

import it.medieval.castle.util.WrongPasswordException;

import java.util.Arrays;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

final class AesDecoder extends AesCipherBase
{
	public final static int VERIFIER_SIZE      = 2; // Bytes
	
	public final static int ENTRY_DIGEST_AUTHLEN = 10; // Bytes
	
	public AesDecoder(int keyLength)
	{
		super(keyLength);
	}
	
	public final void initDecryption(String password, byte[] _salt, byte[] _verifier) throws WrongPasswordException
	{
		salt = _salt;
		
		// A - Preparing the auth/sym keys
		byte[] pkeyval = password.getBytes();
		PBEParametersGenerator pbe = new PKCS5S2ParametersGenerator();
		pbe.init(pkeyval, _salt, 1000);
		// Sizes are in bits. For a 256-bit key this is 528 bits, or 66 bytes: 32 for encryption,
		// 32 for authentication and 2 for the verifier.
		int keysize = (keyBits << 1) + 16; // Two keys plus the 16 bit password verifier
		keyMaterial = pbe.generateDerivedParameters(keysize);
		
		byte[] tmp = ((KeyParameter) keyMaterial).getKey();
		encryptionKey = new byte[keyBytes];                            // Symmetric key
		System.arraycopy(tmp, 0, encryptionKey, 0, keyBytes);
		authKey = new byte[keyBytes];                                  // Authentication key
		System.arraycopy(tmp, keyBytes, authKey, 0, keyBytes);
		passwordVerifier = new byte[VERIFIER_SIZE];                    // Password verifier
		System.arraycopy(tmp, keyBytes << 1, passwordVerifier, 0, VERIFIER_SIZE);

		// A different password gives different key material and so a different verifier; throwing
		// here keeps decrypt from running with wrong keys.
		if (!Arrays.equals(passwordVerifier, _verifier))
			throw new WrongPasswordException("ZipReader->initAESDecryption) Given password is not valid!");
		
		// B - Create the stream cipher and MAC for later use
		pbe.init(pkeyval, _salt, 1000);
		// PBKDF2 with the same password, salt and iteration count yields the same leading bytes,
		// so this key equals encryptionKey.
		keyMaterial = pbe.generateDerivedParameters(keyBits);
		mac = new HMac(new SHA1Digest());
		mac.init(new KeyParameter(authKey));
		
		cipher = new SICBlockCipher(new AESEngine());
		blockSize = cipher.getBlockSize();
		
		// Init the counter (nonce)
		initCounter();
	}
	
	public final void decrypt(byte[] buffer, int buflen)
	{
		int    offset = 0;
		int    len;
		
		// Decrypt/MAC it
		while (buflen > 0)
		{
			// Each block re-initializes the cipher with a fresh counter, so the position in the
			// stream is kept only in the counter, not in the cipher.
			ParametersWithIV params = new ParametersWithIV(keyMaterial, nextCounter());
			len = (buflen >= blockSize) ? blockSize : buflen;
			
			// MAC the encrypted data, then decrypt it in place
			cipher.init(false, params);
			mac.update(buffer, offset, len);
			cipher.processBlock(buffer, offset, buffer, offset);

			offset += len;
			buflen -= len;
		}
	}
	
	public final byte[] getAuthCode()
	{	
		// Gathering auth code
		byte[] dig = new byte[mac.getMacSize()];
		mac.doFinal(dig, 0);
		
		// Leave only the 10 left-most bytes
		byte[] autCode = new byte[ENTRY_DIGEST_AUTHLEN];
		System.arraycopy(dig, 0, autCode, 0, ENTRY_DIGEST_AUTHLEN);
		
		return autCode;
	}
}

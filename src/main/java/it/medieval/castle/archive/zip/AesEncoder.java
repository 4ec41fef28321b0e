/*
 * Mirrors the decoder for writing. It draws a random salt and derives the encryption key,
 * authentication key and password verifier from the password. It then encrypts buffers in place
 * with AES in counter mode and MACs the resulting ciphertext. The caller writes the salt and
 * verifier ahead of the data, passes every chunk to encrypt in order, and reads the 10-byte auth
 * code once at the end.
 */
package it.medieval.castle.archive.zip;

import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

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
		// The salt is keyBits/16 bytes: 8 for 128-bit, 12 for 192-bit and 16 for 256-bit keys. It
		// comes from SecureRandom, so each entry gets its own keys.
		salt                = new byte[saltLenght];
		random.nextBytes(salt);
		
		byte[] pkeyval = password.getBytes();
		PBEParametersGenerator pbe = new PKCS5S2ParametersGenerator();
		pbe.init(pkeyval, salt, 1000);
		int keysize = (keyBits << 1) + 16;
		keyMaterial = pbe.generateDerivedParameters(keysize); // 2 x 128 + 16 => 128 bit aes ;; 2 x 256 + 16 => 256 bit aes. 16 => 16bit password verifier
		
		byte[] tmp = ((KeyParameter) keyMaterial).getKey();
		encryptionKey = new byte[keyBytes];                            // Symmetric key
		System.arraycopy(tmp, 0, encryptionKey, 0, keyBytes);
		authKey = new byte[keyBytes];                                  // Authentication key
		System.arraycopy(tmp, keyBytes, authKey, 0, keyBytes);
		passwordVerifier = new byte[2];                                // Password verifier
		System.arraycopy(tmp, keyBytes << 1, passwordVerifier, 0, 2);

		// B - Create the stream cipher and MAC for later use
		pbe.init(pkeyval, salt, 1000);
		keyMaterial = pbe.generateDerivedParameters(keyBits);
		mac = new HMac(new SHA1Digest());
		mac.init(new KeyParameter(authKey));
		
		cipher = new SICBlockCipher(new AESEngine());
		blockSize = cipher.getBlockSize();
		
		// Init the counter (nonce)
		initCounter();
	}
	
	public final void encrypt(byte[] buffer, int buflen)
	{
		int    offset = 0;
		int    len;
		
		// Encrypt/MAC it
		while (buflen > 0)
		{
			ParametersWithIV params = new ParametersWithIV(keyMaterial, nextCounter());
			len = (buflen >= blockSize) ? blockSize : buflen;

			cipher.init(true, params);

			cipher.processBlock(buffer, offset, buffer, offset);

			// The MAC runs after encryption, so it covers the ciphertext exactly as the decoder
			// MACs it before decrypting; swapping the two steps would break verification.
			mac.update(buffer, offset, len);
			
			offset += len;
			buflen -= len;
		}
	}
	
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
		byte[] dig = new byte[mac.getMacSize()];
		// This must come after the last encrypt call, because finishing the MAC here ends the
		// running digest over the ciphertext.
		mac.doFinal(dig, 0);
		
		// Leave only the 10 left-most bytes
		byte[] autCode = new byte[AesDecoder.ENTRY_DIGEST_AUTHLEN];
		System.arraycopy(dig, 0, autCode, 0, AesDecoder.ENTRY_DIGEST_AUTHLEN);
		
		return autCode;
	}
}

/*
 * Holds the key sizes, derived keys, AES counter-mode cipher, HMAC and block counter that the AES
 * encoder and decoder share; a subclass derives the keys, then calls initCounter before using
 * nextCounter for each block.
 */
package it.medieval.castle.archive.zip;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;

class AesCipherBase
{
	public final int    keyBits;
	
	public final int    keyBytes;
	
	protected CipherParameters keyMaterial;
	
	protected SICBlockCipher   cipher;
	
	protected HMac             mac;
	
	protected int          blockSize;
	
	private byte[]         counter;
	
	protected byte[]       salt;
	
	protected byte[]       encryptionKey;
	
	protected byte[]       authKey;
	
	protected byte[]       passwordVerifier;
	
	public AesCipherBase(int _keyBits)
	{
		keyBits = _keyBits;
		keyBytes = _keyBits >>> 3; // Bits to bytes
	}
	
	protected final void initCounter()
	{
		counter = new byte[16];
	}
	
	protected final byte[] nextCounter()
	{
		int e;
		// The counter starts as all zero bytes, so the first block gets counter 1. The same array
		// is returned on every call.
		for (e = 0; ++counter[e] == 0; e++)
			/* Little-endian increment: carry on while a byte wraps around to "0" */;
		return counter;
	}
}

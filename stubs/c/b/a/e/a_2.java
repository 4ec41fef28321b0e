/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * SICBlockCipher (CTR mode). Hands on to bcprov-jdk18on. */
package c.b.a.e;

import org.bouncycastle.crypto.modes.SICBlockCipher;

public class a_2 extends SICBlockCipher
{
	public a_2(c.b.a.b.a_2 engine)
	{
		super(engine);
	}

	/** getBlockSize() */
	public int a()
	{
		return getBlockSize();
	}

	/** init(forEncryption, parameters) */
	public void a(boolean forEncryption, c.b.a.b_2 parameters)
	{
		init(forEncryption, parameters);
	}

	/** processBlock(in, inOff, out, outOff) */
	public int a(byte[] in, int inOff, byte[] out, int outOff)
	{
		return processBlock(in, inOff, out, outOff);
	}
}

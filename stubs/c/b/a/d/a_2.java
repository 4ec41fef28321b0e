/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * HMac. Hands on to bcprov-jdk18on. */
package c.b.a.d;

import org.bouncycastle.crypto.macs.HMac;

public class a_2 extends HMac
{
	public a_2(c.b.a.a.b_2 digest)
	{
		super(digest);
	}

	/** init(key) */
	public void a(c.b.a.b_2 key)
	{
		init(key);
	}

	/** update(in, off, len) */
	public void a(byte[] in, int off, int len)
	{
		update(in, off, len);
	}

	/** getMacSize() */
	public int a()
	{
		return getMacSize();
	}

	/** doFinal(out, 0) */
	public int a(byte[] out)
	{
		return doFinal(out, 0);
	}
}

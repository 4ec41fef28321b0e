/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * KeyParameter. Hands on to bcprov-jdk18on. */
package c.b.a.f;

import org.bouncycastle.crypto.params.KeyParameter;

public class a_2 extends KeyParameter implements c.b.a.b_2
{
	public a_2(byte[] key)
	{
		super(key);
	}

	/** getKey() */
	public byte[] a()
	{
		return getKey();
	}
}

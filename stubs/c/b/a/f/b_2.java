/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * ParametersWithIV. Hands on to bcprov-jdk18on. */
package c.b.a.f;

import org.bouncycastle.crypto.params.ParametersWithIV;

public class b_2 extends ParametersWithIV implements c.b.a.b_2
{
	public b_2(c.b.a.b_2 parameters, byte[] iv)
	{
		super(parameters, iv);
	}
}

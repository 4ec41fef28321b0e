/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * PKCS5S2ParametersGenerator (PBKDF2 with HMAC-SHA1). Hands on to bcprov-jdk18on. */
package c.b.a.c;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;

public class a_2 extends c.b.a.h
{
	public a_2()
	{
		super(new PKCS5S2ParametersGenerator());
	}
}

/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * PBEParametersGenerator. Hands on to bcprov-jdk18on. */
package c.b.a;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class h
{
	private final PBEParametersGenerator generator;

	protected h(PBEParametersGenerator generator)
	{
		this.generator = generator;
	}

	/** init(password, salt, 1000): WinZip AES derives its keys with 1000 PBKDF2 iterations. */
	public void a(byte[] password, byte[] salt)
	{
		generator.init(password, salt, 1000);
	}

	/** generateDerivedParameters(bits), as a key parameter. */
	public b_2 a(int keyBits)
	{
		return new c.b.a.f.a_2(((KeyParameter) generator.generateDerivedParameters(keyBits)).getKey());
	}
}

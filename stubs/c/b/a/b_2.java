/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * CipherParameters. Hands on to bcprov-jdk18on. */
package c.b.a;

public interface b_2 extends org.bouncycastle.crypto.CipherParameters
{
}

/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * AESEngine. Hands on to bcprov-jdk18on. */
package c.b.a.b;

import org.bouncycastle.crypto.engines.AESEngine;

public class a_2 extends AESEngine
{
}

/* Stand-in for an obfuscated Bouncy Castle lightweight-crypto class (c.b.a = org.bouncycastle.crypto):
 * SHA1Digest. Hands on to bcprov-jdk18on. */
package c.b.a.a;

import org.bouncycastle.crypto.digests.SHA1Digest;

public class b_2 extends SHA1Digest
{
}

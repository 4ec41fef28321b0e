/*
 * Returns the digest of the input under the named MessageDigest algorithm, or null when the
 * algorithm is unknown or anything else fails.
 */
package it.medieval.castle.gui.security;

import java.security.MessageDigest;

final class Digests {
    public static final byte[] digest(String algorithm, byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);

            md.update(input);
            return md.digest();
        }
        catch (Throwable e) {
            return null;
        }
    }
}

package b.d;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Stand-in for the SMB credentials under their obfuscated name: holds jCIFS's anonymous
 * NtlmPasswordAuthentication (jcifs 1.3.17).
 */
public final class u {
    private u() { }

    public static final NtlmPasswordAuthentication d = NtlmPasswordAuthentication.ANONYMOUS;
}

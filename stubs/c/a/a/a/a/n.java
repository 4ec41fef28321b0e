package c.a.a.a.a;

import org.apache.commons.net.ftp.FTPReply;

/**
 * Stand-in for the FTP reply-code tests under their obfuscated name: Apache Commons Net's FTPReply
 * (commons-net 3.13.0).
 */
public final class n {
    private n() { }
    public static boolean b(final int reply) { return FTPReply.isPositiveCompletion(reply); }
    public static boolean c(final int reply) { return FTPReply.isPositiveIntermediate(reply); }
}

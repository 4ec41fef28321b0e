package c.a.a.a.a;

import javax.net.ssl.SSLContext;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * Stand-in for the FTPS client under its obfuscated name: the FTP stand-in over Apache Commons Net's
 * FTPSClient (commons-net 3.13.0).
 */
public class o extends c_2 {

    public o(final boolean implicit, final SSLContext context) { super(new FTPSClient(implicit, context)); }

    public final void k(final String auth) { ((FTPSClient) ftp).setAuthValue(auth); }

    /** PBSZ 0, the only buffer size TLS allows. */
    public final void I() { call(() -> { ((FTPSClient) ftp).execPBSZ(0); return null; }); }

    public final void l(final String protection) { call(() -> { ((FTPSClient) ftp).execPROT(protection); return null; }); }
}

/*
 * Lists the secure protocol versions an FTPS server can use; ofIndex falls back to the first one
 * for an out-of-range index.
 */
package it.medieval.castle.gui.servers;

public enum FtpSslVersion {
    FTPS_TLSv1,
    FTPS_SSLv3;

    public final static FtpSslVersion ofIndex(final int idx) {
        final FtpSslVersion[] modes = FtpSslVersion.values();

        return ((idx >= 0) && (idx < modes.length)) ? modes[idx] : modes[0];
    }
}

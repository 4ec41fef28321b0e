/*
 * Lists the FTP transport modes; ofIndex maps a stored ordinal back and falls back to plain FTP
 * when the index is out of range.
 */
package it.medieval.castle.gui.servers;

public enum FtpMode {
    FTP,
    FTPS_IMPLICIT,
    FTPS_EXPLICIT_TLS,
    FTPS_EXPLICIT_SSL;

    public final static FtpMode ofIndex(final int idx) {
        final FtpMode[] modes = FtpMode.values();

        return ((idx >= 0) && (idx < modes.length)) ? modes[idx] : modes[0];
    }
}

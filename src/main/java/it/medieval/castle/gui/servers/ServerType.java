/*
 * Lists the server kinds; ofIndex returns null for an out-of-range index, and ServerJson then
 * returns no server.
 */
package it.medieval.castle.gui.servers;

public enum ServerType {
    NST_SAMBA,
    NST_FTP,
    NST_SFTP;

    public final static ServerType ofIndex(final int idx) {
        final ServerType[] types = ServerType.values();

        return ((idx >= 0) && (idx < types.length)) ? types[idx] : null;
    }
}

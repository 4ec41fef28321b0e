package it.medieval.castle.obex.bluetooth;

import it.medieval.castle.bluetooth.StringTemplates;

/**
 * Folder browsing session on a further OBEX target service.
 */
public final class FtpBrowser extends FolderBrowser {

    /**
     * Target UUID of this service.
     */
    private static final byte[] targetUuid =
            StringTemplates.hexToBytes("796135f0f0c511d809660800200c9a66");

    @Override
    public byte[] getTargetUuid() {
        // Every call and every instance share the same static array.
        return targetUuid;
    }
}

/*
 * Chooses an icon drawable resource for a network server by its type, returning 0 for null or
 * unlisted types.
 */
package it.medieval.castle.gui.filename;

import it.medieval.castle.gui.servers.FtpServer;
import it.medieval.castle.gui.servers.NetServer;

public final class IconMapper {

	public static final int iconFor(NetServer server) {
		if (server != null) {
			switch (server.getType()) {
			case NST_SFTP:
				return 2130837661;
			case NST_FTP:
				// The cast relies on any server reporting NST_FTP being an FtpServer; the secure
				// flag picks the other icon.
				return (((FtpServer) server).isSecure()) ? 2130837653 : 2130837652;
			case NST_SAMBA:
				return 2130837659;
			default:
				break;
			}
		}
		return 0;
	}
}

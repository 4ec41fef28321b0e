package it.medieval.castle.core.ssh.sftp;

import ch.ethz.ssh2.SFTPv3FileHandle;

/**
 * An open remote file, tied to the client that opened it.
 */
public final class SftpHandle {
	private final SftpClient client;
	final SFTPv3FileHandle handle;

	SftpHandle(final SftpClient client, final SFTPv3FileHandle handle) {
		this.client = client;
		this.handle = handle;
	}

	public final SftpClient getClient() {
		return this.client;
	}
}

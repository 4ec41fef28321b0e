package it.medieval.castle.core.ssh.sftp;

import ch.ethz.ssh2.SFTPv3FileAttributes;

/**
 * The attributes of a remote entry; each is null when the server did not send it. The modified
 * time is in seconds, as SFTP gives it.
 */
public final class SftpAttributes {
	public final Integer permissions;
	public final Long size;
	public final Integer modifiedTime;

	SftpAttributes(final SFTPv3FileAttributes attributes) {
		this.permissions = attributes.permissions;
		this.size = attributes.size;
		this.modifiedTime = attributes.mtime;
	}

	public final boolean isDirectory() {
		return (this.permissions != null) && ((this.permissions.intValue() & 0170000) == 040000);
	}
}

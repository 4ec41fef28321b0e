package it.medieval.castle.core.ssh.sftp;

/**
 * One entry of a remote directory listing.
 */
public final class SftpDirEntry {
	public final String name;
	public final SftpAttributes attributes;

	SftpDirEntry(final String name, final SftpAttributes attributes) {
		this.name = name;
		this.attributes = attributes;
	}
}

package it.medieval.castle.core.ssh.sftp;

import ch.ethz.ssh2.SFTPv3Client;
import ch.ethz.ssh2.SFTPv3DirectoryEntry;

import it.medieval.castle.util.CancelToken;

import java.io.IOException;
import java.util.Vector;

/**
 * The SFTP channel over a session (Ganymed SSH-2, SFTP version 3). Paths are remote paths; failures
 * throw IOException.
 */
public final class SftpClient {
	private final SFTPv3Client client;

	/** The version 0 takes the one that the library speaks (3). */
	public SftpClient(final SftpSession session, final byte version) throws IOException {
		this.client = new SFTPv3Client(session.connection);
	}

	public final void setEncoding(final String charset) throws IOException {
		this.client.setCharset(charset);
	}

	public final String canonicalize(final String path) throws IOException {
		return this.client.canonicalPath(path);
	}

	/** The attributes of the entry at path, a link followed. */
	public final SftpAttributes getAttributes(final String path) throws IOException {
		return new SftpAttributes(this.client.stat(path));
	}

	/** The attributes of what the path finally points at: stat follows every link itself. */
	public final SftpAttributes getLinkedAttributes(final String path) throws IOException {
		return getAttributes(path);
	}

	/** The entries of a directory, as far as the listing got before the token was cancelled. */
	public final Vector<SftpDirEntry> readDirectory(final String path, final CancelToken token) throws IOException {
		final Vector<SftpDirEntry> entries = new Vector<SftpDirEntry>();
		for (final SFTPv3DirectoryEntry entry : this.client.ls(path)) {
			if (CancelToken.isCancelledSafely(token)) break;
			entries.add(new SftpDirEntry(entry.filename, new SftpAttributes(entry.attributes)));
		}
		return entries;
	}

	public final SftpHandle openForRead(final String path) throws IOException {
		return new SftpHandle(this, this.client.openFileRO(path));
	}

	public final SftpHandle openForCreate(final String path) throws IOException {
		return new SftpHandle(this, this.client.createFile(path));
	}

	/** Reads up to 32768 bytes at offset; -1 at the end of the file. */
	public final int readBytes(final SftpHandle handle, final long offset, final byte[] buffer, final int start, final int length) throws IOException {
		return this.client.read(handle.handle, offset, buffer, start, length);
	}

	public final void closeHandle(final SftpHandle handle) throws IOException {
		this.client.closeFile(handle.handle);
	}

	public final void makeDirectory(final String path) throws IOException {
		this.client.mkdir(path, 0755);
	}

	public final void renameFile(final String from, final String to) throws IOException {
		this.client.mv(from, to);
	}

	public final void removeDirectory(final String path) throws IOException {
		this.client.rmdir(path);
	}

	public final void removeFile(final String path) throws IOException {
		this.client.rm(path);
	}

	public final void disconnect() {
		this.client.close();
	}
}

/*
 * Holds one Ganymed SSH-2 connection: build it for a host and port, set a host-key verifier if
 * wanted, connect, then authenticate by password or key. Failed authentication throws IOException
 * instead of returning false, and SftpClient opens its channel on the package-visible connection.
 */
package it.medieval.castle.core.ssh.sftp;

import ch.ethz.ssh2.Connection;

import java.io.File;
import java.io.IOException;

/**
 * One SSH connection (Ganymed SSH-2). The host-key verifier set before connect() is asked during
 * the key exchange; a failed authentication throws.
 */
public final class SftpSession {
	final Connection connection;
	private HostKeyVerifier verifier;

	public SftpSession(final String host, final int port) {
		this.connection = new Connection(host, port);
	}

	public final void setHostKeyVerifier(final HostKeyVerifier verifier) {
		this.verifier = verifier;
	}

	public final void connect() throws IOException {
		// The verifier is read once and adapted by method reference to the library's verifier
		// callback; without one, null is passed.
		final HostKeyVerifier check = this.verifier;
		this.connection.connect((check == null) ? null : check::verifyHostKey);
	}

	public final void authenticatePassword(final String user, final String password) throws IOException {
		if (!this.connection.authenticateWithPassword(user, password))
			throw new IOException("Password authentication failed.");
	}

	public final void authenticateWithKey(final String user, final File keyFile, final String passphrase) throws IOException {
		if (!this.connection.authenticateWithPublicKey(user, keyFile, passphrase))
			throw new IOException("Key file authentication failed.");
	}

	public final void close() {
		this.connection.close();
	}
}

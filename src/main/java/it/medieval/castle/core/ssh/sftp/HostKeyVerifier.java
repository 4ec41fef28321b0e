package it.medieval.castle.core.ssh.sftp;

/**
 * Decides whether the key that an SSH server shows is trusted; asked while the session connects.
 */
public interface HostKeyVerifier {
	boolean verifyHostKey(String hostname, int port, String algorithm, byte[] hostkey);
}

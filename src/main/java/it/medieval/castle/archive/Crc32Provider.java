/*
 * Registered by Crc32Digest.registerProvider so that MessageDigest algorithm CRC32 resolves to
 * Crc32Digest.
 */
package it.medieval.castle.archive;

import java.security.Provider;

final class Crc32Provider extends Provider
{
	public Crc32Provider()
	{
		super("CASTLE", 1.0, "CASTLE File Manager CRC32");
		put("MessageDigest.CRC32", Crc32Digest.class.getName());
	}
}

package it.medieval.castle.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class Crc32DigestTest {

	/** Job 6: "CRC32" as a MessageDigest, as A_Ambient registers it and ArchiveCrcWorker asks for it. */
	@Test
	public void registeredProviderGivesCrc32() throws Exception {
		Crc32Digest.registerProvider();
		final MessageDigest digest = MessageDigest.getInstance("CRC32");
		assertEquals("CASTLE", digest.getProvider().getName());
		digest.update("123456789".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[] {(byte)0xCB, (byte)0xF4, 0x39, 0x26}, digest.digest());
		// ArchiveCrcWorker keeps one digest for all entries: the next entry starts afresh.
		digest.update("123456789".getBytes(StandardCharsets.US_ASCII));
		assertArrayEquals(new byte[] {(byte)0xCB, (byte)0xF4, 0x39, 0x26}, digest.digest());
	}
}

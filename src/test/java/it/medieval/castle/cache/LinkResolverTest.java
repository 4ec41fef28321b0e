package it.medieval.castle.cache;

import static org.junit.Assert.*;

import it.medieval.castle.CoreFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkResolverTest {

	/** A shell link header with the given link flags, for a file target. */
	private static ByteBuffer header(final int linkFlags) {
		final ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(76).put(new byte[] { 1, 20, 2, 0, 0, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46 });
		return (ByteBuffer) b.putInt(linkFlags).putInt(0x20).position(76);
	}

	/** A shell link holding only a relative path, as Windows writes it, then the given tail. */
	private static void writeLink(final File file, final String relativePath, final byte[] tail) throws Exception {
		final ByteBuffer b = header(0x08 | 0x80);
		b.putShort((short) relativePath.length()).put(relativePath.getBytes(StandardCharsets.UTF_16LE));
		b.putInt(0).put(tail);
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.array(), 0, b.position()); }
	}

	/** A shell link holding only a link info: a local volume, its base path and the path suffix. */
	private static void writeLocalLink(final File file, final String basePath, final String suffix) throws Exception {
		final ByteBuffer b = header(0x02);
		final int suffixOffset = 48 + basePath.length() + 1;
		b.putInt(suffixOffset + suffix.length() + 1).putInt(28).putInt(1).putInt(28).putInt(48).putInt(0).putInt(suffixOffset);
		b.putInt(20).putInt(3).putInt(0).putInt(16).putInt(0);
		b.put((basePath + "\0" + suffix + "\0").getBytes(StandardCharsets.US_ASCII)).putInt(0);
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(b.array(), 0, b.position()); }
	}

	@Test
	public void shortcutsLeadToTheirTarget() throws Exception {
		final FileItem dir = CoreFixture.internal(CoreFixture.localPage(CoreFixture.start())).openChild("links", FileItem.NO, null);
		final File target = dir.createChild("target.txt", FileItem.NO, null).getLocalFile();
		// One trailing byte after the terminal block must not keep the shortcut from resolving.
		writeLink(new File(dir.getLocalFile(), "go.lnk"), ".\\target.txt", new byte[] { 0 });
		writeLink(new File(dir.getLocalFile(), "lost.lnk"), ".\\nowhere.txt", new byte[0]);
		// The target's name stands only in the suffix that follows the base path.
		writeLocalLink(new File(dir.getLocalFile(), "local.lnk"), "C:\\Users\\me\\links\\", "target.txt");
		try (FileOutputStream out = new FileOutputStream(new File(dir.getLocalFile(), "broken.lnk"))) { out.write(new byte[] { 1, 2, 3 }); }

		final FileItem go = dir.getChild("go.lnk", FileItem.YES, null);
		final FileItem resolved = LinkResolver.resolveItem(go, null);
		assertNotSame(go, resolved);
		assertEquals(target, resolved.getLocalFile());
		assertSame(go, resolved.getLink().target);
		assertTrue(resolved.getUriString().contains("go.lnk\ufdd0"));
		// Reopening the shortcut finds the resolution it left in the session cache.
		assertEquals(target, LinkResolver.resolveItem(go, null).getLocalFile());

		final FileItem lost = dir.getChild("lost.lnk", FileItem.YES, null);
		assertSame(lost, LinkResolver.resolveItem(lost, null));

		// Listings follow the shortcuts they can, and keep the others as they are.
		int followed = 0;
		for (FileItem item : dir.listChildren(true, false, null)) {
			if (item.getLink() != null) {
				followed++;
				assertEquals(target, item.getLocalFile());
			}
		}
		assertEquals(2, followed);
		assertEquals(5, dir.listChildren(true, false, null).size());
	}
}

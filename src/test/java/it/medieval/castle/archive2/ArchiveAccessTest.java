/*
 * Builds small archives with the zip, tar, gzip, bzip2, 7z and unzip tools or with the library's
 * own writers, opens them through a file system rooted at CoreFixture's local source, and checks
 * listing, content, metadata, CRC testing, passwords and failures. Every archive goes through
 * open(), which resolves the host file with local(), lists it with ArchiveTypes and falls back to
 * a handler when ArchiveAccess.tryOpen gives null; entries are then reached by relative path
 * through FileItem. The password prompt built in setUp shares the asked list and the answers array
 * with the tests, so a test sets answers before opening and reads asked afterwards. write() drives
 * any ArchiveWriter in the order openVolume, createEntry for each name, finish.
 */
package it.medieval.castle.archive2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.medieval.castle.CoreFixture;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.archive.ArchiveWriter;
import it.medieval.castle.archive.Crc32Digest;
import it.medieval.castle.archive.DataBlockSource;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.archive.StreamUtils;
import it.medieval.castle.archive.bzip2.Bzip2Writer;
import it.medieval.castle.archive.zip.ZipWriter;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gzip.GzipWriter;
import it.medieval.castle.tar.FileArchiveWriter;
import it.medieval.castle.tar.TarWriter;
import it.medieval.castle.util.WrongPasswordException;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Archives opened from a local item the way gui/worker/ArchiveOpenWorker and ArchiveScanWorker
 * join the classes; written the way gui/worker/ArchiveTask drives the writers; tested the way
 * ArchiveCrcWorker and FileCheckWorker do. Foreign archives are made by Debian's tools.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveAccessTest {

	/**
	 * A fresh folder for each test; it holds data, whose src tree is where run() works and beside
	 * which the archives are written.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Names the prompt was asked for, in order; a test clears it before the open whose prompts it
	 * counts.
	 */
	private final List<String> asked = new ArrayList<>();
	/**
	 * Replies the prompt gives, picked by the call's index; setting it before open() decides what
	 * the next archive's password prompts receive.
	 */
	private String[] answers = {};
	private AggregatorFileSystem fs;
	private File dir;

	/**
	 * 3600 bytes (18 per line times 200), enough to compress and long enough that offset 100 falls
	 * inside its stored data in testsCrcAndFindsACorruptEntry.
	 */
	private static final byte[] A = "alpha alpha alpha\n".repeat(200).getBytes(StandardCharsets.UTF_8);
	/**
	 * Six bytes; write() uses them for any name ending in b.txt.
	 */
	private static final byte[] B = "bravo\n".getBytes(StandardCharsets.UTF_8);

	@Before
	public void setUp() throws Exception {
		// The archive password prompt: the page's NameMapper, the AggregatorFileSystem's descriptor.
		fs = new AggregatorFileSystem(UUID.randomUUID(), null, null, (sink, name, index) -> {
			asked.add(name);
			return index < answers.length ? answers[index] : null;
		});
		// local() looks items up under this same source name, so the two strings must match.
		fs.addSource(CoreFixture.start(), "\ufdd0shd-sys");
		// Makes "CRC32" available to MessageDigest.getInstance, which check() uses.
		Crc32Digest.registerProvider();
		dir = tmp.newFolder("data");
		// The tools run inside src, so the entries they store are named dir/a.txt (holding A) and
		// b.txt (holding B).
		Files.createDirectories(new File(dir, "src/dir").toPath());
		Files.write(new File(dir, "src/dir/a.txt").toPath(), A);
		Files.write(new File(dir, "src/b.txt").toPath(), B);
	}

	// ---- helpers ----


	private void run(String... cmd) throws Exception {
		// Runs in src with stderr merged into stdout; the output is read fully before waitFor, and
		// it becomes the assertion message when the exit code is not 0.
		final Process p = new ProcessBuilder(cmd).directory(new File(dir, "src")).redirectErrorStream(true).start();
		final byte[] out = p.getInputStream().readAllBytes();
		assertEquals(String.join(" ", cmd) + ": " + new String(out), 0, p.waitFor());
	}

	/**
	 * Unlike run(), works from dir, where the archives are, and returns only standard output,
	 * which the tests compare with the expected entry bytes.
	 */
	private byte[] output(String... cmd) throws Exception {
		final Process p = new ProcessBuilder(cmd).directory(dir).start();
		final byte[] out = p.getInputStream().readAllBytes();
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
		return out;
	}

	private FileItem local(File file) throws Exception {
		// The source's paths are absolute paths without the leading slash, so /tmp/x/data/t.zip is
		// looked up as tmp/x/data/t.zip.
		return FileItem.itemOf(fs.getItem("\ufdd0shd-sys")).getChild(file.getAbsolutePath().substring(1), FileItem.YES, null);
	}

	/** FileBrowserFragment (the type from the item's category), ArchiveOpenWorker (listArchive, tryOpen), then ArchiveScanWorker (extractEntry, new ArchiveAccess). */
	private FileItem open(File file, ArchiveType type) throws Exception {
		final FileItem host = local(file);
		// The type derived from the item's category must match the caller's, so a wrong mapping
		// fails here rather than inside a handler.
		assertEquals(type, ArchiveTypes.getHotArchiveType(host.getSourceType()));
		final ItemList chain = ArchiveTypes.listArchive(host, type, null);
		// When tryOpen gives null, a handler extracts a fresh ItemChain over the same list and
		// must report itself open before its result is wrapped in an ArchiveAccess.
		ArchiveAccess access = ArchiveAccess.tryOpen(new ItemChain(chain));
		if (access == null) {
			final ArchiveHandler handler = ArchiveTypes.createHandler(type);
			final ItemChain dependChain = new ItemChain(chain);
			handler.extractEntry(dependChain, null);
			assertTrue(handler.isOpen());
			access = new ArchiveAccess(dependChain, handler);
		}
		// The access becomes the archive's root folder, under which entries are found by relative
		// path.
		return FileItem.itemOf(access);
	}

	private static List<String> names(FileItem folder) {
		final List<String> names = new ArrayList<>();
		for (FileItem item : folder.listChildren(false, false, null))
			names.add(item.getArchive().getName());
		Collections.sort(names);
		return names;
	}

	private static FileItem entry(FileItem root, String path) throws Exception {
		// A missing entry fails with its path as the message rather than a later
		// NullPointerException.
		final FileItem item = root.getChild(path, FileItem.YES, null);
		assertNotNull(path, item);
		return item;
	}

	private static byte[] read(FileItem root, String path) throws Exception {
		// Used both for content checks and, in the error tests, to make the password check happen.
		try (InputStream in = entry(root, path).openStream()) {
			return in.readAllBytes();
		}
	}

	/** FileCheckWorker.processFile and ArchiveCrcWorker.verifyChecksum: true when the entry tests fine. */
	private static boolean check(FileItem root, String path) throws Exception {
		final FileItem item = entry(root, path);
		final MessageDigest crc = MessageDigest.getInstance("CRC32");
		final InputStream in = item.openStream();
		// The buffer size is the entry's extra value 57344, which must be an Integer.
		final byte[] buffer = new byte[((Integer)item.getExtra(57344)).intValue()];
		// Reads to the end, feeding each chunk to the CRC32 digest registered in setUp.
		for (int n; (n = in.read(buffer)) > 0; )
			crc.update(buffer, 0, n);
		in.close();
		// Asked after close: when the stream yields a data block source, its getDigest is compared
		// with its getBytes and the running CRC is not used.
		final DataBlockSource block = StreamUtils.findDataBlockSource(in);
		if (block != null)
			return MessageDigest.isEqual(block.getDigest(), block.getBytes());
		// Otherwise the stored crc32, a Long, is cut to an int and laid out high byte first, the
		// order the digest returns: a stored 0xCBF43926 becomes CB F4 39 26, as "123456789" gives
		// in Crc32DigestTest.
		final int stored = ((Long)item.getArchive().get("crc32")).intValue();
		return MessageDigest.isEqual(crc.digest(), new byte[] {(byte)(stored >>> 24), (byte)(stored >>> 16), (byte)(stored >>> 8), (byte)stored});
	}

	/** As ArchiveTask: openVolume(count), createEntry(name, password, size, date, mode, level), finish. */
	private void write(ArchiveWriter writer, String password, int mode, int level, String... names) throws Exception {
		// The volume count is the number of names, directory entries included.
		writer.openVolume(names.length);
		for (String name : names) {
			// Names ending in a slash are directories with no data and size 0; names ending in
			// b.txt get B, all others A.
			final byte[] data = name.endsWith("/") ? null : (name.endsWith("b.txt") ? B : A);
			// Every entry gets the same date in milliseconds; when createEntry returns null
			// nothing is written for that name.
			final OutputStream out = writer.createEntry(name, password, data == null ? 0 : data.length, 1700000000000L, mode, level);
			if (out != null) {
				if (data != null) out.write(data);
				out.close();
			}
		}
		// Called only after the last entry's stream is closed.
		writer.finish();
	}

	// ---- job 1: open as a folder and list ----

	@Test
	public void opensZipTarGzipAndBzip2AsFolders() throws Exception {
		// The tools write to the parent, dir; gzip -k and bzip2 -k keep b.txt and leave
		// src/b.txt.gz and src/b.txt.bz2.
		run("zip", "-qr", "../t.zip", "dir", "b.txt");
		run("tar", "cf", "../t.tar", "dir", "b.txt");
		run("gzip", "-k", "b.txt");
		run("bzip2", "-k", "b.txt");
		// ZIP and TAR share the same expectations: two top-level names and one file inside dir.
		for (Object[] c : new Object[][] {{"t.zip", ArchiveType.AFT_ZIP}, {"t.tar", ArchiveType.AFT_TAR}}) {
			final FileItem root = open(new File(dir, (String)c[0]), (ArchiveType)c[1]);
			assertEquals(List.of("b.txt", "dir"), names(root));
			assertEquals(List.of("a.txt"), names(root.getChild("dir", FileItem.NO, null)));
			assertArrayEquals(A, read(root, "dir/a.txt"));
		}
		// A single-file compressed stream opens as a folder holding one entry, named b.txt here.
		final FileItem gz = open(new File(dir, "src/b.txt.gz"), ArchiveType.AFT_GZIP);
		assertEquals(List.of("b.txt"), names(gz));
		assertArrayEquals(B, read(gz, "b.txt"));
		final FileItem bz = open(new File(dir, "src/b.txt.bz2"), ArchiveType.AFT_BZIP2);
		assertEquals(List.of("b.txt"), names(bz));
		assertArrayEquals(B, read(bz, "b.txt"));
		// A TAR entry past 2 GiB, its data a hole in a sparse file but for the last byte.
		final File big = new File(dir, "big.tar");
		// Only the header is written, declaring 0x80000001 bytes (2 GiB plus one); the data is
		// taken to start at byte 512.
		try (OutputStream out = new FileOutputStream(big)) { TarWriter.beginEntry(out, "big.bin", 0x80000001L, 0L); }
		// The last data byte is at 512 + 0x80000000; the length then covers the data rounded up to
		// 512 bytes (0x80000200) plus 1024 zero bytes ending the archive, and the unwritten span
		// stays a hole.
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.seek(512 + 0x80000000L); f.write('x'); f.setLength(512 + 0x80000200L + 1024); }
		try (InputStream in = entry(open(big, ArchiveType.AFT_TAR), "big.bin").openStream()) {
			// Skipping 0x80000000 bytes lands on the last byte, so an entry size or offset kept in
			// 32 bits would not reach the 'x'.
			in.skipNBytes(0x80000000L);
			assertEquals('x', in.read());
		}
	}

	@Test
	public void opensSplitZipChain() throws Exception {
		// 200000 seeded random bytes barely compress, so -s 64k must split the archive.
		final byte[] big = new byte[200000];
		new Random(1).nextBytes(big);
		Files.write(new File(dir, "src/big.bin").toPath(), big);
		run("zip", "-q", "-s", "64k", "../split.zip", "big.bin", "b.txt");
		// split.z02 existing means the data spans at least three files; open() is handed only
		// split.zip, yet big.bin must read back whole.
		assertTrue(new File(dir, "split.z02").exists());
		final FileItem root = open(new File(dir, "split.zip"), ArchiveType.AFT_ZIP);
		assertEquals(List.of("b.txt", "big.bin"), names(root));
		assertArrayEquals(big, read(root, "big.bin"));
	}

	@Test
	public void opensGnuTarWithABinaryOwnerId() throws Exception {
		// an id above 7 octal digits: GNU tar stores it in base-256
		run("tar", "--format=gnu", "--owner=3000000", "-cf", "../uid.tar", "dir", "b.txt");
		// 3000000 exceeds 07777777 (2097151), the largest value seven octal digits hold.
		final FileItem root = open(new File(dir, "uid.tar"), ArchiveType.AFT_TAR);
		assertEquals(List.of("b.txt", "dir"), names(root));
		// The owner id is read back as a Long.
		assertEquals(3000000L, entry(root, "b.txt").getArchive().get("uid_int"));
	}

	// ---- jobs 2, 3 and 4: read entries (plain, ZIP 2.0, AES), metadata, test ----

	@Test
	public void readsEncryptedEntriesWithThePasswordRememberedPerArchive() throws Exception {
		run("zip", "-q", "-P", "secret1", "../zc.zip", "dir/a.txt");
		run("7z", "a", "-bd", "-tzip", "-mem=AES256", "-psecret2", "../aes.zip", "dir/a.txt");
		// One reply is enough: the second read must not prompt again.
		answers = new String[] {"secret1"};
		final FileItem zc = open(new File(dir, "zc.zip"), ArchiveType.AFT_ZIP);
		// The entry's extra value 57347 is FALSE before any read and TRUE once the password has
		// been accepted.
		assertEquals(Boolean.FALSE, entry(zc, "dir/a.txt").getExtra(57347));
		assertArrayEquals(A, read(zc, "dir/a.txt"));
		assertArrayEquals(A, read(zc, "dir/a.txt"));
		// Two reads, one prompt: the password is kept for the archive.
		assertEquals(1, asked.size());
		assertEquals(Boolean.TRUE, entry(zc, "dir/a.txt").getExtra(57347));

		// New answers and a cleared list, so the AES archive's prompts are counted on their own.
		answers = new String[] {"secret2"};
		asked.clear();
		final FileItem aes = open(new File(dir, "aes.zip"), ArchiveType.AFT_ZIP);
		assertArrayEquals(A, read(aes, "dir/a.txt"));
		assertTrue(check(aes, "dir/a.txt"));
		// The prompt receives the entry's path as its name.
		assertEquals(List.of("dir/a.txt"), asked);
		// The AES-256 entry reports 3 here, where showsEntryMetadata's unencrypted one reports 0.
		assertEquals(3, entry(aes, "dir/a.txt").getArchive().get("encryption_level"));
	}

	@Test
	public void showsEntryMetadata() throws Exception {
		run("zip", "-q", "../t.zip", "dir/a.txt");
		final FileProperties props = entry(open(new File(dir, "t.zip"), ArchiveType.AFT_ZIP), "dir/a.txt").getArchive();
		final CRC32 crc = new CRC32();
		crc.update(A);
		// crc32 is a Long equal to java.util.zip.CRC32 over A; uncompressed is A's length, 3600.
		assertEquals(crc.getValue(), props.get("crc32"));
		assertEquals((long)A.length, props.get("uncompressed"));
		// 8 is ZIP's deflate method, zip's default; only the number is compared, whatever its
		// boxed type.
		assertEquals(8, ((Number)props.get("compression_method")).intValue());
		assertEquals(0, props.get("encryption_level"));
	}

	@Test
	public void testsCrcAndFindsACorruptEntry() throws Exception {
		// -0 stores entries uncompressed, so a changed byte reaches the CRC as it is instead of
		// breaking inflation.
		run("zip", "-q", "-0", "../t.zip", "dir/a.txt", "b.txt");
		final File zip = new File(dir, "t.zip");
		// Checked while intact, so the later false comes from the change alone.
		assertTrue(check(open(zip, ArchiveType.AFT_ZIP), "dir/a.txt"));
		try (RandomAccessFile raf = new RandomAccessFile(zip, "rw")) {
			// Offset 100 lands in dir/a.txt, the first entry in the file and 3600 stored bytes
			// long.
			raf.seek(100);
			raf.write('#');
		}
		// Opened anew over the changed file; b.txt, stored after dir/a.txt, must still test fine.
		final FileItem root = open(zip, ArchiveType.AFT_ZIP);
		assertFalse(check(root, "dir/a.txt"));
		assertTrue(check(root, "b.txt"));
	}

	// ---- job 5: create, read back here and by a standard tool ----

	@Test
	public void createsZipStoredDeflatedAndEncrypted() throws Exception {
		// The directory entry comes first, then a file inside it and one at the top.
		final String[] names = {"dir/", "dir/a.txt", "b.txt"};
		// Four modes times two levels give eight archives, named w00.zip to w36.zip.
		for (int mode = 0; mode <= 3; mode++) {
			for (int level : new int[] {0, 6}) {
				// Only mode 0 at level 0 stays unencrypted; every other pair gets a password, such
				// as secret2 for mode 2.
				final String password = (mode == 0 && level == 0) ? null : "secret" + mode;
				final File file = new File(dir, "w" + mode + level + ".zip");
				write(new ZipWriter(file), password, mode, level, names);
				// Reset on each pass so the prompt supplies this archive's password.
				answers = new String[] {password};
				final FileItem root = open(file, ArchiveType.AFT_ZIP);
				assertArrayEquals(A, read(root, "dir/a.txt"));
				assertTrue(check(root, "b.txt"));
				// Each archive is also read by outside code: the JDK's ZipFile for the plain one,
				// unzip for mode 0 with a password, 7z for the other modes.
				if (password == null) {
					try (ZipFile z = new ZipFile(file)) {
						assertArrayEquals(A, z.getInputStream(z.getEntry("dir/a.txt")).readAllBytes());
					}
				} else if (mode == 0) {
					assertArrayEquals(A, output("unzip", "-p", "-P", password, file.getName(), "dir/a.txt"));
				} else {
					assertArrayEquals(A, output("7z", "x", "-so", "-p" + password, file.getName(), "dir/a.txt"));
				}
			}
		}
	}

	@Test
	public void createsTarGzipAndBzip2() throws Exception {
		// In UTF-8 this is 170 bytes (6 + 1 + 6 + 1 + 150 + 6), over ustar's 100-byte name field,
		// and neither slash splits it into a prefix of at most 155 bytes and a name of at most
		// 100.
		final String pax = "d\u00e9j\u00e0/\u65e5\u672c-" + "x".repeat(150) + "/a.txt";
		// Written to a plain TAR with no password, mode 0 and level 0.
		write(new FileArchiveWriter(new File(dir, "w.tar")), null, 0, 0, "dir/", "dir/a.txt", pax, "b.txt");
		write(new GzipWriter(new File(dir, "one.gz")), null, 0, 6, "b.txt");
		// Two names through GzipWriter give a compressed TAR, which tar xOzf reads dir/a.txt from.
		write(new GzipWriter(new File(dir, "w.tar.gz")), null, 0, 6, "dir/a.txt", "b.txt");
		write(new Bzip2Writer(new File(dir, "one.bz2")), null, 0, 6, "b.txt");
		write(new Bzip2Writer(new File(dir, "w.tar.bz2")), null, 0, 6, "dir/a.txt", "b.txt");

		assertArrayEquals(A, read(open(new File(dir, "w.tar"), ArchiveType.AFT_TAR), pax));
		assertArrayEquals(A, output("tar", "xOf", "w.tar", pax));
		assertArrayEquals(B, read(open(new File(dir, "one.gz"), ArchiveType.AFT_GZIP), "b.txt"));
		assertArrayEquals(B, output("gzip", "-dc", "one.gz"));
		assertArrayEquals(A, output("tar", "xOzf", "w.tar.gz", "dir/a.txt"));
		// bzip2 stores no file name, so the single entry is named after the archive without .bz2;
		// the gzip one above keeps b.txt.
		assertArrayEquals(B, read(open(new File(dir, "one.bz2"), ArchiveType.AFT_BZIP2), "one"));
		assertArrayEquals(B, output("bzip2", "-dc", "one.bz2"));
		assertArrayEquals(A, output("tar", "xOjf", "w.tar.bz2", "dir/a.txt"));
	}

	/** Whether the password gets past ZipCrypto's check byte of the zip's first entry, as ZipReader checks it with ZipCipher. */
	private static boolean passesCheck(final byte[] zip, final String password) {
		// Local header layout: 30 fixed bytes, then the name, whose length is at offsets 26–27,
		// and the extra field, whose length is at 28–29, both little-endian; the 12-byte
		// encryption header follows them.
		final int header = 30 + ((zip[26] & 0xff) | (zip[27] & 0xff) << 8) + ((zip[28] & 0xff) | (zip[29] & 0xff) << 8);
		// Copied, so decrypting in place leaves zip's own bytes for the comparison.
		final byte[] encHeader = java.util.Arrays.copyOfRange(zip, header, header + 12);
		// the cipher made from the password decrypts the 12-byte header in place
		ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(ArchiveAccessTest.class.getClassLoader(), "it.medieval.castle.archive.zip.ZipCipher"),
				ClassParameter.from(byte[].class, password.getBytes(Charset.forName("Windows-1252"))), ClassParameter.from(byte[].class, encHeader));
		// with a data descriptor (flag bit 3) the check is the time's high byte, else the CRC's
		return encHeader[11] == zip[((zip[6] & 8) != 0) ? 11 : 17];
	}

	// ---- error paths ----

	@Test
	public void wrongPasswordIsRefusedUntilThePromptIsCancelled() throws Exception {
		// The same password for a ZipCrypto archive made by zip and an AES-128 one made by 7z.
		run("zip", "-q", "-P", "secret1", "../zc.zip", "b.txt");
		run("7z", "a", "-bd", "-tzip", "-mem=AES128", "-psecret1", "../aes.zip", "b.txt");
		// two wrong passwords that ZipCrypto's check byte refuses: zip's header is random, and one
		// wrong password in 256 passes that byte (the stored entry then reads as garbage)
		final byte[] zc = Files.readAllBytes(new File(dir, "zc.zip").toPath());
		// Of four candidates, the first two that the check byte rejects are kept; they are
		// filtered against zc.zip only and the same pair is given to aes.zip.
		final String[] wrong = java.util.stream.Stream.of("wrong1", "wrong2", "wrong3", "wrong4").filter(w -> !passesCheck(zc, w)).limit(2).toArray(String[]::new);
		for (String name : new String[] {"zc.zip", "aes.zip"}) {
			// Each archive gets the two wrong answers; the third prompt then receives null.
			answers = wrong;
			asked.clear();
			try {
				read(open(new File(dir, name), ArchiveType.AFT_ZIP), "b.txt");
				fail(name);
			} catch (WrongPasswordException expected) {
				// Three prompts: two wrong replies and the null that ends the attempt.
				assertEquals(3, asked.size());
			}
		}
	}

	@Test
	public void refusedEntryNamesTheVersionItNeeds() throws Exception {
		final File file = new File(dir, "v45.zip");
		// Java's ZipOutputStream writes an ordinary entry, which the byte edits below then alter.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			out.putNextEntry(new ZipEntry("b.txt"));
			out.write(B);
		}
		// 'version needed' 45 (4.5) in the local and the central header; the end record gives the latter's offset
		final byte[] zip = Files.readAllBytes(file.toPath());
		// Offset 4 of the local header and offset 6 of the central header hold the version needed;
		// the central directory's offset is the end record's four-byte field at length−6, of which
		// only the low two bytes are read, enough for a file this small.
		zip[4] = zip[((zip[zip.length - 6] & 0xff) | (zip[zip.length - 5] & 0xff) << 8) + 6] = 45;
		Files.write(file.toPath(), zip);
		try {
			read(open(file, ArchiveType.AFT_ZIP), "b.txt");
			fail();
		} catch (Exception expected) {
			// The failure message must name the version as "(4.5)", 45 divided by ten.
			assertTrue(String.valueOf(expected), String.valueOf(expected.getMessage()).contains("(4.5)"));
		}
	}

	@Test
	public void truncatedArchivesDoNotOpen() throws Exception {
		run("zip", "-q", "../t.zip", "dir/a.txt", "b.txt");
		run("tar", "cf", "../t.tar", "dir/a.txt", "b.txt");
		for (Object[] c : new Object[][] {{"t.zip", ArchiveType.AFT_ZIP}, {"t.tar", ArchiveType.AFT_TAR}}) {
			final File file = new File(dir, (String)c[0]);
			try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
				// Cut to half the length plus one byte, so the ZIP loses its central directory at
				// the end and the TAR loses its later blocks.
				raf.setLength(raf.length() / 2 + 1);
			}
			final ArchiveHandler handler = ArchiveTypes.createHandler((ArchiveType)c[1]);
			try {
				// Either an exception or a normal return passes, as long as the handler does not
				// report itself open.
				handler.extractEntry(new ItemChain(ArchiveTypes.listArchive(local(file), (ArchiveType)c[1], null)), null);
				assertFalse(file.getName(), handler.isOpen());
			} catch (Exception expected) {
				assertFalse(file.getName(), handler.isOpen());
			}
		}
	}

	@Test
	public void readsLongAndNonAsciiNames() throws Exception {
		// 137 bytes in UTF-8: two accented letters of two bytes each, two CJK characters of three,
		// and 128 ASCII characters.
		final String name = "\u00e9t\u00e9-\u65e5\u672c-" + "y".repeat(120) + ".txt";
		Files.write(new File(dir, "src/" + name).toPath(), B);
		Files.write(new File(dir, "src/" + "z".repeat(130)).toPath(), B);
		// 130 characters exceed ustar's 100-byte name field.
		run("tar", "--format=gnu", "-cf", "../gnu.tar", "z".repeat(130));
		run("tar", "--format=pax", "-cf", "../pax.tar", name);
		// Java's ZipOutputStream writes names in UTF-8 by default and flags them as such.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(new File(dir, "utf8.zip").toPath()))) {
			out.putNextEntry(new ZipEntry(name));
			out.write(B);
		}
		// A legacy (CP437) header name with Info-ZIP's Unicode path extra (0x7075) beside it.
		final byte[] legacy = "\u00e9.txt".getBytes(Charset.forName("IBM437"));
		final byte[] unicode = name.getBytes(StandardCharsets.UTF_8);
		final Crc32Digest crc = new Crc32Digest();
		crc.update(legacy);
		// Crc32Digest used as a plain checksum: the Unicode path extra carries the CRC of the
		// header's own name bytes, tying the two names together.
		final int sum = (int)crc.getValue();
		final byte[] extra = new byte[9 + unicode.length];
		// Header id 0x7075 little-endian at 0–1, data size 5 + 137 = 142 at 2–3 (it fits one byte,
		// so byte 3 stays 0), version 1 at 4, the CRC little-endian at 5–8, then the UTF-8 name.
		extra[0] = 0x75; extra[1] = 0x70; extra[2] = (byte)(5 + unicode.length); extra[4] = 1;
		extra[5] = (byte)sum; extra[6] = (byte)(sum >>> 8); extra[7] = (byte)(sum >>> 16); extra[8] = (byte)(sum >>> 24);
		System.arraycopy(unicode, 0, extra, 9, unicode.length);
		// IBM437 as the charset, so the header holds the legacy name bytes computed above.
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(new File(dir, "legacy.zip").toPath()), Charset.forName("IBM437"))) {
			final ZipEntry e = new ZipEntry("\u00e9.txt");
			e.setExtra(extra);
			out.putNextEntry(e);
			out.write(B);
		}
		assertArrayEquals(B, read(open(new File(dir, "gnu.tar"), ArchiveType.AFT_TAR), "z".repeat(130)));
		for (Object[] c : new Object[][] {{"pax.tar", ArchiveType.AFT_TAR}, {"utf8.zip", ArchiveType.AFT_ZIP}, {"legacy.zip", ArchiveType.AFT_ZIP}}) {
			final FileItem root = open(new File(dir, (String)c[0]), (ArchiveType)c[1]);
			// Every archive must list just the full Unicode name; for legacy.zip that means the
			// extra's name wins over the header's.
			assertEquals((String)c[0], List.of(name), names(root));
			assertArrayEquals(B, read(root, name));
		}
	}
}

package obexpeer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the remote Bluetooth device (not rebuilt here): a plain OBEX server on the other
 * end of a socket's two streams. It serves the folder tree under its root directory to OBEX FTP
 * (folder listings, GET, PUT, delete, SETPATH with create), the phone book stored under
 * telecom/ and SIMn/telecom/ (one .vcf file per entry) to PBAP (vCard listings, single vCards,
 * whole books, phone book sizes), and stores OPP pushes (no target) in the root directory.
 */
public final class RemoteObexDevice implements Runnable {

	private static final byte[] FTP_TARGET = hex("F9EC7BC4953C11D2984E525400DC9E09");
	private static final byte[] PBAP_TARGET = hex("796135F0F0C511D809660800200C9A66");

	private final File root;
	private final int maxPacket;
	private InputStream in;
	private OutputStream out;
	private volatile boolean closed;

	private File current;
	private int packetSize;
	private int connectionId;
	// running GET: the response data still to send; running PUT: the name and body received
	private byte[] getHeaders, getBody;
	private int getOffset;
	private String putName;
	private ByteArrayOutputStream putBody;
	private boolean putHasBody;

	/**
	 * @param root the device's storage
	 * @param maxPacket the largest OBEX packet this device accepts
	 */
	public RemoteObexDevice(final File root, final int maxPacket) {
		this.root = root;
		this.maxPacket = maxPacket;
	}

	/** Starts serving requests read from {@code fromClient}, answering on {@code toClient}. */
	public synchronized void start(final InputStream fromClient, final OutputStream toClient) {
		in = fromClient;
		out = toClient;
		final Thread thread = new Thread(this, "remote OBEX device");
		thread.setDaemon(true);
		thread.start();
	}

	/** The device goes away: both streams are closed. */
	public void close() {
		closed = true;
		try { in.close(); } catch (IOException e) { }
		try { out.close(); } catch (IOException e) { }
	}

	@Override
	public void run() {
		try {
			final DataInputStream data = new DataInputStream(new FilterInputStream(in) {
				@Override
				public int read() throws IOException {
					for (;;) try { return in.read(); } catch (IOException e) { awaitClient(e); }
				}

				@Override
				public int read(final byte[] b, final int off, final int len) throws IOException {
					for (;;) try { return in.read(b, off, len); } catch (IOException e) { awaitClient(e); }
				}
			});
			for (;;) {
				final int opcode = data.read();
				if (opcode < 0) break;
				final byte[] packet = new byte[data.readUnsignedShort() - 3];
				data.readFully(packet);
				handle(opcode, packet);
			}
		} catch (IOException e) {
			// the link dropped
		}
	}

	/**
	 * Robolectric's socket streams are java.io pipes, which fail a read while the client's thread
	 * that wrote last has ended ("Write end dead", "Pipe broken") and a write while the one that
	 * read last has ("Read end dead"), having moved nothing. The client works from pool threads
	 * that come and go, and a radio link doesn't care which thread uses it: until the device or
	 * the client closes the link, such a failure waits for the client's next thread and is tried
	 * again.
	 */
	private void awaitClient(final IOException e) throws IOException {
		final String why = String.valueOf(e.getMessage());
		if (closed || !(why.endsWith(" end dead") || why.equals("Pipe broken"))) throw e;
		try {
			Thread.sleep(5);
		} catch (InterruptedException stop) {
			throw e;
		}
	}

	private void handle(final int opcode, final byte[] packet) throws IOException {
		switch (opcode) {
		case 0x80: { // CONNECT: version, flags, max packet size, then headers
			packetSize = Math.min(maxPacket, ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF));
			final byte[] target = bytes(packet, find(packet, 4, 0x46));
			final ByteArrayOutputStream h = new ByteArrayOutputStream();
			h.write(new byte[] {0x10, 0, (byte) (maxPacket >> 8), (byte) maxPacket});
			if (target != null) {
				if (!Arrays.equals(target, FTP_TARGET) && !Arrays.equals(target, PBAP_TARGET)) {
					respond(0xD3, null);
					return;
				}
				connectionId++;
				writeInt(h, 0xCB, connectionId);
				writeBytes(h, 0x4A, target);
			}
			current = root;
			respond(0xA0, h.toByteArray());
			return;
		}
		case 0x81: // DISCONNECT
			respond(0xA0, null);
			return;
		case 0xFF: // ABORT
			getBody = null;
			putName = null;
			respond(0xA0, null);
			return;
		case 0x85: // SETPATH: flags (bit 0 parent, bit 1 don't create), constants, then headers
			respond(setPath(packet[0], text(packet, find(packet, 2, 0x01))), null);
			return;
		case 0x83: // GET
			if (getBody == null) startGet(packet);
			if (getBody == null) return;
			sendGetPart();
			return;
		case 0x02:
		case 0x82: // PUT
			put(opcode == 0x82, packet);
			return;
		default:
			respond(0xD1, null);
		}
	}

	private int setPath(final int flags, final String name) {
		if ((flags & 1) != 0) {
			if (current.equals(root)) return 0xC4;
			current = current.getParentFile();
			return 0xA0;
		}
		if (name == null || name.length() == 0) {
			current = root;
			return 0xA0;
		}
		final File folder = new File(current, name);
		if (!folder.isDirectory() && ((flags & 2) != 0 || !folder.mkdir())) return 0xC4;
		current = folder;
		return 0xA0;
	}

	private void startGet(final byte[] packet) throws IOException {
		final String name = text(packet, find(packet, 0, 0x01));
		final byte[] typeBytes = bytes(packet, find(packet, 0, 0x42));
		final String type = typeBytes == null ? "" : new String(typeBytes, "US-ASCII").replace("\0", "");
		final byte[] params = bytes(packet, find(packet, 0, 0x4C));
		final int maxListCount = param(params, 4);
		final ByteArrayOutputStream h = new ByteArrayOutputStream();
		byte[] body;
		if (type.equals("x-obex/folder-listing")) {
			body = folderListing(name == null ? current : new File(current, name));
		} else if (type.equals("x-bt/vcard-listing") || type.equals("x-bt/phonebook")) {
			// a listing names its folder from the current one, a whole book its path from the root
			final File folder = type.equals("x-bt/phonebook")
					? new File(root, name.replaceFirst("\\.vcf$", "")) : new File(current, name);
			final File[] cards = cards(folder);
			if (cards == null) {
				respond(0xC4, null);
				return;
			}
			if (maxListCount == 0) {
				writeBytes(h, 0x4C, new byte[] {8, 2, (byte) (cards.length >> 8), (byte) cards.length});
				body = new byte[0];
			} else {
				body = type.equals("x-bt/phonebook") ? book(cards) : cardListing(cards);
			}
		} else {
			final File file = name == null ? null : new File(current, name);
			if (file == null || !file.isFile()) {
				respond(0xC4, null);
				return;
			}
			body = Files.readAllBytes(file.toPath());
			writeInt(h, 0xC3, body.length);
			writeBytes(h, 0x44, stamp(file.lastModified()).getBytes("US-ASCII"));
		}
		getHeaders = h.toByteArray();
		getBody = body;
		getOffset = 0;
	}

	private void sendGetPart() throws IOException {
		final ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(getHeaders);
		getHeaders = new byte[0];
		final int room = packetSize - 3 - h.size() - 3;
		final int n = Math.min(room, getBody.length - getOffset);
		final boolean last = getOffset + n >= getBody.length;
		writeBytes(h, last ? 0x49 : 0x48, Arrays.copyOfRange(getBody, getOffset, getOffset + n));
		getOffset += n;
		if (last) getBody = null;
		respond(last ? 0xA0 : 0x90, h.toByteArray());
	}

	private void put(final boolean last, final byte[] packet) throws IOException {
		if (putName == null) {
			putName = text(packet, find(packet, 0, 0x01));
			putBody = new ByteArrayOutputStream();
			putHasBody = false;
		}
		for (int at = 0; at < packet.length; at = next(packet, at)) {
			final int id = packet[at] & 0xFF;
			if (id == 0x48 || id == 0x49) {
				putBody.write(bytes(packet, at));
				putHasBody = true;
			}
		}
		if (!last) {
			respond(0x90, null);
			return;
		}
		final File file = new File(current, putName);
		putName = null;
		int code = 0xA0;
		if (!putHasBody) {
			// a final PUT without body deletes the object
			if (!file.exists() || !file.delete()) code = 0xC4;
		} else {
			try (FileOutputStream stream = new FileOutputStream(file)) {
				putBody.writeTo(stream);
			}
		}
		respond(code, null);
	}

	private byte[] folderListing(final File folder) throws IOException {
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE folder-listing SYSTEM \"obex-folder-listing.dtd\">\n<folder-listing version=\"1.0\">\n");
		if (!folder.equals(root)) xml.append("<parent-folder/>\n");
		final File[] files = folder.listFiles();
		Arrays.sort(files);
		for (final File file : files) {
			xml.append(file.isDirectory() ? "<folder" : "<file").append(" name=\"").append(escape(file.getName()))
					.append('"');
			if (file.isFile()) xml.append(" size=\"").append(file.length()).append('"');
			xml.append(" modified=\"").append(stamp(file.lastModified())).append("\"/>\n");
		}
		return xml.append("</folder-listing>\n").toString().getBytes("UTF-8");
	}

	private static File[] cards(final File folder) {
		final File[] cards = folder.listFiles((dir, name) -> name.endsWith(".vcf"));
		if (cards != null) Arrays.sort(cards);
		return cards;
	}

	private static byte[] cardListing(final File[] cards) throws IOException {
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<!DOCTYPE vcard-listing SYSTEM \"vcard-listing.dtd\">\n"
				+ "<vCard-listing version=\"1.0\">\n");
		for (final File card : cards) {
			String name = "";
			for (final String line : Files.readAllLines(card.toPath())) {
				if (line.startsWith("N:")) name = line.substring(2);
			}
			xml.append("<card handle=\"").append(escape(card.getName())).append("\" name=\"").append(escape(name))
					.append("\"/>\n");
		}
		return xml.append("</vCard-listing>\n").toString().getBytes("UTF-8");
	}

	private static byte[] book(final File[] cards) throws IOException {
		final ByteArrayOutputStream book = new ByteArrayOutputStream();
		for (final File card : cards) book.write(Files.readAllBytes(card.toPath()));
		return book.toByteArray();
	}

	private void respond(final int code, final byte[] headers) throws IOException {
		final int length = 3 + (headers == null ? 0 : headers.length);
		final byte[] packet = new byte[length];
		packet[0] = (byte) code;
		packet[1] = (byte) (length >> 8);
		packet[2] = (byte) length;
		if (headers != null) System.arraycopy(headers, 0, packet, 3, headers.length);
		// byte by byte: a pipe's write that fails has then moved nothing, and is tried again
		for (int i = 0; i < length; ) {
			try {
				out.write(packet[i]);
				i++;
			} catch (IOException e) {
				awaitClient(e);
			}
		}
		out.flush();
	}

	// ---- headers: id, then a 2-byte length (text, bytes), 1 byte or 4 bytes by the id's top bits

	private static int next(final byte[] p, final int at) {
		switch (p[at] & 0xC0) {
		case 0x80: return at + 2;
		case 0xC0: return at + 5;
		default: return at + (((p[at + 1] & 0xFF) << 8) | (p[at + 2] & 0xFF));
		}
	}

	private static int find(final byte[] p, final int start, final int id) {
		for (int at = start; at < p.length; at = next(p, at)) {
			if ((p[at] & 0xFF) == id) return at;
		}
		return -1;
	}

	private static byte[] bytes(final byte[] p, final int at) {
		return at < 0 ? null : Arrays.copyOfRange(p, at + 3, next(p, at));
	}

	private static String text(final byte[] p, final int at) {
		final byte[] b = bytes(p, at);
		if (b == null) return null;
		final StringBuilder s = new StringBuilder();
		for (int i = 0; i + 1 < b.length; i += 2) {
			final char c = (char) (((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF));
			if (c != 0) s.append(c);
		}
		return s.toString();
	}

	// PBAP application parameters: tag, length, value
	private static int param(final byte[] params, final int tag) {
		for (int at = 0; params != null && at + 1 < params.length; at += 2 + (params[at + 1] & 0xFF)) {
			if (params[at] == tag) {
				int value = 0;
				for (int i = 0; i < (params[at + 1] & 0xFF); i++) value = (value << 8) | (params[at + 2 + i] & 0xFF);
				return value;
			}
		}
		return -1;
	}

	private static void writeInt(final ByteArrayOutputStream h, final int id, final int value) {
		h.write(id);
		for (int shift = 24; shift >= 0; shift -= 8) h.write(value >> shift);
	}

	private static void writeBytes(final ByteArrayOutputStream h, final int id, final byte[] value) {
		h.write(id);
		h.write((value.length + 3) >> 8);
		h.write(value.length + 3);
		h.write(value, 0, value.length);
	}

	private static String stamp(final long time) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static String escape(final String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static byte[] hex(final String s) {
		final byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}

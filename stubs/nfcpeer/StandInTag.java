package nfcpeer;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

/**
 * Stand-in for an NFC key tag held to the phone (a device, not rebuilt): a MIFARE Ultralight tag whose
 * 16 pages of 4 bytes are kept in memory. It answers the NFC service's calls as the controller does for
 * a tag in the field: connect, presence, and the READ command (0x30, page), which returns the 4 pages
 * from that page on, wrapping past the last one. {@link #tag()} is the android.nfc.Tag that Android
 * puts under NfcAdapter.EXTRA_TAG in an ACTION_TAG_DISCOVERED intent.
 */
public final class StandInTag extends INfcTag.Stub {

	private final byte[] memory = new byte[64];
	private final byte[] id = { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 };

	/** A tag holding the given bytes from page 0 on (the first 7 bytes and page 2 are the maker's). */
	public StandInTag(final byte[] content) {
		System.arraycopy(content, 0, memory, 0, Math.min(content.length, memory.length));
	}

	public Tag tag() {
		final Bundle nfcA = new Bundle();
		nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
		nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[] { 0x44, 0x00 });
		final Tag tag = new Tag(id, new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT },
				new Bundle[] { nfcA, new Bundle() }, 1, 0L, this);
		// Robolectric's BasicTagTechnology connects without telling the tag; mark the technology
		// that the reader connects as the platform's connect() would
		tag.setConnectedTechnology(TagTechnology.MIFARE_ULTRALIGHT);
		return tag;
	}

	@Override
	public TransceiveResult transceive(final int handle, final byte[] data, final boolean raw) {
		if ((data.length != 2) || (data[0] != 0x30))
			return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
		final byte[] pages = new byte[16];
		for (int i = 0; i < pages.length; i++)
			pages[i] = memory[(data[1] * 4 + i) % memory.length];
		return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, pages);
	}

	@Override public int connect(final int handle, final int technology) { return 0; }
	@Override public int reconnect(final int handle) { return 0; }
	@Override public int[] getTechList(final int handle) { return tag().getTechCodeList(); }
	@Override public boolean isNdef(final int handle) { return false; }
	@Override public boolean isPresent(final int handle) { return true; }
	@Override public NdefMessage ndefRead(final int handle) { return null; }
	@Override public int ndefWrite(final int handle, final NdefMessage message) { return -1; }
	@Override public int ndefMakeReadOnly(final int handle) { return -1; }
	@Override public boolean ndefIsWritable(final int handle) { return false; }
	@Override public int formatNdef(final int handle, final byte[] key) { return -1; }
	@Override public Tag rediscover(final int handle) { return tag(); }
	@Override public int setTimeout(final int technology, final int timeout) { return 0; }
	@Override public int getTimeout(final int technology) { return 0; }
	@Override public void resetTimeouts() { }
	@Override public boolean canMakeReadOnly(final int ndefType) { return false; }
	@Override public int getMaxTransceiveLength(final int technology) { return 253; }
	@Override public boolean getExtendedLengthApdusSupported() { return false; }
	@Override public boolean isTagUpToDate(final long cookie) { return true; }
}

/*
 * Holds one item to transfer, taken from either a URI or a byte array, never both, with its
 * metadata.
 */
package it.medieval.castle.gui.worker;

import android.net.Uri;

public final class TransferItem {

	public final Uri uri;
	public final byte[] data;
	public String mimeType;
	public long size;
	public long lastModified;
	public String folderPath;
	public String sourceName;

	public TransferItem(final Uri uri, final String mimeType) {
		this.uri = uri;
		this.data = null;
		this.mimeType = mimeType;
		// -1 marks an unknown size and date; the byte-array constructor instead sets the size from
		// the array length.
		this.size = -1L;
		this.lastModified = -1L;
	}

	public TransferItem(final byte[] data, final String mimeType) {
		this.uri = null;
		this.data = data;
		this.mimeType = mimeType;
		this.size = (data == null) ? -1L : (long)data.length;
		this.lastModified = -1L;
	}
}

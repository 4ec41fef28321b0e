package it.medieval.castle.gui;

import android.os.ParcelFileDescriptor;

import it.medieval.castle.cache.FileItem;

/**
 * One shared item of a share session: its name, folder and MIME type, the file item it comes
 * from, and the two ends of the pipe its data flows through (the read end is served by P_Share).
 */
public final class NamedItem {

	public final String name;
	public final String path;
	public final String mimeType;
	public final FileItem item;
	public final ParcelFileDescriptor readFd;
	public final ParcelFileDescriptor writeFd;

	public NamedItem(final String name, final String path, final String mimeType, final FileItem item,
			final ParcelFileDescriptor readFd, final ParcelFileDescriptor writeFd) {
		this.name = name;
		this.path = path;
		this.mimeType = mimeType;
		this.item = item;
		this.readFd = readFd;
		this.writeFd = writeFd;
	}
}

/*
 * Holds a FileItem's URI string, or the empty string for a null item; equals is true only for a
 * FileItem whose URI string matches it.
 */
package it.medieval.castle.gui.file_explorer;

import it.medieval.castle.cache.FileItem;

final class PathKey {

	private final String path;

	public PathKey(FileItem item) {
		this.path = item == null ? "" : item.getUriString();
	}

	@Override
	public final boolean equals(Object obj) {
		return obj instanceof FileItem && this.path.equals(((FileItem) obj).getUriString());
	}
}

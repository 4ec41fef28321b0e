/*
 * Contract for reading an archive: list all entries or one directory, map a path to properties or
 * an index, and open or extract entries.
 */
package it.medieval.castle.archive;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.WrongPasswordException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.DataFormatException;

public interface ArchiveHandler
{
	/**
	 * Reports a wrong password with WrongPasswordException and bad compressed data with
	 * DataFormatException.
	 */
	public InputStream 	openEntry(final ArchiveEntry entry, final String password, final String path) throws WrongPasswordException, IOException, DataFormatException;
	/**
	 * Lists come back as raw ArrayLists, so callers cast elements; the token lets long scans be
	 * cancelled.
	 */
	public ArrayList 	listEntries(final CancelToken task);
	public ArrayList 	listDirectory(final String path, final CancelToken task);
	public void 		extractEntry(final ArchiveEntry e, final CancelToken task);
	public FileProperties getFileProperties(final String path);
	public int			getEntryIndex(final String path);
	public boolean		isOpen();
	public void			invalidate();
}

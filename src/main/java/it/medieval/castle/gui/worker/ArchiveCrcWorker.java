/*
 * Verifies every file inside an archive against the CRC32 value the archive stores for it.
 * runInBackground loads the archive through ArchiveAccess, lists its entries and hands each file
 * entry to the inherited processFile. processFile streams the entry through the shared crcDigest
 * and then calls verifyChecksum here. Because one digest instance serves all entries,
 * processFile's reset before each read keeps the results apart. Results build up under per-file
 * keys and are published by the base class.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.jni.Hex;
import it.medieval.castle.archive.DataBlockSource;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.archive2.ArchiveAccess;
import it.medieval.castle.archive2.ArchiveType;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class ArchiveCrcWorker extends FileCheckWorker {

	/**
	 * Reused for every entry; processFile resets it before reading each file.
	 */
	private final MessageDigest crcDigest;
	private final ArchiveType archType;

	ArchiveCrcWorker(Page[] pages, BatchCallback callback, OperationType type, TypedPreferences params, boolean retain) {
		super(pages, callback, type, params, retain);
		// Read from the "arch_type" parameter; a null value is rejected at the start of
		// runInBackground, not in the constructor.
		this.archType = (this.params == null ? null : (ArchiveType)this.params.get("arch_type"));
		MessageDigest temp = null;
		try {
			// If no provider offers "CRC32", crcDigest stays null and runInBackground fails with an
			// exception instead of the constructor.
			temp = MessageDigest.getInstance("CRC32");
		} catch(Throwable tmp) {
			temp = null;
		}
		this.crcDigest = temp;
	}

	/**
	 * Returns true as soon as one non-null entry is a file. Null lists, empty lists and lists
	 * holding only directories give false, and runInBackground then reports a folder-like result
	 * without checking anything.
	 */
	private static final boolean hasValidEntry(List list) {
		if(list == null || list.isEmpty())
			return false;
		final Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			final FileProperties properties = (FileProperties)iterator.next();
			if(properties != null && properties.isFile())
				return true;
		}
		return false;
	}

	@Override
	public final BaseFragment createFragment(Page ambient) {
		// Builds the confirmation dialog only for a page this task targets; any other page gets
		// null.
		return (containsTarget(ambient) ? ConfirmActionDialog.newInstance(this.taskId, ambient, this.getPendingProgress(ambient)) : null);
	}

	@Override
	protected final Throwable runInBackground(Void... args) {
		try {

			// Check thread params
			if(this.fileItem == null)
				throw new Exception("File item is null (parameter).");
			if(this.archType == null)
				throw new Exception("Archive file type is null (parameter).");
			if(this.crcDigest == null)
				throw new Exception("CRC32 MessageDigest is null (parameter).");

			// Set default elements
			this.resultParams.put("tab_list", new String[] { "" });
			// Publishes a single empty tab before the base setup runs, then clears resultParams so
			// the placeholder is not sent again with the first file's results.
			publishPartial(this.resultParams, true);
			this.resultParams.clear();
			super.runInBackground(args);

			// Open archive file
			final ArchiveAccess access = new ArchiveAccess(this.fileItem, this.archType);
			access.load(this.lifecycle);
			// Loading may return early; stop before listing when isReusable() is true.
			if(isReusable())
				return null;

			// Read archive file list
			final List list = access.listAll(this.lifecycle);
			// Archives with no file entries set isFolder and call hasOption(null) instead of
			// running any check.
			if(!hasValidEntry(list) && !isReusable()) {
				this.isFolder = true;
				hasOption(null);
				return null;
			}
			if(list != null && !list.isEmpty() && !isReusable()) {
				// The archive itself becomes the parent item, so processFile looks up each entry
				// by its full name inside it.
				final FileItem chainItem = FileItem.itemOf(access);
				// Sets fileIndex and errorCount to zero; until this call errorCount is -1.
				resetCounters();

				// Check file list
				for(Object tempEntry : list) {
					if(tempEntry == null)
						continue;
					if(isReusable())
						break;
					final FileProperties entry = (FileProperties)tempEntry;
					if(entry.isFile()) {

						// Start processing
						final String fileName = entry.getFullName();
						processFile(chainItem, this.crcDigest, fileName, entry);

						// Finish processing
						nextFile();
					}
				}
			}
		} catch(Throwable error) {
			// Any failure is recorded under the current file index with the exception text and
			// then returned; publishDone in the finally block still sends the final state.
			addMessage(getFileIndex(), this.resources.getString(R.string.task_e_unknown_error), error.getMessage());
			return error;
		} finally {
			publishDone();
		}
		return null;
	}

	/**
	 * With no data block, the entry's stored "crc32" property is compared with the bytes the
	 * digest accumulated. With a data block, the block's own digest and bytes are compared
	 * instead. An entry without a stored CRC gets its message through addResource, which does not
	 * raise errorCount.
	 */
	@Override
	protected final void verifyChecksum(DataBlockSource dataBlock, MessageDigest crcDigest, int index, String fileName, Object fileEntry) {
		final FileProperties properties = (FileProperties)fileEntry;
		if(dataBlock == null) {
			final Long crcLong = (properties == null ? null : (Long)properties.get("crc32"));
			if(crcLong != null) {
				// digest() also resets the shared instance, ready for the next entry.
				final byte[] digest = (crcDigest == null ? null : crcDigest.digest());
				final byte[] crc32;
				final int temp = crcLong.intValue();
				// Splits the stored value into four bytes, most significant first: 0x1A2B3C4D
				// gives {0x1A, 0x2B, 0x3C, 0x4D}.
				crc32 = new byte[] { (byte)(temp >>> 0x18), (byte)(temp >>> 0x10), (byte)(temp >>> 0x08), (byte)temp };
				if(Arrays.equals(digest, crc32))
					addMessage(index, fileName, String.format(this.resources.getString(R.string.task_file_ok_crc32), Hex.toHex(digest)));
				else addErrorMessage(index, fileName, String.format(this.resources.getString(R.string.task_file_e_bad_crc32), Hex.toHex(digest), Hex.toHex(crc32)));
			} else addResource(index, fileName, R.string.task_file_e_no_crc32);
		} else {
			final byte[] digest = dataBlock.getDigest();
			final byte[] crc32 = dataBlock.getBytes();
			if(Arrays.equals(digest, crc32))
				addMessage(index, fileName, String.format(this.resources.getString(R.string.task_file_ok_crc32), Hex.toHex(digest)));
			else addErrorMessage(index, fileName, String.format(this.resources.getString(R.string.task_file_e_bad_crc32), Hex.toHex(digest), Hex.toHex(crc32)));
		}
	}

}

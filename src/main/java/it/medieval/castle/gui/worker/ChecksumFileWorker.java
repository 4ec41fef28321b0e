/*
 * Verifies files listed in a checksum text file against the hashes it records. readChecksumList
 * parses the file into ChecksumEntry objects. runInBackground then picks a MessageDigest for each
 * entry from checksum_type and the hex length, and the inherited processFile reads each named
 * file, resolved under the list's ".." item, through that digest. verifyChecksum decodes the
 * expected hex and compares bytes. A parse failure aborts the whole run, while per-file problems
 * are recorded and counted as errors.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.ChecksumType;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.jni.Hex;
import it.medieval.castle.archive.DataBlockSource;
import it.medieval.castle.cache.FileItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class ChecksumFileWorker extends FileCheckWorker {

	private final ChecksumType checksumType;

	ChecksumFileWorker(Page[] pages, BatchCallback callback, OperationType type, TypedPreferences params, boolean retain) {
		super(pages, callback, type, params, retain);
		this.checksumType = (this.params == null ? null : (ChecksumType)this.params.get("checksum_type"));
	}

	/**
	 * CRC lists hold "name checksum", split at the last space, and allow ';' comment lines; other
	 * lists hold "checksum  name", split at the first double space. Example: "my file.bin
	 * 1A2B3C4D" gives name "my file.bin" and checksum "1A2B3C4D". Blank and whitespace-only lines
	 * are skipped, line numbers in errors count every line from 1, and reading stops early once
	 * isReusable() is true.
	 */
	private final List readChecksumList(FileItem fileItem) throws Throwable {
		final List list = new ArrayList();
		InputStream imputStream = null;
		try {
			BufferedReader reader;
			reader = new BufferedReader(new InputStreamReader(imputStream = fileItem.openStream()));
			String line;
			for(int lineNumber = 0x00; (line = reader.readLine()) != null && !isReusable(); ) {
				lineNumber++;
				if(!line.isEmpty()) {
					final char tempChar = firstNonSpaceChar(line);
					if(tempChar != 0x00) {
						String fileName, checksum;
						if(this.checksumType == ChecksumType.CFT_CRC) {
							if(tempChar == ';')
								continue;
							final int separatorIndex = line.lastIndexOf(' ');
							if(separatorIndex == -1)
								throw new Exception("Wrong file format: no single space at line " + Integer.toString(lineNumber));
							fileName = line.substring(0x00, separatorIndex).trim();
							checksum = line.substring(separatorIndex).trim();
						} else {
							// The limit of 2 keeps any later double spaces inside the name: "abc
							// x  y" gives checksum "abc" and name "x  y".
							final String[] temp = line.split("  ", 0x02);
							if(temp == null || temp.length != 0x02)
								throw new Exception("Wrong file format: no double space at line " + Integer.toString(lineNumber));
							fileName = temp[1];
							checksum = temp[0];
						}
						// Rejects the whole file at the first non-hex checksum or empty name; the
						// exception propagates to runInBackground.
						if(!MediaUtils.isHex(checksum))
							throw new Exception("Wrong file format: bad checksum value at line " + Integer.toString(lineNumber));
						if(fileName.isEmpty())
							throw new Exception("Wrong file format: bad filename at line " + Integer.toString(lineNumber));
						list.add(new ChecksumEntry(fileName, checksum));
					}
				}
			}
		} finally {
			MediaUtils.closeStream(imputStream);
		}

		return list;
	}

	/**
	 * Returns 0 for null, empty or whitespace-only strings, and the caller treats that as a blank
	 * line.
	 */
	private static final char firstNonSpaceChar(String string) {
		char result = 0x00;
		if(string != null) {
			final int strLength = string.length();
			int offset;
			for(offset = 0x00; offset < strLength && Character.isWhitespace(string.charAt(offset)); offset++);
			if(offset < strLength)
				result = string.charAt(offset);
		}
		return result;
	}

	@Override
	public final BaseFragment createFragment(Page ambient) {
		return (containsTarget(ambient) ? ProceedDialog.newInstance(this.taskId, ambient, this.getPendingProgress(ambient)) : null);
	}

	@Override
	protected final Throwable runInBackground(Void... args) {
		try {

			// Check thread params
			if(this.fileItem == null)
				throw new Exception("File item is null (parameter).");
			if(this.checksumType == null)
				throw new Exception("Checksum file type is null (parameter).");

			// Set default elements
			this.resultParams.put("tab_list", new String[] { "" });
			publishPartial(this.resultParams, true);
			this.resultParams.clear();
			super.runInBackground(args);

			// Find base root item
			final FileItem baseRoot = this.fileItem.getChild("..", FileItem.NO, this.lifecycle);
			if(baseRoot == null && !isReusable())
				throw new Exception("Can't find base root item.");
			else if(isReusable())
				return null;

			// Read checksum file list
			final List list = readChecksumList(this.fileItem);
			// An empty list marks the result as a folder and returns without checking anything.
			if((list == null || list.isEmpty()) && !isReusable()) {
				this.isFolder = true;
				hasOption(null);
				return null;
			}
			if(list != null && !list.isEmpty() && !isReusable()) {
				resetCounters();

				// Check file list
				for(Object tempEntry : list) {
					if(isReusable())
						break;
					final ChecksumEntry entry = (ChecksumEntry)tempEntry;

					// Initialize digest
					final int chkLength = entry.checksum.length();
					String digestName = null;
					// Lengths count hex characters: CRC needs 8 and MD5 needs 32. A wrong length
					// records an error and leaves digestName null, so the file is skipped but
					// still counted by nextFile.
					switch(this.checksumType) {
					case CFT_CRC:
						if(chkLength != 0x08)
							addError(this.getFileIndex(), entry.fileName, R.string.task_file_e_wrong_crc32);
						else digestName = "CRC32";
						break;
					case CFT_MD5:
						if(chkLength != 32)
							addError(this.getFileIndex(), entry.fileName, R.string.task_file_e_wrong_md5);
						else digestName = "MD5";
						break;
					case CFT_SHA:
						// The SHA algorithm is derived from the length at four bits per hex digit:
						// 64 characters give "SHA-256", 128 give "SHA-512", and 40 give "SHA-1".
						if(chkLength != 40)
							digestName = ("SHA-" + Integer.toString(chkLength << 0x02));
						else digestName = "SHA-1";
						break;
					default:
						break;
					}
					MessageDigest checkDigest = null;
					// An algorithm that no provider supports is reported as an error, and the
					// entry is skipped.
					if(digestName != null) try {
						checkDigest = MessageDigest.getInstance(digestName);
					} catch(Throwable temp) {
						addErrorMessage(this.getFileIndex(), entry.fileName, String.format(this.resources.getString(R.string.task_file_unknown_digest), digestName));
					}

					// Start processing
					if(checkDigest != null && !isReusable())
						processFile(baseRoot, checkDigest, entry.fileName, entry);

					// Finish processing
					nextFile();
				}
			}
		} catch(Throwable error) {
			addMessage(getFileIndex(), this.resources.getString(R.string.task_e_unknown_error), error.getMessage());
			return error;
		} finally {
			publishDone();
		}
		return null;
	}

	/**
	 * Decodes two hex digits per byte, high nibble first: "1A" becomes (1 << 4) | 10 = 0x1A. The
	 * decoded bytes are compared with the digest of the file just read; the data block argument is
	 * not used. The same CRC32 message resources are used for every checksum type.
	 */
	@Override
	protected final void verifyChecksum(DataBlockSource dataBlock, MessageDigest checkDigest, int index, String fileName, Object chkEntry) {
		final byte[] tmp1, tmp2;
		final ChecksumEntry entry = (ChecksumEntry)chkEntry;
		if(entry != null) {
			final String str = entry.checksum;
			final int len = str.length();
			tmp2 = new byte[(len >> 0x01)];
			int srcIndex, dstIndex;
			srcIndex = dstIndex = 0x00;
			while(srcIndex < len) {
				tmp2[dstIndex] = (byte)((Character.digit(str.charAt(srcIndex), 0x10) << 0x04) | Character.digit(str.charAt(srcIndex + 0x01), 0x10));
				srcIndex += 0x02;
				dstIndex++;
			}
		} else tmp2 = null;
		tmp1 = ((checkDigest == null ? null : checkDigest.digest()));
		if(Arrays.equals(tmp1, tmp2))
			addMessage(index, fileName, String.format(this.resources.getString(R.string.task_file_ok_crc32), Hex.toHex(tmp1)));
		else addErrorMessage(index, fileName, String.format(this.resources.getString(R.string.task_file_e_bad_crc32), Hex.toHex(tmp1), Hex.toHex(tmp2)));
	}

}

/*
 * Common base for checksum verification tasks. Subclasses call resetCounters, then processFile
 * followed by nextFile for each item, and publishDone at the end. processFile finds the file under
 * a parent item, streams it through a digest while publishing byte progress, and leaves the
 * comparison to the subclass's verifyChecksum. Each file's status lives in resultParams under a
 * key built from the file index and name, and later messages overwrite it. errorCount feeds the
 * final "done" flag and the closing notice.
 */
package it.medieval.castle.gui.worker;

import android.content.res.Resources;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.archive.DataBlockSource;
import it.medieval.castle.archive.StreamUtils;
import it.medieval.castle.cache.FileItem;

import java.io.InputStream;
import java.security.MessageDigest;

abstract class FileCheckWorker extends BaseProgressTask {

	protected final Resources resources;
	protected final FileItem fileItem;
	/**
	 * [0] holds the bytes read so far and [1] the total length, or -1 if unknown; the same array
	 * is stored as the file's result value and updated in place while reading.
	 */
	private final long[] byteCounts;
	private int errorCount;
	private int fileIndex;

	FileCheckWorker(Page[] pages, BatchCallback callback, OperationType type, TypedPreferences params, boolean retain) {
		super(pages, callback, type, params, retain);
		this.byteCounts = new long[2];
		this.resources = getFirstAmbient().getResources();
		this.fileItem = (this.params == null ? null : (FileItem)this.params.get("file_item"));
		// Stays -1 until resetCounters runs; each addError or addErrorMessage call adds one.
		this.errorCount = -1;
	}

	@Override
	public final TaskFragmentType getSettings() {
		return TaskFragmentType.TFT_UNCLOSABLE;
	}

	/**
	 * The key is the index, two semicolons, then the name: index 3 and "a.txt" give "3;;a.txt".
	 * Messages for the same file replace each other under that key.
	 */
	protected final String addResource(int index, String name, int id) {
		final String key = (Integer.toString(index) + ';' + ';' + name);
		this.resultParams.put(key, this.resources.getString(id));
		return key;
	}

	protected final String addMessage(int index, String name, String message) {
		final String key = (Integer.toString(index) + ';' + ';' + name);
		// A null message leaves any earlier value for the key in place.
		if(message != null)
			this.resultParams.put(key, message);
		return key;
	}

	protected abstract void verifyChecksum(DataBlockSource dataBlock, MessageDigest messageDigest, int index, String name, Object parentItem);

	protected final void processFile(FileItem parentFolder, MessageDigest checksumDigest, String fileName, Object parentEntry) {
		// Start processing
		final String resultKey = addResource(this.fileIndex, fileName, R.string.task_file_checking);
		// Forced publish, so the checking status appears before the lookup runs.
		publishPartial(this.resultParams, true);

		// Find file
		FileItem test = null;
		boolean failed = false;
		try {
			test = parentFolder.getChild(fileName, FileItem.YES, this.lifecycle);
		} catch(Throwable temp) {
			addError(this.fileIndex, fileName, R.string.task_file_e_not_found);
			failed = true;
		}
		// A lookup that throws and a lookup that returns null each record one not-found error.
		if(!failed && test == null)
			addError(this.fileIndex, fileName, R.string.task_file_e_not_found);
		if(test != null && !isReusable()) {

			// Prepare byte counter
			this.byteCounts[0] = 0x00L;
			try {
				this.byteCounts[1] = test.getContentLength();
			} catch(Throwable temp) {
				this.byteCounts[1] = -1L;
			}
			this.resultParams.put(resultKey, this.byteCounts);

			// Check file
			boolean flag = true;
			// Query the preferred buffer size
			final byte[] fileBuffer = new byte[((Integer)test.getExtra(57344)).intValue()];
			InputStream imputStream = null;
			try {
				// Needed because one digest may be reused across several files.
				checksumDigest.reset();
				imputStream = test.openStream();
				while(!isReusable()) {
					final int runCount = imputStream.read(fileBuffer);
					if(runCount <= 0x00)
						break;
					else {
						this.byteCounts[0] += (long)runCount;
						// Unforced publish after each chunk; the shared byteCounts array carries
						// the progress.
						publishPartial(this.resultParams, false);
						checksumDigest.update(fileBuffer, 0x00, runCount);
					}
				}
			} catch(Throwable tmp) {
				flag = false;
				addError(this.fileIndex, fileName, R.string.task_file_e_read_error);
			} finally {
				MediaUtils.closeStream(imputStream);
			}

			// Verify checksum
			if(flag && !isReusable()) try {
				// An exception from verifyChecksum is counted as an error for this file.
				verifyChecksum(StreamUtils.findDataBlockSource(imputStream), checksumDigest, this.fileIndex, fileName, parentEntry);
			} catch(Throwable temp) {
				addError(this.fileIndex, fileName, R.string.task_file_e_read_error);
			}
		}
	}

	protected final String addError(int index, String name, int id) {
		this.errorCount++;
		return addResource(index, name, id);
	}

	protected final String addErrorMessage(int index, String name, String message) {
		this.errorCount++;
		return addMessage(index, name, message);
	}

	@Override
	protected final void onFinished(Throwable error) {
		if(error == null) {
			// A count still at -1, because resetCounters never ran, also shows the success notice.
			if(this.errorCount > 0x00) {
				final String errorFormat = String.format(this.resources.getString(R.string.task_file_done_errors), Integer.valueOf(this.errorCount));
				showTextNotice(errorFormat);
			} else showNotice(R.string.task_file_done, R.drawable.ico_leds);
		}
		super.onFinished(error);
	}

	protected final int getFileIndex() {
		return this.fileIndex;
	}

	protected final void resetCounters() {
		this.fileIndex = 0;
		this.errorCount = 0;
	}

	/**
	 * Does nothing once isReusable() is true, so the index stops advancing.
	 */
	protected final void nextFile() {
		if(!isReusable()) {
			publishPartial(this.resultParams, true);
			this.resultParams.clear();
			this.fileIndex++;
		}
	}

	protected final void publishDone() {
		// "done" is true only when errorCount is exactly zero, so it is false while the count is
		// still -1.
		this.resultParams.put("done", Boolean.valueOf(this.errorCount == 0x00));
		this.resultParams.put("state", Boolean.valueOf(true));
		// The publish is forced unless isReusable() is true.
		publishPartial(this.resultParams, !isReusable());
		this.resultParams.clear();
	}

}

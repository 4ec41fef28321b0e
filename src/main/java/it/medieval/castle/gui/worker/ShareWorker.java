/*
 * Shares the listed files with another app through pipes instead of file paths. Each file gets a
 * pipe and a URI built from the share session name; one ACTION_SEND or ACTION_SEND_MULTIPLE intent
 * carries all URIs and a MIME type merged across files. After the activity starts, each file is
 * copied in turn into its pipe's write end, with progress published per file. The worker then
 * waits for a result. The session's descriptors are closed in runInBackground's finally, and in
 * finishCleanup with a drain when retained.
 */
package it.medieval.castle.gui.worker;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.NamedItem;
import it.medieval.castle.gui.NamedList;
import it.medieval.castle.gui.P_Share;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.PageSnapshot;
import it.medieval.castle.gui.dialog.ProgressTracker;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

final class ShareWorker extends StatsWorker {
	
	// Custom fields
	private final String targetClass, deviceId;
	/**
	 * Set only once the file tree has loaded and holds at least one file; the pipes for each
	 * shared file live here until closed.
	 */
	private NamedList shareTargets;
	
	// Constructor
	ShareWorker(final Page[] ambients, final BatchCallback callback, final OperationType opType, final TypedPreferences pref, final boolean retain) {
		super(ambients, callback, opType, pref, retain);
		targetClass = (params == null) ? null : params.getString("class_name");
		deviceId = (params != null) ? params.getString("r_dev") : null;
	}

	// Close the pipes of a share session
	private final static void closeDescriptors(final NamedList nList, final boolean drain) {
		// The session is ended first; its returned list is what gets closed.
		final NamedList tList = P_Share.closeSession(nList);
		
		// Close
		if (tList != null) {
			for (NamedItem item : (Iterable<NamedItem>)tList) {
				if (item == null) continue;
				// The write side is closed first so a reader sees end of stream instead of waiting
				// for more data.
				UiUtils.closeQuietly(item.writeFd);
				
				// Drain
				if (drain) {
					final ParcelFileDescriptor in = item.readFd;
					try {
						InputStream input = null;
						try {
							input = new ParcelFileDescriptor.AutoCloseInputStream(in);
							// One read of up to 32 KB from the read end before closing it; read
							// failures are ignored.
							input.read(new byte[32768]);
						} finally {
							UiUtils.closeStream(input);
						}
					} catch (Throwable exc) {}
				}
				
				// Close input side
				UiUtils.closeQuietly(item.readFd);
			}
		}
	}
	
	// Extract MIME type
	private final static String stripParams(final String mimeType) {
		final int pos;
		// Drops parameters, so "text/plain; charset=utf-8" becomes "text/plain"; a value without
		// ';' or null is returned as is.
		if (mimeType != null && (pos = mimeType.indexOf(";")) != -1)
			return mimeType.substring(0, pos).trim();
		return mimeType;
	}
	
	// Get MIME type parts
	private final static String[] splitMimeType(final String mimeType) {
		final String[] eval;
		// Anything that does not split into exactly two parts on '/' yields null.
		if (mimeType == null || (eval = mimeType.split("/")) == null || eval.length != 2)
			return null;
		return eval;
	}
	
	@Override
	protected final Throwable runInBackground(final Void ... params) {
		ParcelFileDescriptor[] pfd;
		final ArrayList<Uri> shareUris;
		final TypedPreferences update = new TypedPreferences();
		final ProgressTracker progressor;
		final ItemTreeMap fileList;
		final ItemList nodes;
		Map.Entry<String, FileItem> entry;
		OutputStream dataOut = null;
		InputStream dataIn = null;
		String elem, actions;
		String[] eval;
		
		// Test
		try {
			// Checked before super.runInBackground, so a missing listing fails first.
			if ((nodes = (ItemList)super.params.get("file_listing")) == null || nodes.isEmpty())
				throw new Exception("File listing is null or empty (paramter).");
			
			// Start
			super.runInBackground(params);
			fileList = new ItemTreeMap(this.lifecycle);
			fileList.load(nodes);
			// A stop while the tree was loading ends the task with no result and no session.
			if (this.isReusable()) return null;
			
			// Check
			if (fileList.getFileCount() <= 0)
				throw new Exception("No items to share.");
			
			// Start session
			this.shareTargets = P_Share.createSession();
			actions = null;
			shareUris = new ArrayList<Uri>();
			final Iterator<Map.Entry<String, FileItem>> iter = fileList.entrySet().iterator();
			while (iter.hasNext()) {
				if (this.isReusable()) break;
				entry = iter.next();
				elem = entry.getKey();
				// Keys ending in '/' are folders; only files get a pipe.
				if (elem.endsWith("/")) continue;
				
				// Get parameters of file
				final String name = ItemTreeMap.lastSegment(elem);
				final String path = ItemTreeMap.parentSegment(elem);
				final FileItem fileItem = entry.getValue();
				final String baseActions = fileItem.getMimeType();
				final String prevActions = stripParams(actions);
				actions = stripParams(baseActions);
				
				// Update MIME type (common to all the shared files)
				if (actions == null || "*/*".equals(prevActions))
					actions = "*/*";
				else if (prevActions != null) {
					if (prevActions.equals(actions))
						actions = prevActions;
					else {
						final String[] prev = splitMimeType(prevActions);
						eval = splitMimeType(actions);
						if (prev != null) {
							if (eval == null)
								actions = prevActions;
							else if (prev[0].equals(eval[0]))
								actions = prev[0] + "/*";
							else actions = "*/*";
						}
					}
				}
				
				// Form a pipe
				pfd = ParcelFileDescriptor.createPipe();
				// createPipe returns the read end first; the receiving app reads through it while
				// this worker writes into the second.
				shareTargets.add(new NamedItem(name, path, baseActions, fileItem, pfd[0], pfd[1]));
				
				// Get URI of file
				shareUris.add(P_Share.buildUri(shareTargets.name, name));
			}
			// Send file(s)
			update.put("state", 0);
			publishPartial(update, true);
			// With no URIs, or once stopped, the task returns before any data is written.
			if (!this.isReusable() && shareUris.size() > 0) {
				final A_Ambient ambient = this.getFirstAmbient();
				final boolean multiShare = (shareUris.size() > 1);
				// A single file uses ACTION_SEND with one EXTRA_STREAM; several use
				// ACTION_SEND_MULTIPLE with the URI list.
				final Intent intent = new Intent(multiShare ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
				if (targetClass != null)
					intent.setComponent(new ComponentName(ambient, targetClass));
				if (deviceId != null)
					intent.putExtra(Intent.EXTRA_UID, deviceId);
				intent.setType(actions);
				if (multiShare)  intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
				else intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
				// The receiver is started before any data is written, since a pipe write blocks
				// once its buffer fills until the other side reads.
				UiUtils.startActivityOnUi(ambient, intent);
			} else return null;
			
			// Initialize
			progressor = new ProgressTracker(fileList.getFileIds());
			
			// Run
			final Iterator<NamedItem> itern = shareTargets.iterator();
			while (true) {
				if (!itern.hasNext()) break;
				final NamedItem namedItem = itern.next();
				// Files are fed in session order, the same order as the URIs in the intent.
				update.put("counter_tot", shareTargets.size());
				update.put("file_source", namedItem.name);
				publishPartial(update, true);
				if (this.isReusable()) break;
				
				// Get source data
				dataOut = new ParcelFileDescriptor.AutoCloseOutputStream(namedItem.writeFd);
				try {
					dataIn = namedItem.item.openStream();
					// The copy buffer is capped at 32768 bytes; a source that opens as null is
					// skipped but the tracker still advances.
					if (dataIn != null) {
						try {
							
							// Get flow data
							final byte[] buffer2 = new byte[Math.min(32768, ((Integer)namedItem.item.getExtra(57344)).intValue())];
							
							// Run
							while (!this.isReusable()) {
								
								// Read data and write data into target file
								progressor.start();
								final int read = dataIn.read(buffer2);
								if (read <= 0) break;
								dataOut.write(buffer2, 0, read);
								
								// Report result
								progressor.addProgress(read);
								update.put("data_stat", progressor.snapshot());
								if (publishPartial(update, false))
									progressor.reset();
							}
						} finally {
							UiUtils.closeStream(dataIn);
						}
					}
				} finally {
					UiUtils.closeStream(dataOut);
				}
				
				// Next
				progressor.advance();
			}
			// Wait for completion
			if (!this.isReusable()) {
				// State 1 clears the current name and statistics before the wait for the other
				// side's result.
				update.put("data_stat", PageSnapshot.DEFAULT);
				update.put("file_source", "");
				update.put("state", 1);
				publishPartial(update, true);
				
				// Test
				this.waitForResult();
			}
			// Done (auto-close)
			return null;
		} catch (Throwable exc) {
			return exc;
		} finally {
			// Runs on every path, closing pipes without draining; shareTargets can be null if the
			// task failed before the session was made.
			closeDescriptors(this.shareTargets, false);
		}
	}

	@Override
	protected final void onFinished(final Throwable result) {
		
		// Error
		if (result != null)
			showErrorNotice(R.string.wr_error, result);
		super.onFinished(result);
	}
	
	@Override
	protected final void finishCleanup(final boolean retain) {
		// On a retained cleanup the pipes are closed again with draining, and the result value is
		// set to false.
		super.finishCleanup(retain);
		if (retain) {
			closeDescriptors(shareTargets, true);
			setResultValue(Boolean.FALSE);
		}
	}
	
	@Override
	protected final boolean isPrepared() {
		return false;
	}
	
	@Override
	public final BaseFragment createFragment(final Page ambient) {
		if (!this.containsTarget(ambient)) return null;
		// Pages the task does not target get no dialog.
		return OptionPairLabelDialog.newInstance(taskId, ambient, this.getPendingProgress(ambient));
	}
}

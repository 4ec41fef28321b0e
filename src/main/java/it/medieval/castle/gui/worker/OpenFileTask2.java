/*
 * Opens a file item with another app from a background worker. If the item has no cached local
 * file yet, its cached stream is read through while progress is published, and afterwards the
 * cached file must exist. That file goes as a file Uri into the given view intent, which is routed
 * through A_Resolver and started for a result on the UI thread. The worker then blocks in
 * waitForResult, and on every exit the request code is unregistered from ActivityResultRouter. A
 * stop seen through isReusable() skips the steps that remain.
 */
package it.medieval.castle.gui.worker;

import android.content.Intent;
import android.net.Uri;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.A_Resolver;
import it.medieval.castle.gui.ActivityResultRouter;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.PageSnapshot;
import it.medieval.castle.gui.dialog.ProgressTracker;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;

import java.io.File;
import java.io.InputStream;

final class OpenFileTask2 extends StatsWorker {
	
	/**
	 * All three are read from params in the constructor; with null params they are null, null and
	 * 0, so runInBackground fails on the null item.
	 */
	private final FileItem fileItem;
	private final Intent   viewIntent;
	private final int      requestCode;
	
	OpenFileTask2(Page[] pages, BatchCallback batchCallback, OperationType cmdClass, TypedPreferences params, boolean retainIt) {
		super(pages, batchCallback, cmdClass, params, retainIt);
		
		fileItem    = (this.params == null ? null : (FileItem   )this.params.get("file_item"  ));
		viewIntent  = (this.params == null ? null : (Intent     )this.params.get("view_intent"));
		requestCode = (this.params == null ? 0    : this.params.getInt("requestcode").intValue());
	}
	
	@Override
	public final BaseFragment createFragment(Page page) {
		// Only a page this task targets gets the warning dialog; any other page gets null.
		return (containsTarget(page) ? NeutralWarningDialog.newInstance(taskId, page, getPendingProgress(page)) : null);
	}
	
	@Override
	@SuppressWarnings("resource")
	protected final Throwable runInBackground(Void... optParams) {
		InputStream inStream = null;
		try {
			if (fileItem == null) {
				throw new Exception("File item is null (parameter).");
			}
			
			if (viewIntent == null) {
				throw new Exception("View intent is null (parameter).");
			}
			
			A_Ambient context = getFirstAmbient();
			if (context == null) {
				throw new Exception("Attached context is null.");
			}
			
			super.runInBackground(optParams);
			TypedPreferences result = new TypedPreferences();
			result.put("file_source", fileItem.getFullName());
			publishPartial(result, true);
			
			// An existing cached file skips the read. Otherwise the stream is drained and its
			// bytes are discarded, since the data itself is not used here.
			File del_file = fileItem.fileFileStreamCached();
			if ((del_file == null) && (isReusable() == false)) {
				try {
					inStream = fileItem.openFileStreamCached();
					// Progress is measured against the item's content length.
					ProgressTracker tracker = new ProgressTracker(fileItem.getContentLength());

					result.put("data_stat", tracker.snapshot());
					result.put("state", 0);
					publishPartial(result, true);
					
					byte[] buffer = new byte[(Integer)fileItem.getExtra(57344)];
					for (int count; isReusable() == false; ) {
				 		tracker.start();
				 		if ((count = inStream.read(buffer)) <= 0) {
				 			break;
				 		}
				 		tracker.addProgress(count);
				 		result.put("data_stat", tracker.snapshot());
				 		
				 		if (publishPartial(result, false)) {
				 			tracker.reset();
				 		}
					}
				} finally {
					UiUtils.closeStream(inStream);
				}
			}
			
			if (isReusable() == false) {
				result.put("data_stat", PageSnapshot.DEFAULT);
				result.put("file_source", "");
				result.put("state", 1);
				publishPartial(result, true);
				
				// Checked again after the read, which is what should produce the cached file; if
				// it is still missing, opening fails.
				if (del_file == null) {
					del_file = fileItem.fileFileStreamCached();
				}
				if (del_file == null) {
					throw new Exception("File not completely buffered.");
				}
				
				// The class is replaced by A_Resolver and the data by the cached file's Uri, while
				// the intent's own type is kept.
				viewIntent.setClass(context,  A_Resolver.class);
				viewIntent.setDataAndType(Uri.fromFile(del_file), viewIntent.getType());
				
				UiUtils.startActivityForResultOnUi(context, viewIntent, requestCode);
			}
			
			if (isReusable() == false) {
				// Blocks this worker until a result value is set; finishCleanup sets FALSE when
				// timeoutRetain is true.
				waitForResult();
			}
		} catch (Throwable error) {
			return error;
		} finally {
			// Runs on success, error and stop alike, so the request code is always released.
			ActivityResultRouter.unregister(requestCode);
		}
		return null;
	}
	
	@Override
	protected final void onFinished(Throwable error) {
		// Failure shows the same error notice here as in onError; success shows no notice.
		if (error != null) {
			showErrorNotice(2131297126, error);
		}
		super.onFinished(error);
	}
	
	@Override
	protected final void finishCleanup(boolean timeoutRetain) {
		// After the base cleanup, a retained timeout stores FALSE as the result value.
		super.finishCleanup(timeoutRetain);
		if (timeoutRetain) {
			setResultValue(Boolean.FALSE);
		}
	}
	
	@Override
	protected final void onError(Throwable error) {
		if (error != null) {
			showErrorNotice(2131297126, error);
		}
		super.onError(error);
	}
}

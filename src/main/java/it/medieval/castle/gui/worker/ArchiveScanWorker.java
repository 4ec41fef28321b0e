/*
 * Opens an archive for browsing, optionally first reading every file listed in "arch_cache" to its
 * end. With a cache list, the worker shows a neutral info dialog and publishes byte progress with
 * state 0. It then switches to state 1 while the archive handler extracts the chain given by
 * "arch_chain". On success the opened archive is wrapped as a FileItem in resultMap, and
 * onFinished starts either an extract or an enter operation with that map. Without a cache the
 * task runs with no fragment.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.PageSnapshot;
import it.medieval.castle.gui.dialog.ProgressTracker;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.archive2.ArchiveAccess;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.archive2.ArchiveTypes;
import it.medieval.castle.archive2.ItemChain;

import java.io.InputStream;

final class ArchiveScanWorker extends StatsWorker {

	/**
	 * Field initializers run after the superclass constructor, so this.params is already set here;
	 * onFinished passes this map to runFileOperation.
	 */
	private final TypedPreferences resultMap = new TypedPreferences(this.params);
	private final ArchiveType archType;
	private final ItemList archChain, archCache;
	private final boolean hasCache;

	ArchiveScanWorker(Page[] pages, BatchCallback callback, OperationType type, TypedPreferences params, boolean retain) {
		super(pages, callback, type, params, retain);
		this.archType = (this.params == null ? null : (ArchiveType)this.params.get("arch_type"));
		this.archChain = (this.params == null ? null : (ItemList)this.params.get("arch_chain"));
		this.archCache = (this.params == null ? null : (ItemList)this.params.get("arch_cache"));
		// Decides the fragment type, whether the caching pass runs and whether the registry
		// listener is used.
		this.hasCache = (this.archCache != null && !this.archCache.isEmpty());
	}

	/**
	 * Chooses extraction only when both "file_uri" and "file_path" are present; any other map,
	 * including one holding only one of the two keys, starts OP_FILE_ENTER. A null task or map
	 * returns false and starts nothing.
	 */
	protected static final boolean runFileOperation(WorkerTask2 parentTask, TypedPreferences preferences) {
		if(parentTask == null || preferences == null)
			return false;
		else if(preferences.containsKey("file_uri") && preferences.containsKey("file_path"))
			return parentTask.startOperation(OperationType.OP_FILE_EXTRACT, preferences);
		else return parentTask.startOperation(OperationType.OP_FILE_ENTER, preferences);
	}

	@Override
	public final TaskFragmentType getSettings() {
		return (this.hasCache ? TaskFragmentType.TFT_NORMAL : TaskFragmentType.TFT_NOFRAGMENT);
	}

	@Override
	public final BaseFragment createFragment(Page ambient) {
		return (this.hasCache && containsTarget(ambient) ? NeutralInfoDialog.newInstance(this.taskId, ambient, this.getPendingProgress(ambient)) : null);
	}

	@Override
	protected final Throwable runInBackground(Void... args) {
		// Called outside the try, so anything it throws is not converted into a returned error
		// here.
		super.runInBackground(args);
		try {

			// Cache files into memory
			if(this.hasCache) {
				TypedPreferences statePreferences = new TypedPreferences();
				statePreferences.put("state", 0x00);
				// Tracks progress across all cached items by their ids; advance() runs once for
				// each item read to the end.
				final ProgressTracker trk = new ProgressTracker(extractIds(this.archCache));
				InputStream imputStream = null;
				// An exception for one element leaves the loop and fails the whole run; the
				// finally block still closes that element's stream.
				for(FileItem element : this.archCache) {
					try {
						if(isReusable())
							break;
						imputStream = element.openFileStreamCached();
						if(imputStream == null)
							throw new Exception("Can't open \"" + element.toString() + "\": input stream returned null.");
						statePreferences.put("data_stat", trk.snapshot());
						statePreferences.put("file_source", element.toString());
						publishPartial(statePreferences, true);
						// Query the preferred buffer size
						final byte[] fileBuffer = new byte[((Integer)element.getExtra(57344)).intValue()];
						while(!isReusable()) {
							trk.start();
							final int runCount = imputStream.read(fileBuffer);
							if(runCount <= 0x00)
								break;
							else {
								trk.addProgress(runCount);
								statePreferences.put("data_stat", trk.snapshot());
								// The tracker is reset whenever publishPartial returns true for
								// this unforced update.
								if(publishPartial(statePreferences, false))
									trk.reset();
							}
						}
						trk.advance();
					} finally {
						if(imputStream != null) {
							try {
								imputStream.close();
							} catch(Throwable tmp) {
							}
							imputStream = null;
						}
					}
				}
			}

			// Check if canceled
			if(!isReusable()) {

				// Moves the dialog to state 1 and clears the per-file progress before the archive
				// is opened.
				if(this.hasCache) {
					final TypedPreferences updateParams = new TypedPreferences();
					updateParams.put("data_stat", PageSnapshot.DEFAULT);
					updateParams.put("file_source", "");
					updateParams.put("state", 0x01);
					publishPartial(updateParams, true);
				}

				// Open archive reader
				final ArchiveHandler handler = ArchiveTypes.createHandler(this.archType);
				if(handler == null)
					throw new Exception("IArchiveReader is null.");
				final ItemChain dependChain = new ItemChain(this.archChain);
				handler.extractEntry(dependChain, this.lifecycle);
				// A cancelled lifecycle is treated as a failure here, so the error path in
				// onFinished runs.
				if(CancelToken.isCancelledSafely(this.lifecycle) || !handler.isOpen())
					throw new Exception("IArchiveReader unopened.");

				// Create archive file
				final ArchiveAccess access = new ArchiveAccess(dependChain, handler);
				this.resultMap.put("file_item", FileItem.itemOf(access));
				// Retention is switched on only on this success path.
				setRetainFragment(true);
			}
		} catch(Throwable error) {
			return error;
		}
		return null;
	}

	@Override
	protected final void onFinished(Throwable error) {
		// Errors get a read-error notice before the base handling runs.
		if(error != null)
			showErrorNotice(R.string.task_open_e_read_error, error);
		super.onFinished(error);
		if(isSuccessRetain(error))
			runFileOperation(this, this.resultMap);
	}

	@Override
	protected final void onError(Throwable error) {
		// Shows a neutral notice rather than an error notice before the base handling.
		showNotice(R.string.task_scan_done_no_id, R.drawable.ico_neutro);
		super.onError(error);
	}

	@Override
	protected final boolean disableRetain() {
		// With no cache, the base class neither adds nor removes the registry listener.
		return this.hasCache;
	}

}

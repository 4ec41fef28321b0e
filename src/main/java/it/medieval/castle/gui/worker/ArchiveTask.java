/*
 * Builds an archive in a background worker from a listing of items. It first checks the target
 * folder, the archive settings and the listing held in params, and settles any name clash. It then
 * writes an entry for each item into a tar, zip, gzip or bzip2 writer chosen by the settings'
 * type, copying content only for leaf items. Progress reaches the UI through publishPartial under
 * the keys state, counter_tot, file_source and data_stat, and isReusable() is polled between
 * entries and between reads so the run can stop early. Once the volume is open, the output file is
 * deleted unless finish() completes. On success with a LocalFilePage target, resultData collects
 * the folder and the new archive item, and onFinished hands them to a file refresh.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.archive.bzip2.Bzip2Writer;
import it.medieval.castle.archive.ArchiveWriter;
import it.medieval.castle.gzip.GzipWriter;
import it.medieval.castle.tar.FileArchiveWriter;
import it.medieval.castle.archive.zip.ZipWriter;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.gui.ArchiveParams;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.PageSnapshot;
import it.medieval.castle.gui.dialog.ProgressTracker;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.file_explorer.FileFilters;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

final class ArchiveTask extends StatsWorker {
	
	/**
	 * Filled only after a successful run on a local target, and used as the parameters of the
	 * refresh that onFinished starts.
	 */
	private final TypedPreferences resultData = new TypedPreferences();
	
	ArchiveTask(Page[] pages, BatchCallback batchCallback, OperationType cmdClass, TypedPreferences params, boolean retainIt) {
		super(pages, batchCallback, cmdClass, params, retainIt);
	}
	
	@Override
	public final BaseFragment createFragment(Page page) {
		// Only a page this task targets gets a dialog; any other page gets null.
		return (containsTarget(page) ? OptionPairDialog.newInstance(taskId, page, getPendingProgress(page)) : null);
	}
	
	/**
	 * Best-effort removal: null is ignored and any throwable is swallowed, so cleanup in a finally
	 * block cannot replace the error being returned.
	 */
	private static final void deleteQuietly(File del_file) {
		if (del_file != null) {
			try {
				del_file.delete();
			} catch (Throwable discard) {
			}
		}
	}
	
	@Override
	protected final Throwable runInBackground(Void... optParams) {
		ArchiveParams    archParms;
		Closeable        outStream    = null;
		File             fileDel      = null;
		Throwable        error        = null;
		
		// The parameter checks run before the base worker's run, so a missing or read-only folder,
		// null settings or an empty listing fail at once.
		try {
			File target = new File(params.getString("file_path"));
			if (target.exists() == false) {
				throw new Exception("Target folder does not exists (paramter).");
			}
			if (target.canWrite() == false) {
				throw new Exception("Target folder is not writable (paramter).");
			}
			
			archParms  = (ArchiveParams)params.get("arch_parms");
			if ((archParms == null) || (archParms.name == null)) {
				throw new Exception("Archive paramters are null.");
			}
			
			ItemList sources = (ItemList)params.get("file_listing");
			if ((sources == null) || (sources.isEmpty())) {
				throw new Exception("File listing is null or empty (paramter).");
			}
			
			super.runInBackground(optParams);
			
			ItemTreeMap      treeData;
			ArchiveWriter    archive  = null;
			File             delFile  = new File(target, archParms.name);
			
			if (delFile.exists()) {
				// Only a keep-both answer renames the output. For a.zip it tries "(1) a.zip", then
				// "(2) a.zip", and so on, until it finds a free name. Any other answer reuses the
				// clashing path.
				if (resolveResult(null, delFile, false, false) == FileConflictPolicy.EFC_KEEP_ONCE) {
					for (int index = 0; ; ++index) {
						delFile = new File(target, ("(" + Integer.toString(index + 1) + ") " + archParms.name));
						if (delFile.exists() == false) {
							break;
						}
					}
				}
			}
			// The map's keys, after stripPrefix, become the entry names; the map also supplies the
			// entry count and the file ids used for progress.
			treeData = new ItemTreeMap(lifecycle);
			treeData.load(sources);

			// A stop requested while loading returns before any writer or output file exists.
			if (isReusable() == true) {
				return null;
			}
			
			TypedPreferences result = new TypedPreferences();
			
			// State 0 marks the copy phase for the UI; state 1 later marks the finishing phase.
			result.put("state", 0);
			publishPartial(result, true);
			
			// A null or unmatched type leaves archive null, which is rejected just below.
			if (archParms.type != null) {
				switch (archParms.type) {
					case AFT_TAR: {
						archive = new FileArchiveWriter(delFile);
						break;
					}
					case AFT_ZIP: {
						archive = new ZipWriter(delFile);
						break;
					}
					case AFT_GZIP: {
						archive = new GzipWriter(delFile);
						break;
					}
					case AFT_BZIP2: {
						archive = new Bzip2Writer(delFile);
						break;
					}
				}
			}
			if (archive == null) {
				throw new Exception("Cannot create a valid archive writer.");
			}
			// Set before openVolume, so the finally block closes the writer even if opening the
			// volume throws.
			outStream = archive;
			
			archive.openVolume(treeData.size());
			// From here on an unfinished archive is removed on failure or stop.
			fileDel = delFile;
			ProgressTracker tracker = new ProgressTracker(treeData.getFileIds());
			
			// A stop breaks out here; because fileDel is still set, the partial archive is deleted
			// in finally.
			for (Object element : treeData.entrySet()) {
				if (isReusable() == true) {
					break;
				}
				
				Map.Entry     entry  = (Map.Entry)element;
				FileItem      file   = (FileItem)entry.getValue();
				boolean       isFile = file.getType().isLeaf();
				OutputStream  stream = null;
				InputStream   inpStr = null;
				String        entName;
				
				entName = ItemTreeMap.stripPrefix((String)entry.getKey());
				// The forced publish of counter_tot and file_source happens only for files, so
				// folders never show as the current source.
				if (isFile) {
					result.put("counter_tot", tracker.getCount());
					result.put("file_source", entName);
					publishPartial(result, true);
				}

				// Folders get an entry of length 0 and no content. A null stream skips copying,
				// but a file still advances the tracker below.
				stream = archive.createEntry(entName, archParms.password,
						(isFile ? file.getContentLength() : 0L), file.getContentDate(),
						archParms.level, archParms.solid);
				if (stream != null) {
					try {
						if (isFile) {
							inpStr = file.openStream();
						}
						if (inpStr != null) {
							try {
								byte[] buffer = new byte[(Integer)file.getExtra(57344)];
								// A read of zero or fewer bytes ends the copy. A stop request ends
								// it between reads, leaving the entry short; the archive is then
								// dropped because finish() is skipped.
								for (int count; isReusable() == false; ) {
							 		tracker.start();
							 		if ((count = inpStr.read(buffer)) <= 0) {
							 			break;
							 		}
							 		stream.write(buffer, 0, count);
							 		tracker.addProgress(count);
							 		result.put("data_stat", tracker.snapshot());
							 		
							 		// An unforced publish can return false; the tracker keeps
							 		// accumulating until one returns true and only then resets.
							 		if (publishPartial(result, false)) {
							 			tracker.reset();
							 		}
								}
							} finally {
								UiUtils.closeStream(inpStr);
							}
						}
					} finally {
						UiUtils.closeStream(stream);
					}
				}
				if (isFile) {
					tracker.advance();
				}
			}
			
			// Only an unstopped run finishes the archive and clears fileDel, so the file is kept.
			if (isReusable() == false) {
				result.put("data_stat", PageSnapshot.DEFAULT);
				result.put("file_source", "");
				result.put("state", 1);
				publishPartial(result, true);

				archive.finish();
				fileDel = null;
			}
			
			// Refresh data is gathered in its own try, so a failure here is ignored and never
			// turns a finished archive into an error.
			try {
				if ((isReusable() == false) && (targetInfo instanceof LocalFilePage)) {
					// Lists the target folder again to find the new archive item. Each step
					// rechecks cancellation of lifecycle and stops filling resultData once it is
					// cancelled.
					ItemList items = LinkResolver.openUri(firstBook.tab.resolveFile(target), firstBook.tab, lifecycle);
					if ((items != null) && (items.isEmpty() == false) && (CancelToken.isCancelledSafely(lifecycle) == false)) {
						FileItem item = (FileItem)items.lastElement();
						resultData.put("file_item", item);
						
						item = item.getChild(delFile.getName(), FileItem.YES, lifecycle);
						if ((item != null) && (CancelToken.isCancelledSafely(lifecycle) == false)) {
							resultData.put("selection_url", item.getUriString());
							resultData.put("selection_unc", item.getLocationString());
							
							// An item accepted by FileFilters gets expand_tree true with full_only
							// false; any other item gets only full_only true.
							if (FileFilters.accepts(item)) {
								resultData.put("expand_tree", true);
								resultData.put("full_only", false);
							} else {
								resultData.put("full_only", true);
							}
							
							setRetainFragment(true);
						}
					}
				}
			} catch (Throwable discard) {
			}
		} catch (Throwable archErr) {
			error = archErr;
		} finally {
			UiUtils.closeStream(outStream);
			deleteQuietly(fileDel);
		}
		
		return error;
	}
	
	@Override
	protected final void onFinished(Throwable error) {
		// Either the error notice or the success notice is shown before the base handling; the
		// refresh runs afterwards, and only when isSuccessRetain(error) holds.
		if (error != null) {
			showErrorNotice(2131297155, error);
		} else {
			showNotice(2131297157, 2130837710);
		}
		super.onFinished(error);
		
		if (isSuccessRetain(error)) {
			startOperation(OperationType.OP_FILE_REFRESH, resultData);
		}
	}
	
	@Override
	protected final void onError(Throwable error) {
		showNotice(2131297156, 2130837749);
		super.onError(error);
	}
}

package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.ClipboardStore;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.PageSnapshot;
import it.medieval.castle.gui.dialog.ProgressTracker;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the listed items, folders with their contents, into the target folder, which must be a
 * local one; a move then deletes the copied sources. is_move defaults to false when absent.
 */
final class FileMoveWorker extends StatsWorker {

	// Custom fields
	private final boolean isMove;
	private final FileItem targetItem;
	private final ItemList sourceListing;
	
	// Constructor
	FileMoveWorker(final Page[] ambients, final BatchCallback callback, final OperationType opType, final TypedPreferences pref, final boolean retain) {
		super(ambients, callback, opType, pref, retain);
		isMove = (params != null) ? params.getBooleanOrDefault("is_move", false).booleanValue() : false;
		targetItem = (params == null) ? null : (FileItem)params.get("file_item");
		sourceListing = (params != null) ? (ItemList)params.get("file_listing") : null;
	}
	
	@Override
	protected final Throwable runInBackground(final Void ... params) {
		Throwable exc = null;
		// Validation failures and interrupts are returned, not thrown, so onFinished shows them as
		// errors.
		try {
			//  Test (target item)
			if (targetItem == null || targetItem.getType() == ItemType.IT_NONE)
				throw new Exception("Target file item is null or invalid (parameter).");
			
			// Test (file listing)
			if (sourceListing == null || sourceListing.isEmpty())
				throw new Exception("Source file listing is null or empty (parameter).");
			
			final File base = targetItem.getLocalFile();
			if (base == null || !base.isDirectory())
				throw new Exception("Target folder is not a local folder (parameter).");
			if (!base.canWrite())
				throw new Exception("Target folder is not writable (parameter).");

			// Start
			super.runInBackground(params);
			final ItemTreeMap tree = new ItemTreeMap(lifecycle);
			tree.load(sourceListing);
			if (isReusable()) return null;

			final TypedPreferences update = new TypedPreferences();
			update.put("state", 0);
			publishPartial(update, true);
			final ProgressTracker tracker = new ProgressTracker(tree.getFileIds());
			// Source folder path -> target folder path, or null for a folder skipped with its contents
			final HashMap<String, String> dirMap = new HashMap<String, String>();
			final ArrayList<FileItem> sourceDirs = new ArrayList<FileItem>();
			final ItemList moved = new ItemList();

			// Keys sort each folder before its contents
			for (final Map.Entry<String, FileItem> entry : tree.entrySet()) {
				if (isReusable()) break;
				final FileItem item = entry.getValue();
				final boolean isDir = item.getType().isContainer();
				final String original = ItemTreeMap.stripPrefix(entry.getKey());
				final String relPath = ArchiveExtractTask.mapPath(dirMap, original);
				if (relPath == null) continue;
				File file = new File(base, relPath);

				// Conflict with an existing item
				if (file.exists()) {
					final FileConflictPolicy choice = resolveResult(item, file, true, true);
					if (choice == null) continue;
					if (choice.isSkip()) {
						if (isDir) dirMap.put(original, null);
						continue;
					}
					if (choice == FileConflictPolicy.EFC_KEEP_ONCE || choice == FileConflictPolicy.EFC_KEEP_SAVE)
						file = ArchiveExtractTask.uniqueFile(dirMap, base, relPath, isDir);
					else if (file.equals(item.getLocalFile())) continue;
				}

				if (isDir) {
					if (!file.isDirectory() && !file.mkdirs())
						throw new Exception("Cannot create the folder \"" + relPath + "\".");
					sourceDirs.add(item);
					continue;
				}

				// Copy a file
				update.put("counter_tot", tracker.getCount());
				update.put("file_source", relPath);
				publishPartial(update, true);
				final InputStream source = item.openStream();
				if (source != null) {
					try {
						final OutputStream out = new FileOutputStream(file);
						try {
							final byte[] buffer = new byte[((Integer) item.getExtra(57344)).intValue()];
							while (!isReusable()) {
								tracker.start();
								final int read = source.read(buffer);
								if (read <= 0) break;
								out.write(buffer, 0, read);
								tracker.addProgress(read);
								update.put("data_stat", tracker.snapshot());
								if (publishPartial(update, false))
									tracker.reset();
							}
						} catch (Throwable error) {
							// A failed item's partial file is not kept either
							UiUtils.closeStream(out);
							file.delete();
							throw error;
						} finally {
							UiUtils.closeStream(out);
						}
					} finally {
						UiUtils.closeStream(source);
					}
					// A file stopped halfway is not kept; a whole one keeps its date and, on a move, loses its source
					if (isReusable())
						file.delete();
					else {
						if (item.getContentDate() > 0)
							file.setLastModified(item.getContentDate());
						if (isMove && item.delete(false, lifecycle))
							moved.add(item);
					}
				}
				tracker.advance();
			}

			// Done: a move removes the emptied source folders, deepest first, and the clipboard's moved items
			if (!isReusable()) {
				if (isMove)
					for (int index = sourceDirs.size() - 1; index >= 0; --index)
						if (sourceDirs.get(index).delete(false, lifecycle))
							moved.add(sourceDirs.get(index));
				ClipboardStore.getInstance().removeEntries(moved);
				update.put("data_stat", PageSnapshot.DEFAULT);
				update.put("file_source", "");
				publishPartial(update, true);
				setRetainFragment(true);
			}
			return exc;
		} catch (Throwable ign) {
			exc = ign;
			return exc;
		}
	}
	
	@Override
	public final BaseFragment createFragment(final Page ambient) {
		if (!this.containsTarget(ambient)) return null;
		return MoveConfirmDialog.newInstance(taskId, ambient, this.getPendingProgress(ambient), isMove);
	}

	@Override
	protected final void onFinished(final Throwable result) {
		
		// Error
		if (result != null)
			showErrorNotice(R.string.wr_error, result);
		super.onFinished(result);

		// Both pages show the new contents: a refresh acts on its first page, so each page gets one
		if (isSuccessRetain(result))
			for (final Page page : targets)
				BasePage.runTasks(new Page[] { page }, listener, OperationType.OP_FILE_REFRESH, null, true);
	}
	
	@Override
	protected final void onError(final Throwable result) {
		
		// Error
		if (result != null)
			showErrorNotice(R.string.wr_error, result);
		super.onError(result);
	}
}

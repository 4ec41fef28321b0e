package it.medieval.castle.search;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileSystemOps;
import it.medieval.castle.cache.FileUri;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.archive2.ArchiveAccess;
import it.medieval.castle.archive2.ArchiveTypes;

import java.util.HashSet;

/**
 * Walks the task once for each options set in the list. Every set after the first filters the
 * results of the previous set instead of walking the task again.
 */
public final class SearchWalker
{
	private final FileItem					task;
	private final SearchListener			listener;
	private final SearchOptionsList			roots;
	private final FileSystemOps				sink;
	private final CancelToken				cancel;
	private final String					startPath;
	private final String					cacheKey;
	private SearchOptions					options;
	private ItemList						results;
	private HashSet<String>					visited;
	private int								depth;
	private int								rootCount;
	
	//		Constructor.
	//

	public SearchWalker(FileItem task, SearchOptionsList options, SearchListener listener, CancelToken cancel)
	{
		super();
		
		// With a null or empty options list, the loop in search() never runs and search() returns
		// null.
		this.roots		= (options != null) ? options : new SearchOptionsList();
		this.sink		= task.getDatabase().storage;
		this.task		= task;
		this.listener	= listener;
		this.cancel		= cancel;
		this.startPath	= task.getKey(false);
		//	Include in the cache key all filters used for search.
		this.cacheKey	= FileItem.sha256Hex(FileUri.withFragment(task.getKeyString(), roots.toString()));
	}

	private final FileItem filterStart(FileItem fileItem)
	{
		// Hides the task from the listener by reporting it as null.
		return (fileItem != task) ? fileItem : null;
	}

	private final void visit(FileItem fileItem, boolean entry)
	{
		ItemList			contents = null;

		//	If was requested to stop.
		if (CancelToken.isCancelledSafely(cancel) || (fileItem == null)) {
			return;
		}
		
		//	Avoid loops: skip shadow items whose path (without fragment) is the
		//	start path or one of its parents.
		if ((fileItem != task) && (fileItem.getExtra(57349) == Boolean.TRUE)) {
			var			fullPath = FileUri.stripFragment(fileItem.getKey(false));
			if (startPath.equals(fullPath) || startPath.startsWith(VfsPath.withTrailingSlash(fullPath))) {
				return;
			}
		}
		
		//	Signal that we are on a next step of the search.
		if (listener != null) {
			listener.onStep();
		}
		
		//	Hidden items are processed only if the hidden items option is enabled.
		//	The task itself is always processed.
		if ((fileItem == task) || options.isHiddenItems() || !fileItem.isHidden()) {
			if (fileItem.getType().isContainer()) {
				//	Is a folder.
				if (listener != null) {
					listener.onEnter(filterStart(fileItem));
				}
				// rootCount counts the archive roots open on the current path. Only archive roots
				// are visited with entry true. It is the archive nesting level checked below.
				if (entry) {
					rootCount++;
				}
				
				// depth is 1 while the task is listed, and the limit is checked after the
				// increment. For example, with limit 3 a child folder (depth 2) is listed, but a
				// grandchild folder (depth 3) is not.
				depth++;
				try {
					//	If was requested to stop.
					if (CancelToken.isCancelledSafely(cancel)) {
						return;
					}
					
					//	Sub-items are subject to the recursion options; the task
					//	itself is always listed.
					if (fileItem != task) {
						if (fileItem.isContainer()) {
							return;
						}
						//	SYMLINK loop check with max recursion limit check.
						if (!options.isFollowSymlinks() && fileItem.isLinked()) {
							return;
						}
						if (options.isLimitRecursion() && !options.isLimitRecursionUnlimited()) {
							if (depth >= options.getLimitRecursionLevel()) {
								return;
							}
						}
					}
										
					//	List all contained items.
					if (listener != null) {
						listener.setLoading(true);
					}
					// Throwable is caught so that setLoading(false) always follows
					// setLoading(true). A failed listing leaves contents null, which collect()
					// ignores.
					try {
						contents = fileItem.listChildren(true, false, cancel);
						//	The task's own listing is filtered by the selection.
						if (fileItem == task) {
							contents = filterResults(contents);
						}
					}
					catch (Throwable t) {
						//	Listing failures are ignored.
					}
					if (listener != null) {
						listener.setLoading(false);
					}
					
					//	Adds each matching file item to the results, skipping duplicates.
					collect(contents);
				}
				finally {
					depth--;
					if (entry) {
						rootCount--;
					}
					if (listener != null) {
						listener.onExit(filterStart(fileItem));
					}
				}
			}
			else {
				//	If was requested to stop.
				if (CancelToken.isCancelledSafely(cancel)) {
					return;
				}
				
				//	Files are opened as archives only if the inside archive option
				//	is enabled and the archive nesting level allows it.
				if (options.isInsideArchive() && (options.isInsideArchiveUnlimited() || (rootCount < options.getInsideArchiveLevel()))) {
					var			archType = ArchiveTypes.getItemArchiveType(fileItem);
					//	Open file item if is an archive.
					if (archType != null) {
						if (listener != null) {
							// onFileCheck(true) and onFileCheck(false) always come in pairs, even
							// when the archive fails to open or the search is cancelled.
							listener.onFileCheck(filterStart(fileItem), true);
						}
						//	If was requested to stop.
						ArchiveAccess archive = null;
						if (!CancelToken.isCancelledSafely(cancel)) {
							try {
								archive = new ArchiveAccess(fileItem, archType);
								if (!archive.load(cancel)) {
									archive = null;
								}
							}
							catch (Throwable t) {
								archive = null;
							}
						}
						if (listener != null) {
							listener.onFileCheck(filterStart(fileItem), false);
						}
						//	Visit the root of the archive if it could be opened.
						if (archive != null) {
							// The archive stays open only when visiting it added results.
							// Otherwise it is closed, even if the visit throws.
							var			oldSize = results.size();
							try {
								//	If was requested to stop.
								if (!CancelToken.isCancelledSafely(cancel)) {
									// entry is true so the archive nesting level rises for
									// everything inside this archive.
									visit(FileItem.itemOf(archive), true);
								}
							}
							finally {
								//	If nothing was added to the results from the archive, it is closed.
								if (oldSize == results.size()) {
									MediaUtils.closeStream(archive);
								}
							}
						}
					}	
				}
			}
		}
	}

	private final void collect(ItemList contents)
	{
		int			index;
		String		uriHash;
		FileItem	fileItem;
		
		if (contents != null) {
			for (index = 0; index < contents.size(); index++) {
				fileItem = contents.get(index);
				
				//	Containers are walked recursively.
				visit(fileItem, false);
				
				//	If was requested to stop.
				if (CancelToken.isCancelledSafely(cancel)) {
					break;
				}
				
				//	Hidden items are collected only if the hidden items option is enabled.
				if ((fileItem == task) || options.isHiddenItems() || !fileItem.isHidden()) {
					if (options.matches(fileItem, cacheKey)) {
						//	Unique mode compares items by location instead of by uri.
						uriHash = options.isUniquifyItems() ? fileItem.getLocationHash() : fileItem.getUriHash();
						if (!visited.contains(uriHash)) {
							if (listener != null) {
								// The return value is not used.
								listener.onFileFound();
							}
							results.add(fileItem);
							visited.add(uriHash);
						}
					}
				}
			}
		}
	}

	private final ItemList filterResults(ItemList contents)
	{
		// Returns the input unchanged when there is no selection, the list is empty, or the search
		// is already cancelled. Cancelling during the loop returns a partial list.
		if ((options != null) && (contents != null) && options.hasSelected() && !contents.isEmpty()) {
			if (!CancelToken.isCancelledSafely(cancel)) {
				ItemList		filtered = new ItemList();
				
				for (FileItem fileItem : contents) {
					if (options.matchesSelected(fileItem)) {
						filtered.add(fileItem);
					}
					if (CancelToken.isCancelledSafely(cancel)) {
						break;
					}
				}
				
				contents = filtered;
			}
		}
		return contents;
	}

	public final ItemList search()
	{
		int			rootIndex = 0;
		ItemList	contents = null;

		// Returns the results of the last options set processed. After a cancellation these may be
		// partial.
		for (SearchOptions options : roots) {
			if (!CancelToken.isCancelledSafely(cancel)) {
				visited = new HashSet<String>();
				results = new ItemList();
				rootCount = depth = 0;
				this.options = options;
				
				rootIndex++;
				if (listener != null) {
					listener.onRootProgress(rootIndex, roots.size(), true);
				}
				if (contents != null) {
					//	Each further set of options filters the results of the previous one.
					contents = filterResults(contents);
					// collect() also visits every previous result, so containers among them are
					// walked again under the current options.
					collect(contents);
				}
				else {
					visit(task, false);
				}
				if (listener != null) {
					listener.onRootProgress(rootIndex, roots.size(), false);
				}
				contents = results;
				
				//	Free memory early.
				visited.clear();
				visited = null;
				results = null;
			}
			else {
				break;
			}
		}

		if (!CancelToken.isCancelledSafely(cancel)) {
			sink.isDirectory(cacheKey);
		}
		
		return contents;
	}
}

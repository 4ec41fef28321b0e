/*
 * Replaces the explorer's whole path with an item list resolved from one of four parameter forms:
 * a bookmark key, a FileItem, a URI, or a path relative to the tab's first child. It then
 * navigates to the end of that path. With "select_item" and a URI, the last resolved element is
 * taken off the list. Its URI and location are exposed through getExtra so the fragment can select
 * it after navigating.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.LinkResolver;

import java.io.File;
import java.util.List;

class GotoWorker extends NavigateWorker
{
	/**
	 * Filled only in the "file_uri" branch when "select_item" is set; both stay null otherwise.
	 */
	private String selectedName, selectedPath;

	GotoWorker(final Page[] sources, final BatchCallback callback,
		final OperationType operation, final TypedPreferences params,
		final boolean reusable) {
		super(sources, callback, operation, params, reusable);
	}

	/**
	 * Walks the opened path from the innermost element outward. Each element's key must prefix the
	 * key checked before it, until a file-system element is reached. Example: with path [fs "x",
	 * archive "x/y"] and stripped URI "x/y/z", index 1 matches "x/y" and is not file system, so
	 * unc becomes "x/y". Index 0 then matches "x" and is file system, so the result is true. The
	 * first mismatch gives false.
	 */
	private final boolean isInsideBook(final String uri) {
		// A null result from stripPrefix, or an empty opened path, yields false.
		String unc=ItemType.stripPrefix(uri);
		if (unc!=null) {
			final List<FileItem> items=firstBook.navigation.getFullPath();
			if (items!=null && !items.isEmpty()) {
				/* walk the opened path from the innermost element */
				for (int i=items.size()-1; i>=0; i-=1) {
					final FileItem root=items.get(i);
					final String prefix=root.getKey(Boolean.FALSE);
					if (!unc.startsWith(prefix))
						break;
					else if (root.isFileSystem())
						return true;
					unc=prefix;
				}
			}
		}
		return false;
	}

	@Override
	public final TaskFragmentType getSettings() {
		return TaskFragmentType.TFT_NOFRAGMENT;
	}

	@Override
	public final BaseFragment createFragment(final Page source) {
		return null;
	}

	@Override
	protected final Throwable runInBackground(final Void... args) {
		super.runInBackground(args);
		try {
			/* item list */
			final ItemList items;

			// Only the first present key in the order file_book, file_item, file_uri, file_path is
			// used. A present key whose value is null throws instead of falling through to the
			// next form.
			if (params.containsKey("file_book")) {
				/* book key */
				final String book=(String)params.get("file_book");
				if (book!=null) {
					/* file system */
					final BaseItemAccess bm;
					// The bookmark file system is looked up on the tab under a fixed key; the book
					// key then names a child of it.
					bm=firstBook.tab.getItem("\ufdd0abs-book");
					if (bm!=null) {
						final FileItem file;

						/* get bookmark file system item */
						file=FileItem.itemOf(bm).getChild(book, FileItem.NO, lifecycle);
						// An unknown bookmark gives a null list, which still reaches setPath below
						// rather than raising an error.
						if (file!=null)
							items=file.getChildren(lifecycle);
						else
							items=null;
					} else {
						throw new Exception("Can't find the BookmarkFileSystem.");
					}
				} else {
					throw new Exception("Bookmark key is null (parameter).");
				}
			} else if (params.containsKey("file_item")) {
				/* file item */
				final FileItem file=(FileItem)params.get("file_item");
				if (file!=null) {
					items=file.getChildren(lifecycle);
				} else {
					throw new Exception("File item is null (parameter).");
				}
			} else if (params.containsKey("file_uri")) {
				/* file uri */
				final String paramUri=params.getString("file_uri");
				if (paramUri==null || paramUri.isEmpty())
					throw new Exception("File URI is null or empty (parameter).");
				final String fileUri;
				final String filePath=params.getString("file_path");
				final File localFile=(File)params.get("check_local");
				// Substitution happens only when a path or local file is supplied and the URI lies
				// inside the opened book. "file_path" takes precedence over "check_local", which
				// the tab turns into a URI.
				if ((filePath!=null || localFile!=null) && isInsideBook(paramUri)) {
					if (filePath==null) {
						if (localFile!=null) {
							fileUri=firstBook.tab.resolveFile(localFile);
						} else {
							fileUri=paramUri;
						}
					} else {
						fileUri=filePath;
					}
				} else {
					fileUri=paramUri;
				}

				items=LinkResolver.openUri(fileUri, firstBook.tab, lifecycle);

				// Removing the last element mutates the resolved list. Example: [root, folder,
				// file] becomes path [root, folder], and getExtra returns the file's URI and
				// location.
				if (params.getBooleanOrDefault("select_item", false)
						&& items!=null && !items.isEmpty()) {
					final FileItem selected;
					selected=(FileItem)items.remove(items.size()-1);
					if (selected!=null) {
						selectedName=selected.getUriString();
						selectedPath=selected.getLocationString();
					}
				}
			} else if (params.containsKey("file_path")) {
				/* file path */
				final FileItem item;

				// The path is resolved against the tab's first child. An unresolvable path only
				// throws when the worker is not reusable.
				item=FileItem.itemOf((BaseItemAccess)firstBook.tab.children.firstElement())
					.getChild(params.getString("file_path"), null, lifecycle);
				if (!isReusable()) {
					if (item!=null)
						items=item.getChildren(lifecycle);
					else
						throw new Exception("Can't resolve given file path (parameter).");
				} else {
					items=null;
				}
			} else {
				throw new Exception("No FILEBOOK, FILEITEM, FILEURI or FILEPATH parameter!");
			}

			// Every branch that gets here has produced items (possibly null), and only
			// non-reusable workers apply them to the explorer.
			if (!isReusable()) {
				/* explorer to update */
				final HistoryNavigator navigator;
				navigator=firstBook.navigation.getOrCreateExplorer();

				/* set root path elements */
				navigator.setPath(items);

				tryNavigate(navigator, firstBook.navigation);
			}
			return null;
		} catch (final Throwable error) {
			return error;
		}
	}

	@Override
	protected final NavigationType getFragmentKey() {
		return NavigationType.PN_GOTO;
	}

	@Override
	protected final Object getExtra() {
		// Null only when neither value was captured; otherwise a two-element array whose entries
		// may individually be null.
		return selectedName==null && selectedPath==null ? null :
			new String[] { selectedName, selectedPath };
	}
}

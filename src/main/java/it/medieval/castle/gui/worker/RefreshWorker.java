/*
 * Refreshes the current book's explorer using options read once in the constructor. When a
 * "file_item" is given and its path differs from the current folder, it only loads that item's
 * children into the navigator as tree nodes. Otherwise it navigates the current folder, optionally
 * pruning the checked selection to items still present. "no_refresh" disables acceptance,
 * enablement and the item update. An "initial" run retains the fragment, so onFinished chains to
 * OP_FILE_GOTO when "file_uri" is present, or else to OP_FILE_HOME.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import java.util.HashSet;

final class RefreshWorker extends NavigateWorker
{
	private final FileItem fileItem;
	/**
	 * Defaults to an empty string, which means no collapse; it is null only when params is null.
	 */
	private final String collapseUrl;
	private final boolean initial;
	private final boolean forceRefresh;
	/**
	 * True when params is null; only an explicit "no_refresh" turns it off.
	 */
	private final boolean refreshEnabled;

	RefreshWorker(final Page[] sources, final BatchCallback callback,
		final OperationType operation, final TypedPreferences params,
		final boolean reusable) {
		super(sources, callback, operation, params, reusable);
		fileItem=this.params==null ?
			null : (FileItem)this.params.get("file_item");
		collapseUrl=this.params==null ?
			null : this.params.getStringOrDefault("collapse_url", "");
		initial=this.params==null ?
			false : this.params.getBooleanOrDefault("initial", false).booleanValue();
		refreshEnabled=this.params==null ||
			!this.params.getBooleanOrDefault("no_refresh", false);
		forceRefresh=this.params==null ? false :
			this.params.getBooleanOrDefault("force_refresh", false).booleanValue();
	}

	/**
	 * Each call collapses to collapseUrl again when one is set, before returning the explorer.
	 */
	private final HistoryNavigator getNavigator() {
		final HistoryNavigator navigator;
		navigator=firstBook.navigation.getOrCreateExplorer();
		if (collapseUrl!=null && !collapseUrl.isEmpty())
			navigator.collapseTo(collapseUrl, lifecycle);
		return navigator;
	}

	@Override
	protected final boolean acceptBook(final BrowserSession book) {
		// With refresh disabled, no book is accepted regardless of the superclass's rule.
		return refreshEnabled && super.acceptBook(book);
	}

	@Override
	protected final boolean isEnabledFor(final BrowserSession book) {
		return refreshEnabled && super.isEnabledFor(book);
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
		// Retaining the fragment makes isSuccessRetain in onFinished start the follow-up
		// operation.
		if (initial)
			setRetainFragment(true);
		final String match;
		// Null means the key was absent, and navigate or loadNodes receives no expansion
		// preference.
		final Boolean expandTree;
		final boolean relocate;

		/* parameters */
		if (params!=null && params.containsKey("expand_tree"))
			expandTree=params.getBoolean("expand_tree");
		else
			expandTree=null;

		/* file item path, compared with the current folder */
		if (fileItem!=null) {
			try {
				// Any failure computing the paths is returned at once, before the base background
				// work runs.
				match=fileItem.getPath(HistoryNavigator.fileUriType);
				relocate=!match.equals(firstBook.navigation.getCurrentDir()
					.getPath(HistoryNavigator.fileUriType));
			} catch (final Throwable error) {
				return error;
			}
		} else {
			match=null;
			relocate=false;
		}

		Throwable result=null;
		// The same folder, or no item at all, goes through a full navigate.
		if (!relocate) {
			try {
				super.runInBackground(args);

				// The boolean from navigate is ignored, because navigate already clears the
				// explorer on failure.
				navigate(refreshEnabled, forceRefresh, expandTree,
					getNavigator(), firstBook.navigation);

				/* checked elements marking needs an explicit value */
				if (params!=null && refreshEnabled && !isReusable()
						&& params.getBooleanOrDefault("manage_selected", false)
						&& firstBook.navigation.hasExplorerInstance()) {
					/* refresh selection */
					final HistoryNavigator explorer;
					explorer=firstBook.navigation.getOrCreateExplorer();
					if (explorer!=null) {
						// The set is edited in place. Its contents are copied first, then it is
						// refilled with the tokens still in the root list. Example: checked
						// {a,b,c} with root hashes {a,c,d} becomes {a,c}.
						final HashSet<String> checked=firstEditable.selectedItems;
						if (!checked.isEmpty()) {
							/* make a copy */
							final HashSet<String> tokens=new HashSet<String>(checked);

							/* keep only the still existing items */
							checked.clear();
							for (final FileItem root : (Iterable<FileItem>) explorer.getRootList()) {
								final String token=root.getUriHash();
								if (tokens.contains(token))
									checked.add(token);
							}
						}
					}
				}
			} catch (final Throwable error) {
				result=error;
			}
		} else {
			try {
				final HistoryNavigator navigator;
				final boolean fullOnly;

				navigator=getNavigator();
				if (params!=null) {
					fullOnly=params.getBooleanOrDefault("full_only", false).booleanValue();
				} else {
					fullOnly=false;
				}

				// The relocate branch only loads nodes when refresh is enabled, "full_only" is off
				// and the navigator has entries for the path. Otherwise it returns null without
				// doing any work. navigate is never called here, so searchResult stays unset.
				if (refreshEnabled && !fullOnly
						&& navigator.hasEntries(match, HistoryNavigator.fileUriType,
							expandTree, lifecycle)) {
					super.runInBackground(args);

					/* get actual items */
					final ItemList items;
					// forceRefresh decides whether the children are reloaded, and nothing is
					// loaded after a cancellation.
					items=fileItem.listChildren(true, forceRefresh, lifecycle);
					if (items!=null && !CancelToken.isCancelledSafely(lifecycle))
						navigator.loadNodes(items, match,
							HistoryNavigator.fileUriType, expandTree, lifecycle);
				}
			} catch (final Throwable error) {
				result=error;
			}
		}
		return result;
	}

	@Override
	protected final NavigationType getFragmentKey() {
		return NavigationType.PN_NONE;
	}

	/**
	 * Returns the selection URL and UNC as a two-element array when either is present; one entry
	 * may be null.
	 */
	@Override
	protected final Object getExtra() {
		if (params!=null) {
			final String url, unc;
			url=params.getStringOrDefault("selection_url", null);
			unc=params.getStringOrDefault("selection_unc", null);
			if (url!=null || unc!=null)
				return new String[] { url, unc };
		}
		return null;
	}

	/**
	 * The superclass finishes first. A retained successful run then reopens either the given URI
	 * or the home bookmark, passing the same params on to OP_FILE_GOTO.
	 */
	@Override
	protected final void onFinished(final Throwable error) {
		/* finish */
		super.onFinished(error);

		/* also reload again */
		if (isSuccessRetain(error))
			if (params!=null && params.containsKey("file_uri"))
				startOperation(OperationType.OP_FILE_GOTO, params);
			else
				startOperation(OperationType.OP_FILE_HOME, null);
	}
}

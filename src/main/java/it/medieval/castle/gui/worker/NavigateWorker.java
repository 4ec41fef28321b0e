/*
 * Base for the navigation workers. A subclass prepares a HistoryNavigator and calls navigate,
 * which refreshes children, loads the folder's view settings and refreshes the view. Any failing
 * step clears the explorer. onFinished then releases the explorer and passes the stored settings
 * to the page's FileBrowserFragment, with the subclass's getFragmentKey and getExtra.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.FileBrowserFragment;
import it.medieval.castle.gui.cache.ExplorerNavigation;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.viewsettings.FolderViewConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;

abstract class NavigateWorker extends StoppableWorker
{
	/**
	 * View settings found for the current folder by the last navigate; null when none exist or
	 * navigate did not reach that step. Read in onFinished.
	 */
	private FolderViewConfig searchResult;

	NavigateWorker(final Page[] sources, final BatchCallback callback,
		final OperationType operation, final TypedPreferences params,
		final boolean reusable) {
		super(sources, callback, operation, params, reusable);
	}

	protected final boolean tryNavigate(final HistoryNavigator path,
		final ExplorerNavigation explorer) {
		// Refreshes the children without forcing a reload, and leaves tree expansion unspecified
		// (null).
		return navigate(true, false, null, path, explorer);
	}

	protected final boolean navigate(final boolean updateItems,
		final boolean forceRefresh, final Boolean expandTree,
		final HistoryNavigator path, final ExplorerNavigation explorer) {
		boolean success=false;
		// Cancellation is checked only for reusable workers, once before and once after
		// updateChildren. When updateItems is false, the children are not updated at all.
		if (!isReusable() || !lifecycle.isCancelled())
			if (!updateItems || path.updateChildren(forceRefresh, lifecycle))
				if (!isReusable() || !lifecycle.isCancelled()) {
					/* view settings of the folder */
					searchResult=ViewSettingsDatabase.getInstance()
						.getFolderSettings(firstBook.key.getUuid(),
							path.getCurrentDir());

					success=path.refreshView(searchResult, expandTree, lifecycle);

					// The counter records the settings' hashCode, or 0 when no settings exist for
					// the folder.
					if (success)
						firstEditable.counter.set(
							searchResult==null ? 0 : searchResult.hashCode());
				}
		// A cancelled run, a failed child update and a failed view refresh all end here and clear
		// the explorer.
		if (!success)
			explorer.clearExplorer();
		return success;
	}

	protected abstract NavigationType getFragmentKey();

	protected Object getExtra() {
		return null;
	}

	@Override
	protected void onError(final Throwable error) {
		showNotice(2131297067, 2130837749);

		navigation().clearExplorer();

		/* finish */
		super.onError(error);
	}

	@Override
	protected void onFinished(final Throwable error) {
		if (error==null) {
			// A null fragment key skips the explorer release and the fragment update entirely.
			if (getFragmentKey()!=null) {
				// When the explorer cannot be released, a notice is shown instead of applying the
				// navigation.
				if (navigation().releaseExplorer()) {
					final FileBrowserFragment fragment;
					// The navigation is applied to the fragment only when the page's view is
					// ready.
					if (firstSource.isViewReady())
						fragment=(FileBrowserFragment)firstSource.getView();
					else
						fragment=null;
					if (fragment!=null) {
						NavigationType key=getFragmentKey();
						if (key==null)
							key=NavigationType.PN_NONE;
						// The settings, key and extra must come from the same run, because
						// searchResult is overwritten by each navigate call.
						fragment.applyNavigation(searchResult, key, getExtra());
					}
				} else {
					showNotice(2131297127, 2130837749);
				}
			}
		} else {
			/* errors in navigation */
			showErrorNotice(2131297126, error);

			// After an error the explorer is cleared, so no partly prepared state stays attached
			// to the book.
			navigation().clearExplorer();
		}

		/* finish */
		super.onFinished(error);
	}

	private ExplorerNavigation navigation() {
		return firstBook.navigation;
	}
}

/*
 * Enters a folder given as a FileItem under "file_item". It checks the parameter first, then runs
 * the base background work. Unless the worker is reusable, it moves the explorer's
 * HistoryNavigator to the item and navigates, or clears the explorer when that move fails. It
 * reports PN_ENTER as its fragment key and has no extra value.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.cache.FileItem;

final class EnterWorker extends NavigateWorker
{
	EnterWorker(final Page[] sources, final BatchCallback callback,
		final OperationType operation, final TypedPreferences params,
		final boolean reusable) {
		super(sources, callback, operation, params, reusable);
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
		try {
			/* item */
			final FileItem item=(FileItem)params.get("file_item");
			// The item is checked before the base runInBackground, so a missing parameter stops
			// the task before any base work runs.
			if (item==null)
				throw new Exception("File item is null (parameter).");

			super.runInBackground(args);

			// Reusable workers skip the explorer update and only run the base work.
			if (!isReusable()) {
				/* explorer to update */
				final HistoryNavigator path=firstBook.navigation.getOrCreateExplorer();

				// If navigateTo fails, the explorer is cleared instead of being navigated.
				if (path.navigateTo(item)) {
					/* seek in prepared explorer */
					tryNavigate(path, firstBook.navigation);
				} else {
					firstBook.navigation.clearExplorer();
				}
			}
			return null;
		} catch (final Throwable error) {
			// Errors are handed back as the result instead of propagating.
			return error;
		}
	}

	@Override
	protected final NavigationType getFragmentKey() {
		return NavigationType.PN_ENTER;
	}
}

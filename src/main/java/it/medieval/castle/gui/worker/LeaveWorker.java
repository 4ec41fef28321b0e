/*
 * Moves the explorer one step back in its history. Unless the worker is reusable, it calls goBack
 * and navigates the prepared explorer on success, or clears the explorer otherwise. It reports
 * PN_LEAVE as its fragment key.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

final class LeaveWorker extends NavigateWorker
{
	LeaveWorker(final Page[] sources, final BatchCallback callback,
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
		// Unlike the enter and back-to workers, no parameter is needed, and the base work runs
		// outside the try.
		super.runInBackground(args);
		try {
			if (!isReusable()) {
				/* explorer to update */
				final HistoryNavigator path=firstBook.navigation.getOrCreateExplorer();

				// When goBack returns false there is no earlier entry to navigate, so the explorer
				// is cleared.
				if (path.goBack())
					/* seek in prepared explorer */
					tryNavigate(path, firstBook.navigation);
				else
					firstBook.navigation.clearExplorer();
			}
			return null;
		} catch (final Throwable error) {
			return error;
		}
	}

	@Override
	protected final NavigationType getFragmentKey() {
		return NavigationType.PN_LEAVE;
	}
}

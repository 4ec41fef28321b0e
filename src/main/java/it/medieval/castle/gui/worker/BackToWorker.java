/*
 * Carries out a "back to" step in the explorer history. runInBackground requires a FileItem under
 * "file_item", then runs the base work. Unless the worker is reusable, it asks the explorer's
 * HistoryNavigator to seek back to that item. On a hit it navigates the prepared explorer and
 * keeps the returned selection; on a miss it clears the explorer. The selection reaches the
 * fragment through getExtra, together with the PN_BACKTO key that NavigateWorker.onFinished reads.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.cache.FileItem;

final class BackToWorker extends NavigateWorker
{
	/**
	 * Written only by the seekBack call in runInBackground and read by getExtra. It stays null
	 * when the seek misses or the worker is reusable.
	 */
	private Integer selection;

	BackToWorker(final Page[] sources, final BatchCallback callback,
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
			if (item==null)
				throw new Exception("File item is null (parameter).");

			super.runInBackground(args);

			if (!isReusable()) {
				/* explorer to update */
				final HistoryNavigator path=firstBook.navigation.getOrCreateExplorer();

				// seekBack returning null means the item is not in the history, so the explorer is
				// cleared instead of navigated.
				if ((selection=path.seekBack(item))!=null) {
					/* seek in prepared explorer */
					tryNavigate(path, firstBook.navigation);
				} else {
					firstBook.navigation.clearExplorer();
				}
			}
			return null;
		} catch (final Throwable error) {
			// Every failure, including the missing-parameter one, is returned as the task result
			// rather than thrown.
			return error;
		}
	}

	@Override
	protected final NavigationType getFragmentKey() {
		return NavigationType.PN_BACKTO;
	}

	@Override
	protected final Object getExtra() {
		return selection;
	}
}

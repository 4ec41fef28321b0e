/*
 * Renames a bookmark entry from the "book_key" parameter to the key in "search_parms_list". It
 * then moves everything stored under the old key to the new one: thumbnail and file cache
 * directories, view settings, LUT entries, archive index and cache flags. On success it resets the
 * explorer root and retains the fragment. onFinished then starts a forced refresh of the renamed
 * entry. The worker accepts no book and is enabled for none.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.gui.thumbnail.ThumbConfig;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.CacheSettings;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.archive2.ArchiveIndex;
import it.medieval.castle.cache2.BookCache;
import it.medieval.castle.cache2.BookmarkFile;

final class OpenAbsBookWorker extends StoppableWorker
{
	/**
	 * Entry looked up after the rename; when null, onFinished starts no refresh.
	 */
	private BookmarkFile openedItem;
	/**
	 * Set only when a rename took place; selects which ambient notice onFinished shows.
	 */
	private boolean opened;

	OpenAbsBookWorker(final Page[] sources, final BatchCallback callback,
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
	protected final boolean acceptBook(final BrowserSession book) {
		return false;
	}

	@Override
	protected final boolean isEnabledFor(final BrowserSession book) {
		return false;
	}

	@Override
	protected final Throwable runInBackground(final Void... args) {
		super.runInBackground(args);
		try {
			/* parameters */
			final String original=params==null ?
				null : params.getString("book_key");
			// Both keys are null when params is absent and are passed as they are to renameEntry.
			final String newKey=params==null ?
				null : params.getString("search_parms_list");

			/* bookmarks handler */
			final BookCache books=(BookCache)
				firstBook.tab.getItem("\ufdd0abs-book");

			/* rename item in bookmarks */
			final String[] renamed;
			// Without the bookmark cache nothing is renamed, and the task still succeeds with
			// "opened" false.
			if (books==null) {
				renamed=null;
			} else {
				renamed=books.renameEntry(original, newKey);
			}

			/* move related items */
			if (renamed!=null) {
				// renamed holds the old key at index 0 and the new key at index 1. Their prefixes
				// are stripped before being used as keys in the other stores.
				final String oldKey=ItemType.stripPrefix(renamed[0]);
				final String conKey=ItemType.stripPrefix(renamed[1]);

				/* rename objects */
				LinkResolver.moveFile(ThumbConfig.getCacheDir(), oldKey, conKey);
				LinkResolver.moveFile(FileCache.getCachePath(), oldKey, conKey);
				ViewSettingsDatabase.getInstance().renamePrefix(oldKey, conKey);
				LutDatabase.getInstance().renameUnc(oldKey, conKey);
				ArchiveIndex.renameKey(oldKey, conKey);
				CacheSettings.moveFlags(oldKey, conKey);

				// The explorer root is reset with a null token, since the old root key no longer
				// exists.
				firstBook.navigation.getFileExplorer().setRoot((CancelToken) null);

				// The entry is fetched with the original key after the rename; a null result skips
				// the follow-up refresh.
				openedItem=books.getEntry(original);
				opened=true;

				// Retaining the fragment is what lets isSuccessRetain in onFinished trigger the
				// follow-up refresh.
				setRetainFragment(true);
			}
			return null;
		} catch (final Throwable error) {
			return error;
		}
	}

	@Override
	protected final void onError(final Throwable error) {
		showNotice(2131297067, 2130837749);
		super.onError(error);
	}

	@Override
	protected final void onFinished(final Throwable error) {
		if (error==null) {
			// A run without any rename still reports through the ambient notice, just with
			// different text and icon.
			if (opened)
				showAmbientNotice(2131297093,
					2131297094, 2130837710);
			else
				showAmbientNotice(2131297093,
					2131297095, 2130837749);
		} else {
			showErrorNotice(2131297126, error);
		}
		// The superclass finishes before the refresh is started.
		super.onFinished(error);

		/* also reload again */
		if (isSuccessRetain(error))
			if (openedItem!=null) {
				// The refresh params use "file_item", "force_refresh" and "manage_selected", the
				// same keys RefreshWorker reads.
				final TypedPreferences fileParams;

				fileParams=new TypedPreferences();
				fileParams.put("file_item", openedItem);
				fileParams.put("force_refresh", true);
				fileParams.put("manage_selected", true);
				startOperation(OperationType.OP_FILE_REFRESH, fileParams);
			}
	}
}

/*
 * Deletes the data held for one or more UUIDs across several stores: thumbnail and file cache
 * links, view settings, the bookmark book, LutDatabase entries, the archive index, and sort and
 * file-name preferences. It also hides each UUID in the cache settings. No fragment is shown, and
 * the outcome is reported only through notices.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.cache.CacheSettings;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.archive2.ArchiveIndex;
import it.medieval.castle.cache2.BookmarkDatabase;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.filename.FileNameResolver;
import it.medieval.castle.gui.thumbnail.ThumbConfig;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Remove all information for the given the UUIDs.
 * 
 * Input value(s): uuid_list
 */
final class RemoveUuidsTask extends WorkerTask2 {

    RemoveUuidsTask(Page[] target, BatchCallback callback, OperationType type, TypedPreferences extras, boolean retain) {
        super(target, callback, type, extras, retain);
    }

    @Override
    public final TaskFragmentType getSettings() {
        return TaskFragmentType.TFT_NOFRAGMENT;
    }

    @Override
    public final BaseFragment createFragment(Page page) {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final Throwable runInBackground(Void ... async) {
        super.runInBackground(async);
        try {
            Collection<UUID> listToRemove = null;
            Object obj;

            if (params != null) {
                // uuid_list may hold a single UUID, which is wrapped into a one-element list, or
                // any Collection; anything else counts as missing.
                obj = params.get("uuid_list");
                if (obj instanceof UUID) {
                    listToRemove = new ArrayList<UUID>();
                    listToRemove.add((UUID)obj);
                }
                else if (obj instanceof Collection<?>) {
                    // The cast is unchecked; a non-UUID element throws ClassCastException inside
                    // the loop, which is caught and returned as the task error.
                    listToRemove = (Collection<UUID>) obj;
                }
            }
            // Null or empty input fails the task before any deletion.
            if ((listToRemove == null) || (listToRemove.isEmpty())) {
                throw new Exception("List is null or empty (parameter).");
            }

            A_Ambient ambient;

            for (UUID uuid : listToRemove) {
                // Null entries are skipped. When isReusable() reports true the loop stops, later
                // UUIDs keep their data, and the task still ends without error.
                if (uuid == null) continue;
                if (isReusable()) break;

                // Stores are cleared in this fixed order with no rollback: if one throws, the
                // remaining stores for this UUID and all later UUIDs are left untouched, while
                // earlier deletions stay done.
                LinkResolver.deleteUid(ThumbConfig.getCacheDir(), uuid);
                LinkResolver.deleteUid(FileCache.getCachePath(), uuid);

                ViewSettingsDatabase.getInstance().deleteForUuid(uuid);

                BookmarkDatabase.getInstance().deleteBook(uuid);

                LutDatabase.getInstance().deleteByUuid(uuid);

                ArchiveIndex.removeId(uuid);

                CacheSettings.hideUuid(uuid);

                // The preference stores need the first ambient, fetched again for each UUID.
                ambient = getFirstAmbient();
                SortPreferences.clearSettings(ambient, uuid);
                FileNameResolver.clearPreferences(ambient, uuid);
            }
        }
        catch (Throwable t) {
            return t;
        }
        return null;
    }

    @Override
    protected final void onFinished(Throwable error) {
        // Success and failure show different notices; onError below shows a third.
        if (error != null) {
            showErrorNotice(2131297065, error);
        }
        else {
            showNotice(2131297061, 2130837710);
        }
        super.onFinished(error);
    }

    @Override
    protected final void onError(Throwable error) {
        showNotice(2131297063, 2130837749);
        super.onError(error);
    }
}

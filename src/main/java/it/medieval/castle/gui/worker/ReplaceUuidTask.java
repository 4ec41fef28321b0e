/*
 * Moves the data held for one UUID to another across the same stores the removal task clears:
 * thumbnail and file cache links, view settings, the bookmark book, LutDatabase entries, the
 * archive index, the cache-settings flag, and sort and file-name preferences. Both UUIDs come from
 * the task parameters at construction. There is no fragment, and the outcome is reported through
 * notices.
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

import java.util.UUID;

/**
 * Replace the old UUID by the new one in bookmarks and various settings.
 * 
 * Input value(s): uuid_old, uuid_new
 */
final class ReplaceUuidTask extends WorkerTask2 {
    private final UUID oldUuid, newUuid;

    ReplaceUuidTask(Page[] target, BatchCallback callback, OperationType type, TypedPreferences extras, boolean retain) {
        super(target, callback, type, extras, retain);
        // Each key must hold a UUID or be absent, because the value is cast directly; an absent
        // key leaves the field null.
        this.oldUuid = (params == null) ? null : (UUID) params.get("uuid_old");
        this.newUuid = (params == null) ? null : (UUID) params.get("uuid_new");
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
    protected final Throwable runInBackground(Void ... async) {
        super.runInBackground(async);
        try {
            // Either UUID missing fails the task before anything is moved.
            if ((oldUuid == null) || (newUuid == null)) {
                throw new Exception("Input values are null or empty (parameters).");
            }

            // Steps run in a fixed order with no rollback: if one throws, stores already moved use
            // the new UUID while later ones still hold the old one.
            LinkResolver.moveUid(ThumbConfig.getCacheDir(), oldUuid, newUuid);
            LinkResolver.moveUid(FileCache.getCachePath(), oldUuid, newUuid);

            ViewSettingsDatabase.getInstance().moveForUuid(oldUuid, newUuid);

            BookmarkDatabase.getInstance().renameBook(oldUuid, newUuid);

            LutDatabase.getInstance().renameUuid(oldUuid, newUuid);

            ArchiveIndex.renameId(oldUuid, newUuid);

            CacheSettings.moveUuidFlag(oldUuid, newUuid);

            // The preference moves need the first ambient.
            A_Ambient ambient = getFirstAmbient();
            SortPreferences.moveSettings(ambient, oldUuid, newUuid);
            FileNameResolver.movePreferences(ambient, oldUuid, newUuid);
        }
        catch (Throwable t) {
            return t;
        }
        return null;
    }

    @Override
    protected final void onFinished(Throwable error) {
        // Failure and success show different notices; onError uses a third.
        if (error != null) {
            showErrorNotice(2131297066, error);
        }
        else {
            showNotice(2131297062, 2130837710);
        }
        super.onFinished(error);
    }

    @Override
    protected final void onError(Throwable error) {
        showNotice(2131297064, 2130837749);
        super.onError(error);
    }
}

/*
 * Shows archive options for a single listed item and forwards the task parameters to the listeners
 * of the task's registry entry. The constructor takes the item's display path and a write flag
 * from a one-item "file_listing" list, and the fragment receives both. The background step copies
 * all params into the WorkerRegistry state and notifies its listeners.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

final class FileListingTask extends WorkerTask2 {
    private final String listingPath;
    private final boolean allowWrite;

    FileListingTask(Page[] target, BatchCallback callback, OperationType type, TypedPreferences extras, boolean retain) {
        super(target, callback, type, extras, retain);

        boolean writable = false;
        String path = null;

        // A missing list, or one with zero or several items, is ignored, leaving the path null and
        // writing disabled.
        ItemList list = (params == null) ? null : (ItemList) params.get("file_listing");
        if ((list == null) || (list.size() != 1)) {
            list = null;
        }

        if (list != null) {
            try {
                FileItem item = (FileItem) list.get(0);
                path = item.getDisplayName(true);
                // Writing is allowed only for leaf item types; if reading the item throws, writing
                // is turned off, but a path already read is kept.
                writable = item.getType().isLeaf();
            }
            catch (Throwable t) {
                writable = false;
            }
        }

        listingPath = path;
        allowWrite = writable;
    }

    @Override
    public final TaskFragmentType getSettings() {
        return TaskFragmentType.TFT_UNCLOSABLE;
    }

    @Override
    public final BaseFragment createFragment(Page page) {
        if (containsTarget(page)) {
            return ArchiveOptionsFragment.newInstance(taskId, page, getPendingProgress(page), listingPath, allowWrite);
        }
        return null;
    }

    @Override
    protected final Throwable runInBackground(Void... async) {
        super.runInBackground(async);
        try {
            if (!(isReusable())) {
                // Without a registry entry for this taskId the task fails with "FragmentState is
                // null."; when isReusable() reports true nothing is forwarded and the task ends
                // without error.
                final WorkerRegistry state = WorkerRegistry.find(taskId);
                if (state != null) {
                    state.values.putAll(params);
                    state.notifyListeners();
                }
                else {
                    throw new Exception("FragmentState is null.");
                }
            }
        }
        catch (Throwable t) {
            return t;
        }
        return null;
    }
}

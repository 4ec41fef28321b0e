/*
 * Walks the bookmark file system from its root. For each folder it lists the children, sorts them
 * by that folder's view settings and stores the list in a hashtable under the folder's normalized
 * path key. Recursion descends only into children whose extra flag is Boolean.FALSE, and it stops
 * once the lifecycle reports cancellation. When isReusable() is false after the walk, the whole
 * table goes to the task's WorkerRegistry entry and its listeners are notified. isEnabledFor and
 * acceptBook both return false for every session.
 */
package it.medieval.castle.gui.worker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.ListSorter;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;

/**
 * Loads and caches the listings of the bookmark folders in the background.
 */
final class BookmarkListTask extends StoppableWorker {
    
    /* Cached file listings */
    private final Hashtable   fileListing;
    /**
     * Session key of the first book, used to look up per-folder view settings while sorting.
     */
    private final UUID        sessionId;

    BookmarkListTask(Page[] parents, BatchCallback lifecycle, OperationType op, TypedPreferences state, boolean limited) {
        super(parents, lifecycle, op, state, limited);
        fileListing = new Hashtable();
        sessionId = firstBook.key.getUuid();
    }

    private final void cacheFolder(FileItem folder) {        

        // Load up
        ItemList list = folder.listChildren(false, false, lifecycle);
        // On cancellation sorting is skipped, but the unsorted list is still stored below.
        if (!CancelToken.isCancelledSafely(lifecycle)) {
            ListSorter.sortItems(list, ViewSettingsDatabase.getInstance().getFolderSettings(sessionId, folder), lifecycle);
        }

        // Put normalized keys into the HT
        fileListing.put(VfsPath.normalize(folder.getPathKey()), list);

        // Recurse into the sub-items
        FileItem item = null;
        for (Iterator it = list.iterator() ; it.hasNext() ; ) {
            item = (FileItem) it.next();
            // Cancellation is checked before each child, so a cancelled walk leaves a partial
            // table.
            if (CancelToken.isCancelledSafely(lifecycle)) {
                break;
            }
            if (item != null) {
                // This is an identity test against the canonical Boolean.FALSE instance. A null
                // extra, TRUE, or any other Boolean object skips recursion.
                if (item.getExtra(57349) == Boolean.FALSE) {
                    cacheFolder(item);
                }
            }
        }
    }


    @Override
    public final TaskFragmentType getSettings() {
        return TaskFragmentType.TFT_UNCLOSABLE;
    }
    
    @Override
    public final BaseFragment createFragment(Page parent) {
        if (!containsTarget(parent)) {
            return null;
        }
        return FileBrowserFragment.newInstance(taskId, parent, getPendingProgress(parent), firstBook.key);
    }

    @Override
    protected final Throwable runInBackground(Void... params) {
        BaseItemAccess bookFileSystem;
        FileItem folder;
        Throwable ret;
        
        // initialize
        super.runInBackground(params);

        // go
        try { 
            
            // get the bookmark file system
            bookFileSystem = firstBook.tab.getItem("\ufdd0abs-book");
            // A missing bookmark file system becomes an exception, which the catch returns as the
            // task result.
            if (bookFileSystem == null) {
                throw new Exception("Can't find the BookmarkFileSystem.");
            }
            
            // build file listing
            folder = FileItem.itemOf(bookFileSystem);
            cacheFolder(folder);
            
            // If the operation hasn't been cancelled
            if (!isReusable()) {
                WorkerRegistry state = WorkerRegistry.find(taskId);
                if (state != null) {
                    state.values.put("file_listing", fileListing);
                    state.notifyListeners();
                } else {
                    // A missing registry entry turns an otherwise finished walk into a failure
                    // result.
                    throw new Exception("FragmentState is null.");
                }
            }
            
            // success
            ret = null;
        } catch (Throwable e) {
            // Every Throwable, including Errors, is returned as the result instead of being
            // thrown.
            ret = e;
        }
        return ret;
    }
    
    @Override
    protected final boolean isEnabledFor(BrowserSession session) {
        return false;
    }
    
    @Override
    protected final boolean acceptBook(BrowserSession session) {
        return false;
    }
    
}

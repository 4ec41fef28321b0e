/*
 * Checks a single file or a list of files against a bookmark by calling addChild on it, then
 * reports how many matched. runInBackground accepts either a FileItem or an ItemList under
 * file_listing and fills allMatched, matchCount and singleItem. onFinished picks a single-item or
 * plural notice from those fields, then starts OP_FILE_REFRESH with the unchanged params.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache2.BookmarkFile;

import java.util.Iterator;

/**
 * 检测指定的文件是否与书签文件匹配的处理线程.
 */
final class BookmarkStatusWorker extends StoppableWorker {
    private boolean allMatched; /* 若为true表示有目标对象与书签匹配. */
    /**
     * For a listing it counts successful addChild calls; for a single target it is fixed at -1 and
     * is not shown, since the single-item notices do not use it.
     */
    private int matchCount; /* 表示有几个目标对象与书签匹配(单个目标时为-1). */
    private boolean singleItem; /* 表示只有一个目标对象. */

    /* 构造函数. */
    BookmarkStatusWorker(Page[] pages, BatchCallback cb,
                         OperationType type, TypedPreferences params,
                         boolean safeUIAccess) {
        super(pages, cb, type, params, safeUIAccess);
    }

    /* 返回配置信息. */
    @Override
    final public TaskFragmentType getSettings() {
        return TaskFragmentType.TFT_NOFRAGMENT;
    }

    /* 创建片段对象. */
    @Override
    final public BaseFragment createFragment(Page page) {
        return null;
    }

    /* 检测指定文件与书签对象是否匹配. */
    @Override
    protected final Throwable runInBackground(Void... token) {
        Throwable error;

        error = null;
        try {
            final Object val;
            final BookmarkFile book;
            final FileItem target;
            final ItemList listing;

            if ((book = (BookmarkFile) params.get("file_item")) == null) {
                throw new Exception("Bookmark file item is null (parameter).");
            }
            // The same key can hold either type; any other value leaves both locals null and fails
            // the check below.
            val = params.get("file_listing");
            target = val instanceof FileItem ? (FileItem) val : null;
            listing = val instanceof ItemList ? (ItemList) val : null;
            if (target == null && listing == null) {
                throw new Exception("File item/listing is null (parameter).");
            }

            super.runInBackground(token); /* 执行预处理. */
            if (listing != null) { /* 执行批处理. */
                // Null entries are skipped, and a cancel stops the loop with the count of matches
                // made so far.
                for (final Iterator it = listing.iterator(); it.hasNext(); ) {
                    final FileItem item;

                    if ((item = (FileItem) it.next()) == null) continue;
                    if (CancelToken.isCancelledSafely(lifecycle)) break;
                    if (book.addChild(null, item, true)) matchCount++;
                }

                // singleItem comes from the list size, so a one-entry list uses the single-item
                // notices; for example, three entries with two accepted give matchCount 2,
                // allMatched true and the plural notice with 2.
                singleItem = listing.size() == 1;
                // Despite its name, allMatched is true when at least one entry matched.
                allMatched = matchCount > 0;
            } else {
                // When already cancelled, addChild is not called and the result counts as a
                // mismatch.
                allMatched = !CancelToken.isCancelledSafely(lifecycle) && book.addChild(null, target, true);
                singleItem = true;
                matchCount = -1;
            }
            // Only a run with at least one match is retained.
            setRetainFragment(allMatched);
        } catch (Throwable ex) {
            error = ex;
        }
        return error;
    }

    @Override
    protected final boolean acceptBook(BrowserSession book) {
        return false;
    }

    /* Raises notifications. */
    @Override
    protected final void onFinished(Throwable error) {
        if (error == null) { /* Work completed successfully. */
            if (singleItem) {
                if (allMatched) showNotice(R.string.misc_alert_bread_match, R.drawable.ic_alert_select);
                else showNotice(R.string.misc_alert_bread_mismatch, R.drawable.ic_alert_warning);
            } else {
                // matchCount is passed both to pick the plural form and as the format argument.
                showQuantityNotice(R.plurals.misc_alert_bread, allMatched ? R.drawable.ic_alert_select : R.drawable.ic_alert_warning, matchCount, matchCount);
            }
        } else { /* Work failed due to an error. */
            showErrorNotice(R.string.misc_alert_item_failed, error);
        }
        super.onFinished(error);

        /* Refresh the file explorer. */
        if (isSuccessRetain(error)) startOperation(OperationType.OP_FILE_REFRESH, params);
    }

    @Override
    protected final boolean isEnabledFor(BrowserSession book) {
        return false;
    }

    /* User-defined event handler, executed when an error occurs for the worker. */
    @Override
    protected final void onError(Throwable error) {
        showNotice(R.string.misc_alert_file_failed, R.drawable.ic_alert_warning);
        super.onError(error);
    }
}

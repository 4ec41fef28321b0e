/*
 * Moves a bookmark's home to a given path, then asks the file manager to refresh at the resulting
 * folder. runInBackground reads the bookmark and path from params. It looks up the bookmark's home
 * child and that home's ".." child, calls setAsHome, and on success fills resultBundle. onFinished
 * shows a notice and, for a retained success, starts OP_FILE_REFRESH with that bundle. Both fields
 * are written in the background step and read in onFinished.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache2.BookmarkFile;

/**
 * 执行切换到上一层文件目录操作的线程.
 */
final class BookmarkParentWorker extends StoppableWorker {
    private boolean navigated; /* 若为true表示可以导航到上一层. */
    private TypedPreferences resultBundle; /* 上一层文件信息. */

    /* 构造函数. */
    BookmarkParentWorker(Page[] pages, BatchCallback cb,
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

    /* Browses the book's parent level. */
    @Override
    protected final Throwable runInBackground(Void... token) {
        Throwable error;

        error = null;
        try {
            final BookmarkFile book;
            final FileItem path;

            // file_item may be null; it is passed unchanged to setAsHome, and a null path only
            // prevents the collapse URL below.
            path = (FileItem) params.get("file_item");
            if ((book = (BookmarkFile) params.get("file_book")) == null) {
                throw new Exception("Bookmark file item is null (parameter).");
            }

            super.runInBackground(token); /* Execute base class prepare operation. */
            final BookmarkFile home;
            final BookmarkFile redir;

            // The home child is fetched before setAsHome, so its URI and its ".." child reflect
            // the state before the move; a missing home leaves both home and redir null.
            home = (BookmarkFile) book.getChild("/\ufdd0abs-book_home", FileItem.NO, lifecycle);
            redir = home == null ? null : (BookmarkFile) home.getChild("..", FileItem.NO, lifecycle);

            // navigated keeps the result of setAsHome; resultBundle is only built when it is true
            // and otherwise stays null.
            if (navigated = book.setAsHome(path)) {
                final String url = home == null || path == null ? null : home.getUriString();
                // Without a ".." child, the refresh falls back to an item built from the
                // bookmark's own access object.
                final FileItem target = redir == null ? FileItem.itemOf(book.getAccess()) : redir;

                resultBundle = new TypedPreferences();
                resultBundle.put("file_item", target);
                resultBundle.put("collapse_url", url);
            }
            setRetainFragment(navigated);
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
            // When setAsHome returned false the worker still succeeded, so a warning notice is
            // shown instead of an error notice.
            if (navigated) showNotice(R.string.misc_alert_back_browse, R.drawable.ic_alert_select);
            else showNotice(2131297087, R.drawable.ic_alert_warning);
        } else { /* Work failed due to an error. */
            showErrorNotice(R.string.misc_alert_item_failed, error);
        }
        super.onFinished(error);

        /* Return to the file manager page and browse the page. */
        if (isSuccessRetain(error)) startOperation(OperationType.OP_FILE_REFRESH, resultBundle);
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

/*
 * Adds every file of a listing to the shared ClipboardStore under a connection and reports how
 * many were taken. runInBackground checks the connection and listing params, then adds entries one
 * by one for the first target page. It stores the accepted count, which onFinished shows in a
 * plural notice; no follow-up operation is started.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.ClipboardStore;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import java.util.Iterator;

/**
 * 将文件列表添加到剪贴板中的线程.
 */
final class ConnectionFilesWorker extends StoppableWorker {
    /**
     * Counts only entries for which addEntry returned true, so it can be lower than the listing
     * size.
     */
    private int connectedCount; /* 已添加到剪贴板中的文件个数. */

    /* 构造函数. */
    ConnectionFilesWorker(Page[] pages, BatchCallback callback, OperationType type, TypedPreferences params, boolean safeUIAccess) {
        super(pages, callback, type, params, safeUIAccess);
    }

    /* 获取设置信息. */
    @Override
    final public TaskFragmentType getSettings() {
        return TaskFragmentType.TFT_NOFRAGMENT;
    }

    /* 创建片段对象. */
    @Override
    final public BaseFragment createFragment(Page page) {
        return null;
    }

    /** 将指定的文件添加到剪贴板上. */
    @Override
    protected final Throwable runInBackground(Void... token) {
        try {
            final Page page;
            final ServiceChannel conn;
            final ItemList list;

            /* 执行基类预处理操作并执行前置项检测. */
            page = targets[0];
            // Both parameters are checked before the base preparation runs, so a missing one fails
            // without that step.
            if ((conn = (ServiceChannel) params.get("connection_id")) == null) {
                throw new Exception("Connection ID is null (parameter).");
            } else if ((list = (ItemList) params.get("file_listing")) == null) {
                throw new Exception("File listing is null (parameter).");
            } else {
                super.runInBackground(token);
            }

            /* 将所有的文件添加到ClipboardStore. */
            for (final Iterator it = list.iterator(); it.hasNext() && !CancelToken.isCancelledSafely(lifecycle);) {
                if (ClipboardStore.getInstance().addEntry(page, conn, (FileItem) it.next())) connectedCount++;
            }
        } catch (Throwable ex) {
            return ex;
        }
        return null;
    }

    @Override
    protected final boolean acceptBook(BrowserSession book) {
        return false;
    }

    /* 显示执行结果. */
    @Override
    protected final void onFinished(Throwable error) {
        if (error == null) { /* Work completed successfully. */
            // With zero entries added the notice still appears, but with the warning icon; the
            // count fills both the plural choice and the text.
            showQuantityNotice(R.plurals.misc_alert_scrap, connectedCount > 0 ? R.drawable.ic_alert_select : R.drawable.ic_alert_warning, connectedCount, connectedCount);
        } else { /* Work failed due to an error. */
            showErrorNotice(R.string.misc_alert_item_failed, error);
        }
        super.onFinished(error);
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

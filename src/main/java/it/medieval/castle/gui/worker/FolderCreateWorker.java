package it.medieval.castle.gui.worker;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.util.CodedException;
import it.medieval.castle.cache.FileItem;

/**
 * 执行创建文件操作的线程.
 */
final class FolderCreateWorker extends TargetSelectWorker {
    /* Constructs the worker. */
    FolderCreateWorker(Page[] pages, BatchCallback cb, OperationType type, TypedPreferences params, boolean safeUIAccess) {
        super(pages, cb, type, params, safeUIAccess);
    }

    /* Creates a file entry inside the current folder. */
    @Override
    protected final FileItem resolveItem(String name, FileItem root)
        throws OperationApplicationException, RemoteException, CodedException {
        // Creation is delegated to the parent item. A null return makes the base class select
        // nothing.
        return root.createChild(name, true, lifecycle);
    }

    /* Returns the error resource id on failure. */
    @Override
    protected final int getErrorResId() {
        // This string is shown for errors from both onFinished and onError.
        return R.string.misc_alert_folder_failed;
    }
}

/*
 * Provides the shared flow for workers that resolve a named child inside a folder, then refresh
 * the file manager with that child selected. runInBackground takes item_name and an optional
 * file_item, which defaults to the current folder. It calls the subclass's resolveItem and fills
 * resultBundle. onFinished passes the bundle to OP_FILE_REFRESH, and both onFinished and onError
 * report errors with the subclass's getErrorResId.
 */
package it.medieval.castle.gui.worker;

import android.content.OperationApplicationException;
import android.os.RemoteException;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.file_explorer.FileFilters;
import it.medieval.castle.util.CodedException;
import it.medieval.castle.cache.FileItem;

/**
 * 执行通用的目标选择操作的线程.
 * 
 * 该类需要子类定义真正的文件项查找方式,如果成功就刷新文件管理器并选中该文件.
 * 
 * @see FolderCreateWorker
 */
abstract class TargetSelectWorker extends StoppableWorker {
    /**
     * When null, runInBackground uses the current directory of the first book.
     */
    private final FileItem fileItem; /* 要在其中进行查找或创建的文件. */

    /* 外部参数. */
    private final String itemName; /* 目标子项名称. */

    /* 输出值. */
    private final TypedPreferences resultBundle; /* 包装要传递给文件管理器的文件对象. */

    /* 构造函数. 参数列表见基类构造函数. */
    TargetSelectWorker(Page[] pages, BatchCallback cb, OperationType type, TypedPreferences params, boolean safeUIAccess) {
        super(pages, cb, type, params, safeUIAccess);

        fileItem = this.params == null ? null : (FileItem) this.params.get("file_item");
        itemName = this.params != null ? this.params.getStringOrDefault("item_name", null) : null;
        resultBundle = new TypedPreferences();
    }

    /** 查找或创建指定的文件.
     * 返回null时不选中任何文件.*/
    protected abstract FileItem resolveItem(String name, FileItem root) throws OperationApplicationException, RemoteException, CodedException;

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

    /* 查找或创建目标文件,保存结果值. */
    @Override
    protected final Throwable runInBackground(Void... token) {
        try {
            final FileItem root;

            // The name is checked before the base preparation runs.
            if (itemName == null) throw new Exception("Target item name is null (parameter).");
            else {
                super.runInBackground(token); /* 执行预处理操作. */
                final FileItem child;

                root = fileItem == null ? firstBook.navigation.getCurrentDir() : fileItem;
                // A null child leaves resultBundle empty, yet the run still succeeds and is
                // retained, so the refresh runs without a selection.
                if ((child = resolveItem(itemName, root)) != null) {
                    resultBundle.put("file_item", root);
                    resultBundle.put("selection_url", child.getUriString());
                    resultBundle.put("selection_unc", child.getLocationString());

                    // Children rejected by FileFilters get full_only true and no expand_tree;
                    // accepted ones get expand_tree true and full_only false.
                    if (!FileFilters.accepts(child)) {
                        resultBundle.put("full_only", true);
                    } else {
                        resultBundle.put("expand_tree", true);
                        resultBundle.put("full_only", false);
                    }
                }
            }
        } catch (Throwable ex) {
            return ex;
        }
        // Reached only when no exception occurred, since the catch returns early.
        setRetainFragment(true);
        return null;
    }

    /* 显示执行结果信息. */
    @Override
    protected final void onFinished(Throwable t) {
        // Success raises no notice here; only errors are reported, using the subclass resource.
        if (t != null) {
            showErrorNotice(getErrorResId(), t);
        }
        super.onFinished(t); /* 调用基类方法以让基类执行一些收尾动作. */

        /* 继续执行下一个文件操作(更新用户界面,并选中新文件). */
        if (isSuccessRetain(t)) startOperation(OperationType.OP_FILE_REFRESH, resultBundle);
    }

    /* 当执行的操作出错时调用该方法. */
    @Override
    protected final void onError(Throwable t) {
        if (t != null) {
            showErrorNotice(getErrorResId(), t);
        }
        super.onError(t);
    }

    /* 获取一个对应于错误通知的类型的字符串资源Id值. */
    abstract protected int getErrorResId();
}

package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.archive2.ArchiveAccess;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.archive2.ArchiveTypes;
import it.medieval.castle.archive2.ItemChain;

/**
 * 在后台打开一个压缩文件.
 */
final class ArchiveOpenWorker extends StoppableWorker {
    private final FileItem fileItem; /* 传入的压缩文件项信息. */
    private final ArchiveType archiveType; /* 传入的压缩文件类型信息. */

    /* 输出值. */
    private ArchiveAccess archiveEntry; /* 压缩文件库访问入口对象. */
    private ItemList archiveChain; /* 物理文件到打开的压缩包文件之间的链条. */
    private ItemList archiveCache; /* 从压缩包中读取的条目. */

    /* 构造函数. */
    ArchiveOpenWorker(Page[] pages, BatchCallback cb,
                      OperationType type, TypedPreferences params,
                      boolean safeUIAccess) {
        super(pages, cb, type, params, safeUIAccess);

        /* Read worker parameters. */
        fileItem = this.params == null ? null : (FileItem) this.params.get("file_item");
        archiveType = this.params == null ? null : (ArchiveType) this.params.get("arch_type");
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

    /* Opens the archive in the background. */
    @Override
    protected final Throwable runInBackground(Void... token) {
        Throwable error;

        error = null;
        try {
            // Missing parameters are returned as errors rather than thrown, and base preparation
            // is skipped when they occur.
            if (fileItem == null) { /* Perform preliminary checks. */
                error = new Exception("File item is null (parameter).");
            } else if (archiveType == null) {
                error = new Exception("ArchiveFileType is null (parameter).");
            }

            if (error == null) {
                super.runInBackground(token); /* Execute base class prepare operation. */
                // Listing and filtering run even after cancellation. Only open() is guarded, so a
                // cancelled run leaves archiveEntry null.
                archiveChain = ArchiveTypes.listArchive(fileItem, archiveType, lifecycle);
                archiveCache = ArchiveTypes.filterListing(archiveChain, archiveType);
                if (!CancelToken.isCancelledSafely(lifecycle))
                    archiveEntry = ArchiveAccess.tryOpen(new ItemChain(archiveChain));
            }
        } catch (Throwable ex) {
            error = ex;
        }
        return error;
    }

    /* Raises notifications. */
    @Override
    protected final void onFinished(Throwable error) {
        if (error == null) { /* Work completed successfully. */
            // The fragment is retained only on success, which is what allows the follow-up
            // operation to start.
            setRetainFragment(true);
        } else { /* Work failed due to an error. */
            showErrorNotice(R.string.misc_alert_item_failed, error);
        }
        super.onFinished(error);

        /* Continue with the given file operation. */
        if (isSuccessRetain(error)) {
            final TypedPreferences values;

            // The copy keeps every original parameter. Later puts override keys such as
            // "file_item".
            values = new TypedPreferences(params); /* Copy existing params. */
            // With no opened archive, the listing and chain are handed to OP_FILE_ARCHIVE_CORE.
            // Otherwise the archive path goes to ArchiveScanWorker.
            if (archiveEntry == null) { /* Prepare archive type compile task(with listing as input). */
                values.put("arch_cache", archiveCache);
                values.put("arch_chain", archiveChain);
                startOperation(OperationType.OP_FILE_ARCHIVE_CORE, values);
            } else { /* Prepare file trail scan worker(with archive as input).*/
                values.put("file_item", FileItem.itemOf(archiveEntry));
                ArchiveScanWorker.runFileOperation(this, values);
            }
        }
    }

    /* User-defined event handler, executed when an error occurs for the worker. */
    @Override
    protected final void onError(Throwable error) {
        showNotice(R.string.misc_alert_file_failed, R.drawable.ic_alert_warning);
        super.onError(error);
    }
}

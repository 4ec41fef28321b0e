/*
 * Deletes a listing of files in the background after a confirmation, then purges caches for each
 * deleted item. It also removes deleted entries from the explorer list, the path trail and the
 * clipboard. The constructor filters the listing with filterItems, and createFragment shows a
 * DeleteConfirmFragment. runInBackground waits for the confirmation result before processItems
 * deletes items recursively through acceptItem. acceptItem records deleted labels in
 * selectedNames, which isPrepared and matchesSelection use to decide what to remove, and
 * onFinished uses the truncated pathTrail to refresh or navigate back.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.ClipboardStore;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.thumbnail.ThumbConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.cache.CacheSettings;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.archive2.ArchiveIndex;
import it.medieval.castle.filesystem.apk.ApplicationFileSystem;
import it.medieval.castle.search.SearchFolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 执行文件删除操作的后台工作线程.
 * 
 * 删除结束后, 已删除的文件项会从当前编辑器的列表、浏览路径和剪贴板中移除.
 */
final class FileDeleteWorker extends OperationWorker {
    private final ItemList fileListing; /* 要删除的文件列表. */
    private boolean anySelected; /* 表示列表中是否有设置了标志位61447的文件项. */
    private boolean onlyBookmarks; /* 表示所有的文件列表项是否都是应用程序包. */
    /**
     * Field initializers run after the base constructor returns, so firstBook must already be set
     * by it; isPrepared truncates this list and onFinished reads it.
     */
    private final ArrayList pathTrail = firstBook.navigation.getFullPath(); /* 要更新的路径列表. */
    /**
     * Starts empty; acceptItem switches it to null once a deletion cannot be tracked by label, and
     * from then on matchesSelection treats every item as deleted.
     */
    private HashSet selectedNames = new HashSet(); /* 已删除文件的标签集合(为null时表示无法逐项确定). */
    private final TypedPreferences resultBundle = new TypedPreferences(); /* 用于更新进度信息的参数包. */

    /* 构造函数. 参数列表见基类构造函数. */
    FileDeleteWorker(Page[] pages, BatchCallback callback, OperationType type, TypedPreferences params,
            boolean safeUIAccess) {
        super(pages, callback, type, params, safeUIAccess);
        fileListing = filterItems(this.params == null ? null : (ItemList) this.params.get("file_listing"));
    }

    /* 转交目标文件给底层API删除.(运行在后台) */
    private final boolean acceptItem(FileItem item) {
        final boolean result;

        // Package items of an ApplicationFileSystem are uninstalled through the first ambient
        // instead of deleted; without an ambient the attempt counts as failed.
        if (item.getAccess() instanceof ApplicationFileSystem && item.getType().isPackage()) {
            final A_Ambient ambient;

            if ((ambient = getFirstAmbient()) != null) result = ambient.uninstallPackage(item.getSourceName());
            else result = false;
        } else result = item.delete(deepDelete, lifecycle);

        // Only successful deletions are recorded; an item lacking flag 61448, or having flag 61447
        // while deepDelete is set, drops label tracking for the rest of the run.
        if (selectedNames != null && result) {
            if (!item.hasFlagBit(61448) || (item.hasFlagBit(61447) && deepDelete)) {
                selectedNames = null;
            } else selectedNames.add(item.getAccess().getLabel());
        }
        return result;
    }

    /* 检测指定的文件对象的标签是否存在于指定的集合中(集合为null时总是匹配). */
    private static final boolean matchesSelection(FileItem item, Set items) {
        return items == null || items.contains(item.getAccess().getLabel());
    }

    /* 筛选出需要处理的文件项. */
    private final ItemList filterItems(ItemList items) {
        final ItemList result;
        FileItem item; /* 当前的文件对象. */

        /*
          anySelected表示是否有文件项设置了标志位61447.
          onlyBookmarks表示是否所有的文件对象都是应用程序包.
        */
        result = new ItemList();
        // Both flags are reset before scanning; for an empty or null input onlyBookmarks stays
        // true and anySelected stays false.
        onlyBookmarks = true;
        anySelected = false;

        if (items != null) {
            for (final Iterator it = items.iterator(); it.hasNext(); ) {
                // Only non-null items with flag bit 61446 are kept; for example, a listing of five
                // items with two lacking the bit yields a list of three.
                if ((item = (FileItem) it.next()) == null || !item.hasFlagBit(61446)) continue;
                else result.add(item);
            
                if (!anySelected && item.hasFlagBit(61447)) {
                    anySelected = true;
                }
                if (onlyBookmarks && !(item.getAccess() instanceof ApplicationFileSystem))
                    onlyBookmarks = false;
            }
        }
        return result;
    }

    /* 处理指定的文件列表. */
    private final void processItems(ItemList items) {
        // isReusable() is checked before the loop and before each item, so processing stops as
        // soon as it reports true.
        if (items == null || items.isEmpty() || isReusable()) return;
        else for (final Iterator it = items.iterator(); it.hasNext(); ) {
            final FileItem item;

            if ((item = (FileItem) it.next()) == null || !item.hasFlagBit(61446) || isReusable()) continue;
            else {
                boolean result; /* 若值为真,则表示文件已被删除. */

                resultBundle.put("file_name", item.getUriString()); /* 包装文件名称. */
                publishPartial(resultBundle, false); /* 更新用户界面. */

                // A failed delete of an unlinked archive is retried after its children are deleted
                // recursively, unless processing was stopped meanwhile; the retry result is ORed
                // in.
                if (!(result = acceptItem(item))) {
                    if (item.getType().isArchive() && !item.isLinked()) {
                        processItems(item.listChildren(false, false, lifecycle));
                        if (!isReusable()) result |= acceptItem(item);
                    }
                }

                // Cache cleanup runs only for items that were actually deleted or uninstalled.
                if (result) { /* 清除与该文件相关的缓存信息. */
                    LinkResolver.deleteItem(ThumbConfig.getCacheDir(), item);
                    LinkResolver.deleteItem(FileCache.getCachePath(), item);
                    ViewSettingsDatabase.getInstance().deleteFor(item);
                    LutDatabase.getInstance().deleteEntry(item);
                    ArchiveIndex.remove(item);
                    CacheSettings.hideFile(item);
                    item.removeCachedEntries();
                }
            }
        }
    }

    /* 从编辑器的列表、浏览路径和剪贴板中移除已删除的文件项.(运行在后台) */
    private final void isPrepared() {
        // An empty set means no deletion was recorded, so there is nothing to remove; null means
        // every candidate counts as deleted.
        if (selectedNames == null || !selectedNames.isEmpty()) {
            FileItem item;
            final int totalItems;
            int i; /* 当前迭代索引值. */

            resultBundle.put("file_name", R.string.misc_alert_item_resume);
            publishPartial(resultBundle, true);

            if (firstEditable != null && editor != null) {
                final ItemList items;

                // The list is locked while it is iterated and entries are removed, and uriHashes
                // is locked inside that. Every matched non-null entry that is not root level is
                // removed.
                if ((items = editor.getRootList()) != null && !items.isEmpty()) synchronized (items) {
                    final Iterator it = items.iterator();
                    final Set uriHashes = firstEditable.selectedItems;

                    while (it.hasNext()) {
                        if ((item = (FileItem) it.next()) == null || item.isRootLevel() ||
                            !matchesSelection(item, selectedNames)) continue;
                        it.remove();

                        synchronized (uriHashes) {
                            uriHashes.remove(item.getUriHash());
                        }
                    }
                }
            }

            /* 查找路径中第一个已被删除的文件对象(或指向已删除对象的链接). */
            totalItems = pathTrail.size();
            // Finds the first trail entry that was deleted, or whose extra 57349 is TRUE and whose
            // extra 57356 link is missing or deleted; root-level entries never stop the scan.
            for (i = 0; i < totalItems; i++) {
                if ((item = (FileItem) pathTrail.get(i)) == null) continue;
                if (matchesSelection(item, selectedNames) && !item.isRootLevel()) break;
                if (item.getExtra(57349) == Boolean.TRUE) {
                    final FileItem link = (FileItem) item.getExtra(57356);

                    if (link == null || matchesSelection(link, selectedNames) && !link.isRootLevel()) break;
                }
            }

            // Everything from that entry on is dropped; for example, a trail [root, A, B, C] with
            // B deleted becomes [root, A], and onFinished then works with A.
            if (i != totalItems) pathTrail.subList(i, totalItems).clear();
            // On the remaining trail, search folders marked by extra 57350 drop their missing
            // entries.
            for (final Iterator it = pathTrail.iterator(); it.hasNext(); ) {
                if ((item = (FileItem) it.next()) != null &&
                    item.getExtra(57350) == Boolean.TRUE &&
                    (item.getAccess() instanceof SearchFolder)) {
                    ((SearchFolder) item.getAccess()).removeMissing();
                }
            }

            // selectedNames is passed as is, including when it is null.
            ClipboardStore.getInstance().removeEntriesIn(selectedNames);
            if (editor != null) editor.updateSelection(selectedNames, null);
        }
    }

    /* 返回片段类型. */
    @Override
    final public TaskFragmentType getSettings() {
        // An empty filtered listing needs no confirmation fragment.
        return fileListing.isEmpty() ? TaskFragmentType.TFT_NOFRAGMENT : TaskFragmentType.TFT_NORMAL;
    }

    /* 准备片段并返回给堆栈管理器. */
    @Override
    public final BaseFragment createFragment(Page page) {
        return fileListing.isEmpty() || !containsTarget(page) ? null :
            DeleteConfirmFragment.newInstance(taskId,
                                              page,
                                              getPendingProgress(page),
                                              anySelected);
    }

    /**
     * 在后台删除所有文件项.
     */
    @Override
    protected final Throwable runInBackground(Void... token) {
        try {
            if (!fileListing.isEmpty()) { /* 处理所有指定项目. */
                // When onlyBookmarks holds, the confirmation is answered automatically by storing
                // true in the registry and in the result value before waitForResult is consulted.
                if (onlyBookmarks) { /* 全部为应用程序包时自动确认. */
                    final WorkerRegistry registry;

                    if ((registry = WorkerRegistry.find(taskId)) != null) {
                        registry.values.put("state_value", true);
                        registry.notifyListeners();
                    }
                    setResultValue(Boolean.TRUE);
                }
                // Any result other than Boolean.TRUE deletes nothing.
                if (waitForResult() == Boolean.TRUE) {
                    try {
                        super.runInBackground(token); /* 执行预处理操作. */
                        editor = firstBook.navigation.getOrCreateExplorer();
                        processItems(fileListing);
                        setRetainFragment(!isReusable());
                    } finally {
                        // The finally block ensures that items deleted before a failure or stop
                        // are still removed from the lists and the trail.
                        isPrepared();
                    }
                }
            }
        } catch (Throwable ex) {
            return ex;
        }
        return null;
    }

    /* 显示执行结果信息. */
    @Override
    protected final void onFinished(Throwable t) {
        if (t == null) { /* 删除操作执行成功. */
            // An empty filtered listing is reported as a warning rather than an error.
            if (fileListing.isEmpty()) {
                showNotice(R.string.misc_alert_item_none, R.drawable.ic_alert_warning);
            }
        } else { /* 删除操作执行失败. */
            showErrorNotice(R.string.misc_alert_item_failed, t);
        }
        super.onFinished(t); /* 调用基类方法以让基类执行一些收尾动作. */

        if (isSuccessRetain(t)) {
            final FileItem target;

            // The last entry left after truncation decides the next step: the current folder triggers a
            // refresh, and any other entry is browsed back to.
            target = (FileItem) pathTrail.get(pathTrail.size() - 1);
            if (target == firstBook.navigation.getCurrentDir()) startOperation(OperationType.OP_FILE_REFRESH, null);
            else {
                final TypedPreferences values;

                (values = new TypedPreferences()).put("file_item", target);
                startOperation(OperationType.OP_FILE_BACKTO, values);
            }
        }
    }
}

/*
 * Turns picks and drags on a file list into either a context menu request or a drag start on the
 * host fragment. Both paths resolve the touched position to a FileItem and to an ItemList,
 * depending on the adapter the list uses. A tree adapter yields a single item. A selection adapter
 * yields the current multi-selection when the touched file is part of it.
 */
package it.medieval.castle.gui;

import android.widget.AbsListView;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.file_explorer.ExplorerListAdapter;
import it.medieval.castle.gui.file_explorer.ExplorerListView;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.file_explorer.FileExplorerAdapter;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.gui.file_explorer.TFileView;
import it.medieval.castle.gui.file_explorer.ZoomScaleListener;
import it.medieval.castle.gui.file_explorer.widget.ZoomController;
import it.medieval.castle.gui.widget.MenuRequest;

/**
 * The listener of the picks and drags on the file lists.
 */
final class FileListScrollListener
extends ZoomScaleListener {
    public FileListScrollListener(
            final FileBrowserFragment parent,
            final ExplorerListView listView,
            final ZoomController zoomController,
            final ExplorerListAdapter listAdapter) {
        super(listView, zoomController, listAdapter);
        this.host = parent;
    }

    /**
     * For a tree node with no item of its own, falls back to its parent's item. Returns null for a
     * missing node or any other adapter type.
     */
    private final FileItem getPageItem(
            final int position) {
        FileItem result = null;

        if (this.itemAdapter instanceof FileExplorerAdapter) {
            final ExplorerNode node = ((FileExplorerAdapter) this.itemAdapter).getEntry(position);

            if (node == null) {
                result = null;
            } else if ((result = node.getItem()) == null) {
                result = node.parent.getItem();
            }
        }

        return result;
    }

    /**
     * Acting on a file already in the selection targets the whole selection, while acting on a
     * file outside it targets that file alone. Returns null for other adapter types.
     */
    private final ItemList getSelection(
            final int position) {
        ItemList result = null;

        if (this.itemAdapter instanceof FileExplorerAdapter) {
            final FileItem targetItem = this.getPageItem(position);

            result = (targetItem == null ? null : new ItemList(targetItem));
        } else if (this.itemAdapter instanceof FileSelectionAdapter) {
            final FileSelectionAdapter filesAdapter = (FileSelectionAdapter) this.itemAdapter;
            final ItemList currentList = filesAdapter.getSelectedItems();
            final FileItem targetItem = filesAdapter.getItemAt(position);

            result = (currentList.contains(targetItem) ? currentList : new ItemList(targetItem));
        }

        return result;
    }

    @Override
    public final void onItemPicked(final AbsListView parent, final int itemIndex) {
        // A negative index on the tree view means no row was hit, so the menu targets the
        // navigator's current item.
        if (parent instanceof TFileView && itemIndex < 0) {
            MenuRequest.show(
                this.host,
                "treenode",
                this.host.navigator.getCurrentItem(),
                this.host.navigator.getCurrentItem());
        } else {
            // In pick mode, or when no row was hit, the menu is shown with no target item or
            // selection.
            final boolean isSingleSelection = this.host.pickMode || itemIndex < 0;

            MenuRequest.show(
                this.host,
                "pagefile",
                isSingleSelection ? null : this.getPageItem(itemIndex),
                isSingleSelection ? null : this.getSelection(itemIndex));
        }
    }

    @Override
    public final void onItemDragged(final AbsListView parent, final int itemIndex) {
        // Drags turn into picks in pick mode or when no row was hit, so the user still gets a
        // menu.
        if (itemIndex >= 0 && !this.host.pickMode) {
            final ItemList draggedItems = this.getSelection(itemIndex);

            if (draggedItems != null) {
                this.host.startDragging(
                    parent,
                    this.host.getPage(),
                    this.host.fileContext.key,
                    this.host.navigator.getCurrentDir(),
                    draggedItems);
            }
        } else {
            this.onItemPicked(parent, itemIndex);
        }
    }

    final FileBrowserFragment host;
}

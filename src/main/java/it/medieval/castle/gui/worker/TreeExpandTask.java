/*
 * Runs one of three actions on an explorer node found in the session's tree: recursive expand,
 * recursive collapse, or, when "expand_tree" is absent, a reload of the node's children. Expanding
 * lists each directory's children, reloads them into the node through the session, then recurses
 * into the children. Collapsing only clears the expanded flag down the tree. Both walks check the
 * lifecycle for cancellation after each child and stop early. The task accepts a book and counts
 * as enabled only when the node needs loading and the superclass agrees.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

/**
 * Expands, collapses or reloads a tree node.
 */
final class TreeExpandTask extends NavigateWorker {

    /**
     * Three states: TRUE expands, FALSE collapses, null reloads. Expansion is tested by identity
     * with Boolean.TRUE, so any other Boolean object counts as collapse.
     */
    private final Boolean   expandTree   = (params == null) ? null  : (Boolean)      params.get("expand_tree");
    private final ExplorerNode treeNode     = (params == null) ? null  : (ExplorerNode) params.get("tree_node");
    /**
     * Computed once from the params node, not from the node later found in the session. Example: a
     * directory node with an item gives false, so acceptBook and isEnabledFor return false.
     */
    private final boolean   needsLoad    = (treeNode != null) && ((!treeNode.isDirectory()) || (treeNode.getItem() == null));
    /**
     * Used only by the reload path. The recursive expand always lists without forcing a refresh.
     */
    private final boolean   forceRefresh = (params == null) ? false : params.getBooleanOrDefault("force_refresh", false);

    TreeExpandTask(Page[] parents, BatchCallback lifecycle, OperationType op, TypedPreferences state, boolean limited) {
        super(parents, lifecycle, op, state, limited);
    }

    /* Collapse file system tree (from 'this' root) */
    private final void collapseTree(ExplorerNode node) {        
        // A node without an item is skipped together with its whole subtree.
        if ((node != null) && (node.getItem() != null)) {
            
            // Collapse the node
            if (node.hasChildren()) {
                // Only nodes that have children are marked collapsed.
                node.setExpanded(false);
            }
            
            // Recurse into the children
            if (!CancelToken.isCancelledSafely(lifecycle)) {
                for (ExplorerNode tn:node.getChildren(true)) {
                    // Skipping the node itself keeps the recursion from looping if getChildren
                    // returns the parent.
                    if (tn != node) {
                        collapseTree(tn);
                    }
                    if (CancelToken.isCancelledSafely(lifecycle)) {
                        break;
                    }
                }
            }
        }
    }

    /* Expand file system tree (from 'this' root) */
    private final void expandTree(ExplorerNode node, HistoryNavigator session) {
        if (node != null) {
            FileItem item = node.getItem();
            if (item != null) {
                
                // Expand the current directory
                if (!node.isExpanded()) {
                    node.setExpanded(true);
                }
                
                // Load the children
                if (node.isDirectory()) {
                    try {
                        // forceRefresh is not passed here, so the expand walk never forces a
                        // refresh.
                        ItemList list = item.listChildren(true, false, lifecycle);
                        if (list != null) {

                            // If the operation hasn't been cancelled
                            if (!CancelToken.isCancelledSafely(lifecycle)) {
                                session.reloadNode(list, node, lifecycle);
                            }
                        }
                    } catch (Throwable ex) {
                        // A listing failure collapses only this node. The walk still continues
                        // into the children it already had.
                        node.setExpanded(false);
                    }
                }
                
                // If the operation hasn't been cancelled
                if (node.isDirectory() && !CancelToken.isCancelledSafely(lifecycle)) {
                    
                    // Recurse into the children
                    for (ExplorerNode tn:node.getChildren(true)) {
                        if (tn != node) {
                            expandTree(tn, session);
                        }
                        if (CancelToken.isCancelledSafely(lifecycle)) {
                            break;
                        }
                    }
                }
                
            } else {
                
                // No item: collapse the parent node
                if (node.hasChildren()) {
                    // A node with no item but with children collapses its parent instead.
                    node.parent.setExpanded(false);
                }
            }
        }
    }


    @Override
    public final TaskFragmentType getSettings() {
        // There is no fragment for this task, which matches createFragment returning null.
        return TaskFragmentType.TFT_NOFRAGMENT;
    }
    
    @Override
    public final BaseFragment createFragment(Page parent) {
        return null;
    }

    @Override
    protected final Throwable runInBackground(Void... params) {
        Throwable ret;
        ItemList list;

        // Initialize
        super.runInBackground(params);
        
        try {
            
            // Retrieve session
            HistoryNavigator session = firstBook.navigation.getOrCreateExplorer();
            ExplorerNode node;
            
            // Look up the node in the session's tree
            node = session.getFileExplorer().findNode(treeNode);            

            // No node found, errored
            if (node == null) {
                throw new Exception("Cannot find the right tree node on this file manager.");
            }
            
            // No expand/collapse requested: reload the children of the node
            if (expandTree == null) {
                FileItem item = node.getItem();
                if (item != null) {
                    // A node that is already loading is left alone, so the same children are not
                    // reloaded twice.
                    if (node.isLoading()) {
                        return null;
                    }
                } else {
                    
                    // No item: use the parent node
                    node = node.parent;
                    // An item-less node is replaced by its parent, which is expanded and then
                    // reloaded in its place.
                    node.setExpanded(true);
                    item = node.getItem();
                }
                
                // Read children of the node
                list = item.listChildren(true, forceRefresh, lifecycle);
                
            } else {
                
                // Expand or collapse recursively
                if (expandTree == Boolean.TRUE) {
                    node.setExpanded(true);
                    expandTree(node, session);
                    
                } else {
                    // Collapse only flips flags and never lists children.
                    collapseTree(node);
                }
                // Expand and collapse return here. Only the reload path reaches reloadNode()
                // below.
                return null;
            }
            
            // If the operation hasn't been cancelled
            if ((list != null) && (!CancelToken.isCancelledSafely(lifecycle))) {
                // The reload is skipped when listing returned null or the lifecycle was cancelled
                // during listing.
                session.reloadNode(list, node, lifecycle);
            }

            // Success
            ret = null;
        } catch (Throwable e) {
            // Every Throwable is returned as the result instead of being thrown.
            ret = e;
        }
        return ret;
    }

    @Override
    protected final boolean acceptBook(BrowserSession session) {
        return needsLoad && super.acceptBook(session);
    }
    
    @Override
    protected final boolean isEnabledFor(BrowserSession session) {
        return needsLoad && super.isEnabledFor(session);
    }

    @Override
    protected final NavigationType getFragmentKey() {
        // The result never triggers navigation.
        return NavigationType.PN_NONE;
    }

}

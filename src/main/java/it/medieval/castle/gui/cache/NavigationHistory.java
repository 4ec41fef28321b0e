/*
 * Holds where a browser is: a stack of earlier folders, the current folder, two item lists and a
 * tree of ExplorerNode entries rooted at fileExplorer. Callers read the full path as the history
 * followed by the current folder, and restoreHistory writes such a path back. The selection
 * helpers search or walk the tree and stop early when the CancelToken reports cancellation.
 * copyFrom lets one instance take over another's state.
 */
package it.medieval.castle.gui.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.file_explorer.ExplorerNode;

class NavigationHistory {
    protected final AtomicReference rootList = new AtomicReference();
    protected final AtomicReference backList = new AtomicReference();
    protected final AtomicReference currentDir = new AtomicReference();
    /**
     * Folders visited before the current one, with the oldest at the bottom. The current folder
     * itself is kept in currentDir, not here.
     */
    protected final Stack history             = new Stack();
    protected final ExplorerNode fileExplorer            = new ExplorerNode();
    
    protected NavigationHistory() {        
    }
    
    protected NavigationHistory(NavigationHistory other) {
        this();
        
        if (other!=null) {
            copyFrom(other);
        }
    }

    /**
     * History entries and the current folder are shared references. Both lists are rebuilt as new
     * ItemList objects from the source ones, and a null list stays null.
     */
    protected final void copyFrom(NavigationHistory other) {
        history.clear();
        history.addAll(other.history);
        
        fileExplorer.copyFrom(other.fileExplorer);

        currentDir.set((FileItem)other.currentDir.get());        
        
        ItemList oldList = (ItemList)other.backList.get();
        ItemList rtList  = (ItemList)other.rootList.get();
        
        backList.set(oldList==null ? null : new ItemList(oldList));
        rootList.set(rtList==null ? null : new ItemList(rtList));
    }
    
    public final boolean hasEntries(String name, FileUriType type, Boolean type2, CancelToken canceler) {
        final ArrayList selNodes;
        final boolean   excludeFiles;
        
        // Only Boolean.TRUE turns on exclusion; null and Boolean.FALSE both leave it off.
        excludeFiles = (type2==Boolean.TRUE) ? true : false;
        selNodes     = fileExplorer.findNodes(name, type, null, excludeFiles, canceler);
        
        // Returns true as soon as one matching node is hidden or, when exclusion is on, is a
        // folder. A cancel after the search gives false.
        if ((!selNodes.isEmpty()) && (!CancelToken.isCancelledSafely(canceler))) {
            for (ExplorerNode node : (ArrayList<ExplorerNode>)selNodes) {
                if (node.isHidden() || ((excludeFiles) && (node.isFolder()))) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public final boolean markUnselected(String fullUrl, CancelToken canceler) {
        final ArrayList selNodes = fileExplorer.findNodes(fullUrl, FileUriType.FUT_URL, null, false, canceler);
        
        // Nodes are matched by full URL. False means no node matched or the search was cancelled,
        // and in either case no selection is changed.
        if ((selNodes.isEmpty()) || (CancelToken.isCancelledSafely(canceler))) {
            return false;
        }
        else {
            for (ExplorerNode node : (ArrayList<ExplorerNode>)selNodes) {
                node.setSelected(false);
            }
            
            return true;
        }
    }
    
    // Drops the selection marks of the tree nodes showing items of the given volumes (all of them when null)
    public final void updateSelection(Set volumeIds, CancelToken canceler) {
        final Stack nodes = new Stack();

        nodes.push(fileExplorer);
        // A depth-first walk using an explicit stack. A cancel stops it midway and leaves the
        // unvisited nodes as they were. Volumes are matched by the label of each item's access.
        while ((!nodes.isEmpty()) && (!CancelToken.isCancelledSafely(canceler))) {
            final ExplorerNode node = (ExplorerNode)nodes.pop();
            final FileItem item = node.getItem();

            if ((item != null) && ((volumeIds == null) || volumeIds.contains(item.getAccess().getLabel()))) {
                node.setSelected(false);
            }
            nodes.addAll(node.getChildren(false));
        }
    }
    
    public final boolean restoreHistory(ArrayList navpath) {
        // The path must hold the history plus one more entry when a current folder is set. For
        // example, two history entries and a current folder need a three-entry path: its last
        // entry is removed from navpath itself and becomes the current folder, and the other two
        // replace the history. Any other size changes nothing and returns false.
        final int shift = (currentDir.get()==null) ? 0 : 1; 
        
        if ((navpath!=null) && (navpath.size()==(history.size()+shift))) {
            if (shift!=0) {
                currentDir.set((FileItem)navpath.remove(navpath.size()-1));
            }

            history.clear();            
            history.addAll(navpath);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns a new list with the history first and the current folder last, in the form
     * restoreHistory accepts.
     */
    public final ArrayList getFullPath() {
        final ArrayList result  = new ArrayList(history);
        final FileItem     curDir = (FileItem)currentDir.get();
        
        if (curDir!=null) {
            result.add(curDir);
        }
        
        return result;
    }
    
    public final ItemList getRootList() {
        return (ItemList)rootList.get();
    }
    
    public final FileItem getCurrentDir() {
        return (FileItem)currentDir.get();
    }
    
    public final ExplorerNode getFileExplorer() {
        return fileExplorer;
    }
    
    // The tree node of the current folder, or a node made for it when the tree doesn't hold it
    public final ExplorerNode getCurrentItem() {
        final FileItem dir = getCurrentDir();
        final ArrayList<ExplorerNode> nodes = (dir==null) ? null : fileExplorer.findNodes(dir.getUriString(), FileUriType.FUT_URL, null, false, null);
        
        // When several nodes match the URL, the first one wins.
        return ((nodes==null) || nodes.isEmpty()) ? ExplorerNode.of(dir) : nodes.get(0);
    }
    
    public final ArrayList getBreadcrumbs() {
        final ArrayList nodes = new ArrayList();

        for (FileItem item : (Stack<FileItem>)history) {
            if (item!=null) {
                nodes.add(ExplorerNode.of(item));
            }
        }
        
        final FileItem currentItem = (FileItem)currentDir.get();

        if (currentItem!=null) {
            nodes.add(ExplorerNode.of(currentItem));
        }
        
        // Example: history A, B and current C give C, B, A, and then A is removed, leaving C, B. A
        // lone current folder leaves an empty list.
        int size = nodes.size();
        
        // newest first, without the oldest entry
        if (size>0) {
            Collections.reverse(nodes);
            nodes.remove(--size);
        }
        
        return nodes;
    }
    
    public final boolean isRootEmpty() {
        ItemList list = (ItemList)rootList.get();
        
        // A list that was never set counts as empty.
        return (list==null) ? true : list.isEmpty();
    }
    
    public final boolean isAtRoot() {
        return !(currentDir.get()!=null);
    }
    
    public final boolean isAtHome() {
        // Home means no earlier folders and either no current folder or one whose item is a file
        // system.
        return (history.isEmpty() && (isAtRoot() || ((FileItem)currentDir.get()).isFileSystem()));
    }
    
    /**
     * Counts only the earlier folders, not the current one.
     */
    public final int getDepth() {
        return history.size();
    }

}

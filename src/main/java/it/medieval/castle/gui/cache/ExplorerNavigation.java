/*
 * Adds to the navigation state one lazily made HistoryNavigator, built from this object.
 * releaseExplorer copies the navigator's history, tree, current folder and lists back through
 * copyFrom and then drops the navigator. All navigator access is synchronized on this object.
 */
package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;

public final class ExplorerNavigation extends NavigationHistory {
    private HistoryNavigator explorer;
    
    public ExplorerNavigation(BaseItemAccess tab) {
        super();
        
        // The tab's item becomes both the tree root and the current folder, and the history starts
        // empty.
        FileItem ftr = FileItem.itemOf(tab);
        
        fileExplorer.setItem(ftr);
        currentDir.set(ftr);
    }

    public synchronized final HistoryNavigator getOrCreateExplorer() {
        if (explorer==null) {
            explorer = new HistoryNavigator(this);
        }
        
        return explorer;
    }

    public synchronized final boolean releaseExplorer() {
        if (explorer==null) {
            return false;
        }
        else {
            copyFrom(explorer);
            clearExplorer();
            
            return true;
        }
    }

    public synchronized final void clearExplorer() {
        explorer = null;
    }
    
    public synchronized final boolean hasExplorerInstance() {
        return explorer!=null;
    }

}

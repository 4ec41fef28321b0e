/*
 * Keeps a process-wide registry of browsing sessions. Each session is bound to a file system tab
 * and keyed by a ServiceChannel built from the tab's uuid and a free index. openSession first
 * reserves a key under the map lock, then builds the session with its navigation state and
 * thumbnail manager, and only then stores it, so until that point a lookup of the reserved key
 * returns null. close shuts the tab, clears the thumbnails, frees the key and records the
 * connection time on the tab's storage when that storage is a SortPreferences.
 */
package it.medieval.castle.gui.cache;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileSystemOps;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.viewsettings.SortPreferences;

public final class BrowserSession implements Closeable {
    public static final UUID   sessionId = UUID.fromString("AEB61C1C-7D52-4190-BCAD-50751A76B58F"); //$NON-NLS-1$
    private final AtomicBoolean           closed;
    /**
     * Maps each ServiceChannel key to its session, or to null while the key is only reserved.
     * Every access locks on the map itself.
     */
    private final static HashMap sessions = new HashMap();
    
    public final ThumbManager    resources;
    public final ServiceChannel  key;
    public final ExplorerNavigation navigation;
    public final AggregatorFileSystem       tab;
    
    private BrowserSession(ServiceChannel ownerKey, ExplorerNavigation navigation, AggregatorFileSystem parent) {
        key            = ownerKey;
        
        this.navigation = navigation;
        this.tab        = parent;
        
        resources      = new ThumbManager();
        closed         = new AtomicBoolean(false);
    }
    
    /**
     * Tries index 0, 1, 2 and so on until the key is absent. For example, with indexes 0 and 1
     * already taken, the new key gets index 2. The null placeholder stops a concurrent caller from
     * picking the same index before openSession stores the session.
     */
    private static final ServiceChannel allocateKey(UUID server) {
        ServiceChannel key;
        int         index = 0;
        
        synchronized (sessions) {
            do {
                key = new ServiceChannel(server, index++);
            }
            while (sessions.containsKey(key));

            // reserve the key until the session is stored
            sessions.put(key, null);
        }
        
        return key;
    }
    
    public static final BrowserSession findSession(ServiceChannel key) {
        synchronized (sessions) {
            return (BrowserSession)sessions.get(key);
        }
    }
    
    /**
     * Returns null when either argument is null. If construction throws, the reservation is
     * dropped so the index can be reused, and null is returned.
     */
    public static final BrowserSession openSession(AggregatorFileSystem parent, BaseItemAccess tab) {
        if ((parent==null) || (tab==null)) {
            return null;
        }

        ServiceChannel key = allocateKey(parent.uuid);
        BrowserSession              result = null;

        try {
            result = new BrowserSession(key, new ExplorerNavigation(tab), parent);

            synchronized (sessions) {
                sessions.put(key, result);
            }
            
            return result;
        }
        catch (Throwable e) {
            removeSession(key);
            return result;
        }
    }
    
    private static BrowserSession removeSession(ServiceChannel key) {
        synchronized (sessions) {
            return (key==null) ? null : (BrowserSession)sessions.remove(key);
        }
    }

    private final void touchLastAccess() {
        SortPreferences pref = getExplorer();
        
        if (pref!=null) {
            pref.setConnectionTime(System.currentTimeMillis());
        }
    }
    
    public final boolean isClosed() {
        return closed.get();
    }
    
    public final FileSystemOps getTabContent() {
        return tab.storage;
    }
    
    public final boolean hasExplorer() {
        return tab.storage instanceof SortPreferences;
    }
    
    @Override
    public synchronized final void close() throws IOException {
        if (!closed.get()) {
            try {
                tab.close();
            }
            finally {
                resources.clearCache();
                removeSession(key);
                
                closed.set(true);
                // Runs after the session has been unregistered, so the stored time is taken at
                // close.
                touchLastAccess();
            }
        }
    }
    
    public final SortPreferences getExplorer() {
        return hasExplorer() ? (SortPreferences)tab.storage : null;
    }
    
}

/*
 * Abstract base for progress workers. The constructor sets a one-second update interval and calls
 * prepareParams, then creates the empty resultParams that subclasses fill and publish. On finish
 * with a throwable it shows an error notice. On error with no status text it picks one of two
 * notices by isFolder, and after the superclass handles the error it drops the task's cached
 * state.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

/**
 * Base monitor task.
 */
abstract class BaseProgressTask extends StoppableWorker{

    /**
     * Set by subclasses to choose which notice onError shows when no status text is set.
     */
    protected boolean isFolder;
    
    protected final TypedPreferences resultParams;
    
    BaseProgressTask(Page[] parents, BatchCallback lifecycle, OperationType op, TypedPreferences state, boolean limited) {
        super(parents, lifecycle, op, state, limited);
        
        // Update interval, in milliseconds
        setUpdateInterval(1000L);

        // This runs before resultParams is assigned, so resultParams is still null during
        // prepareParams.
        prepareParams();

        // Result for the ambient
        resultParams = new TypedPreferences();
    }

    @Override
    protected void onFinished(Throwable ex) {
        if (ex != null) {
            showErrorNotice(2131297126, ex);
        }
        super.onFinished(ex);
    }

    @Override
    protected void onError(Throwable ex) {
        if (getStatusText() == null) {
            if (isFolder) {
                showNotice(2131297131, 2130837749);
            } else {
                showNotice(2131297067, 2130837749);
            }
        }
        super.onError(ex);
        TabbedListFragment.stateCache.remove(taskId); // Drop the cached state
    }
    
}

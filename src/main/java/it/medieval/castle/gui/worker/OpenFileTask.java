/*
 * Opens a file by redirecting its view intent to the A_Resolver activity, started for a result on
 * the UI thread, then waits for that result unless the task was stopped. All parameters are read
 * from params in field initializers. On every exit path the request code is unregistered from
 * ActivityResultRouter and the streaming server, if one was given, is stopped. A cancelled run
 * sets the result value to Boolean.FALSE, and both failures and errors show the same error notice.
 */
package it.medieval.castle.gui.worker;

import android.content.Intent;

import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.A_Resolver;
import it.medieval.castle.gui.ActivityResultRouter;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.httpd.FileServer;
import it.medieval.castle.cache.FileItem;

final class OpenFileTask extends StoppableWorker {

    private final FileItem   fileItem   = (params == null) ? null : (FileItem)   params.get("file_item");
    private final Intent     viewIntent = (params == null) ? null : (Intent)     params.get("view_intent");
    private final FileServer streamer   = (params == null) ? null : (FileServer) params.get("streamer");
    /**
     * This is unboxed from an Integer, so when params is non-null the entry must be present and an
     * Integer, or construction throws.
     */
    private final int        requestCode = (params == null) ? 0    : (Integer)    params.get("requestcode");

    
    OpenFileTask(Page[] parents, BatchCallback lifecycle, OperationType op, TypedPreferences state, boolean limited) {
        super(parents, lifecycle, op, state, limited);
    }
    
    @Override
    public final BaseFragment createFragment(Page parent) {
        if (!containsTarget(parent)) {
            return null;
        }
        // With no streamer, the fragment is told the content is not seekable.
        return FastActionFragment.newInstance(taskId, parent, getPendingProgress(parent), (streamer != null) ? streamer.isSeekable() : false);
    }

    @Override
    protected final Throwable runInBackground(Void... params) {
        try {
            
            // check required params
            if (fileItem == null) {
                // These checks run before the base initialization. The finally block still
                // unregisters the request code and stops the streamer.
                throw new Exception("File item is null (parameter).");
            } else if (viewIntent == null) {
                throw new Exception("View intent is null (parameter).");
            }
            
            // initialize
            super.runInBackground(params);
            
            // do run, open the resolver
            A_Ambient ambient = getFirstAmbient();
            // setClass replaces the intent's target component with A_Resolver and keeps its action
            // and data.
            viewIntent.setClass(ambient, A_Resolver.class);
            UiUtils.startActivityForResultOnUi(ambient, viewIntent, requestCode);

            // If the operation hasn't been cancelled
            if (!isReusable()) {
                // The wait is skipped when the task was already stopped before the activity launch
                // returned.
                waitForResult();
            }
            
            // success
            return null;
        } catch (Throwable e) {
            return e;
        } finally {
            // This runs even when a parameter check failed before any activity was started.
            ActivityResultRouter.unregister(requestCode);
            if (streamer != null) {
                streamer.stop(true);
            }
        }
    }
    
    @Override
    protected final void onFinished(Throwable ex) {
        if (ex != null) {
            showErrorNotice(2131297154, ex);
        }
        super.onFinished(ex);
    }

    @Override
    protected final void finishCleanup(boolean canceled) {
        super.finishCleanup(canceled);
        if (canceled) {
            // Only the cancelled path stores a result value here.
            setResultValue(Boolean.FALSE);
        }
    }

    @Override
    protected final void onError(Throwable ex) {
        if (ex != null) {
            showErrorNotice(2131297154, ex);
        }
        super.onError(ex);
    }
   
}

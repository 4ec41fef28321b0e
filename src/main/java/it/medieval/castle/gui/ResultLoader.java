/*
 * Base for loaders that report failure through a stored error instead of their result; both
 * accessors are synchronized since the worker thread sets the error and another thread can read
 * it.
 */
package it.medieval.castle.gui;

import android.content.AsyncTaskLoader;
import android.content.Context;

abstract class ResultLoader extends AsyncTaskLoader
{
    private Throwable error;
    
    /*******************
     * Constructor:
     *******************/
    
    public ResultLoader(final Context context)
    {
        super(context);
    }
    
    /*******************
     * Encapsulation:
     *******************/
    
    public final synchronized Throwable getError()
    {
        final Throwable ret = error;
        
        // Clearing on read makes each error reported at most once.
        error = null;
        return ret;
    }
    
    protected final synchronized void setError(final Throwable errval)
    {
        error = errval;
    }
}

/*
 * Saves a loaded profile and its item list on a loader worker thread, passing the boolean given at
 * construction straight to saveLut. The loader's result is always null, so success is the absence
 * of an error.
 */
package it.medieval.castle.gui;

import android.content.Context;

import it.medieval.castle.gui.cache.LutDatabase;

final class ApplyLoader extends ResultLoader
{
    private final boolean     flag;
    private final LoadResult  result;
    
    /*******************
     * Constructor:
     *******************/
    
    public ApplyLoader(
        final Context context,
        final LoadResult result,
        final boolean flag)
    {
        super(context);
        this.result = result;
        this.flag = flag;
    }

    /*******************
     * Local methods:
     *******************/
    
    private LoadResult applyProfile()
    {
        try
        {
            LutDatabase.getInstance()
                .saveLut(
                    result.profile,
                    flag,
                    result.data);
        }
        
        catch (final Throwable th)
        {
            // Any failure, unchecked ones included, is kept for getError to hand out once.
            setError(th);
        }
        
        return null;
    }
    
    /*******************
     * Inherited methods:
     *******************/
    
    @Override
    public final Object loadInBackground()
    {
        return applyProfile();
    }

}

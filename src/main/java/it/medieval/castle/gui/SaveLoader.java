/*
 * Calls deleteLut for the given profile on a loader worker thread; no record is written here. The
 * result is always null, and any failure is kept for getError to report once.
 */
package it.medieval.castle.gui;

import android.content.Context;

import it.medieval.castle.gui.cache.LutDatabase;

final class SaveLoader extends ResultLoader
{
    private final LoadResult result;
    
    /*******************
     * Constructor:
     *******************/
    
    public SaveLoader(
        final Context context,
        final LoadResult result)
    {
        super(context);
        this.result = result;
    }

    /*******************
     * Local methods:
     *******************/
    
    private LoadResult saveProfile()
    {
        try
        {
            // Only the profile record is passed; the item list in the result is not used here.
            LutDatabase.getInstance()
                .deleteLut(result.profile);
        }
        
        catch (final Throwable th)
        {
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
        return saveProfile();
    }

}

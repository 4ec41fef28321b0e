/*
 * Loads a named profile on a loader worker thread and returns it paired with the session's root
 * items, reordered by the hashes stored for that profile. On failure the error is kept for
 * getError and the result is null. A done flag becomes true once the attempt ends either way, and
 * isDone can read it from any thread.
 */
package it.medieval.castle.gui;

import android.content.Context;

import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.cache.LutRecord;

import java.util.concurrent.atomic.AtomicBoolean;

final class ProfileLoader extends ResultLoader
{
    // Loads a profile and sorts a copy of the session's root items
    // by the profile's stored order.
    
    private final String         name;
    private final ServiceChannel source;
    private final AtomicBoolean  done;
    
    /*******************
     * Constructor:
     *******************/
    
    public ProfileLoader(
        final Context context,
        final ServiceChannel source,
        final String name)
    {
        super(context);
        this.source = source;
        this.name = name;
        this.done = new AtomicBoolean();
    }
    
    /*******************
     * Local methods:
     *******************/
    
    private LoadResult loadProfile()
    {
        try
        {
        	LutRecord rec;
        	ItemList list;
            
            final BrowserSession session =
            	BrowserSession.findSession(source);
            
            // Copy items:
            list = new ItemList(session.navigation.getRootList());
            
            // Load requested profile:
            rec = LutDatabase.getInstance()
                .findLut(name, true);
            
            // Load "order" list and process:
            LutDatabase.sortByOrder(
                list, LutDatabase.getInstance().loadHashes(rec),
                null);
            
            // Done:
            return new LoadResult(rec, list);
        }
        
        catch (final Throwable th)
        {
            setError(th);
        }
        
        finally
        {
            // Set in finally, so it turns true after success and failure alike, before the result
            // reaches the caller.
            done.set(true);
        }

        // Reached only after an error, which has already been stored.
        return null;
    }
    
    public final boolean isDone()
    {
        // Backed by an AtomicBoolean, so a thread other than the worker sees the update without
        // locking.
        return done.get();
    }
    
    /*******************
     * Inherited methods:
     *******************/
    
    @Override
    public final Object loadInBackground()
    {
        return loadProfile();
    }
}

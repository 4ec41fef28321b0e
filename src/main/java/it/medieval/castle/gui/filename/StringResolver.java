/*
 * Looks up a localized string in three steps: values saved in a per-locale preferences file, then
 * a resource id map supplied by the subclass, and finally the key itself. Reads and writes of the
 * saved values go through a lock the caller passes in, so resolvers given the same lock are
 * serialized against each other.
 */
package it.medieval.castle.gui.filename;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract class StringResolver {
    private final ReentrantReadWriteLock lock;
    private final Resources resources;
    private final SharedPreferences preferences;
    
    public StringResolver(Context ctx, String locale, ReentrantReadWriteLock lock) {
        this.lock = lock;        
        this.resources = ctx.getResources();
        this.preferences = ctx.getSharedPreferences(locale, Context.MODE_PRIVATE);
    }
    
    protected abstract HashMap getResourceIds();
    
    /**
     * A null value deletes the key. commit writes synchronously, and its result is returned while
     * the write lock is still held.
     */
    protected final boolean storeValue(String key, String value) {
        lock.writeLock().lock();
        try {
            SharedPreferences.Editor editor = preferences.edit();
            if (value != null)
                editor.putString(key, value);
            else
                editor.remove(key);
            return editor.commit();
        } finally {
            lock.writeLock().unlock();
        }
    }
    
    protected final String getLocalizedString(String key) {
        String str = null;
        lock.readLock().lock();
        try {
            str = preferences.getString(key, null);
        } finally {
            lock.readLock().unlock();
        }        
        if (str == null) {
            try {
                HashMap m = getResourceIds();
                Object k = m.get(key);
                if (k instanceof Integer)
                    str = resources.getString(((Integer)k).intValue());
            } catch (Throwable ignore) {}
        }
        return (str != null) ? str : key;
    }
}

/*
 * Stores per-item boolean flags in a private SharedPreferences file, keyed by item key strings or
 * UUID strings. Only true is ever stored; clearing a flag removes its key, so an absent key means
 * false. Every static method except init relies on prefs having been set by init. A read-write
 * lock serializes edits against reads. Moving and removing act on a key and on every key that
 * starts with its trailing-slash form, so flags under a path follow the path.
 */
package it.medieval.castle.cache;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CacheSettings
{
    /**
     * Returns null when not ready, when the key is null or when the key is absent, so callers can
     * tell unset from false.
     */
    public static final Boolean getFlag(final String itemKey)
    {
        Boolean result = null;

        if (isReady() && itemKey != null)
        {
            lock.readLock().lock();
            try
            {
                if (prefs.contains(itemKey)) result = prefs.getBoolean(itemKey, false);
            }
            finally
            {
                lock.readLock().unlock();
            }
        }

        return result;
    }
    
    /**
     * Returns false only when not ready or the key is null. A null value flips the flag: a stored
     * true is removed, and an absent key is stored as true.
     */
    public final static boolean setFlag(final String itemKey, Boolean allowed)
    {
        boolean result;

        if (isReady() == false || itemKey == null) result = false;
        else
        {
            lock.writeLock().lock();
            try
            {
                // a null value toggles the stored flag
                if (allowed != null) ;
                else if (prefs.getBoolean(itemKey, false) != false) allowed = false;
                else                                                allowed = true;

                final SharedPreferences.Editor editor = prefs.edit();

                // False is stored by deleting the key rather than writing false.
                if (allowed) editor.putBoolean(itemKey, true);
                else         editor.remove(itemKey);

                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
            finally
            {
                lock.writeLock().unlock();
            }

            result = true;
        }
        return result;
    }

    public static final void moveUuidFlag(UUID uuid1, UUID uuid2)
    {
        if (uuid1 != null && uuid2 != null) moveFlags(uuid1.toString(), uuid2.toString());
    }        

    public static final void moveFileFlag(FileItem f1, FileItem f2)
    {
        if (f1 != null && f2 != null) moveFlags(f1.getRawKey(), f2.getRawKey());
    }        

    /**
     * Renames firstKey and every key under its trailing-slash form, replacing the leading firstKey
     * characters with secondKey. Example: with firstKey "/a" and secondKey "/b", key "/a/x"
     * becomes "/b/x". Values are copied, and the old keys are removed.
     */
    public static final void moveFlags(final String firstKey, final String secondKey)
    {
        // Null keys or identical keys do nothing. Moving a key onto itself would queue a put and
        // then a remove of the same key in one editor.
        if (firstKey == null || secondKey == null || firstKey.equals(secondKey)) ;
        else
        {
            final String       parentKey = VfsPath.withTrailingSlash(firstKey);
            final HashSet<String> keys;
            
            SharedPreferences.Editor editor;
            
            // The write lock covers both the snapshot and the edit, so no setFlag can slip in
            // between.
            lock.writeLock().lock();
            try
            {
                // Iterates over a copy of the key set rather than the map returned by getAll.
                keys   = new HashSet<String>(prefs.getAll().keySet());
                editor = prefs.edit();

                for(String key : keys)
                {
                    if (key != null)
                    {
                        if (key.equals(firstKey) == false && key.startsWith(parentKey) == false) ;
                        else
                        {
                            editor.putBoolean(secondKey + key.substring(firstKey.length()), prefs.getBoolean(key, false));
                            editor.remove(key);
                        }
                    }
                }

                editor.apply();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }        
    
    /**
     * Removes the flag for this UUID and for every key under it.
     */
    public static final void hideUuid(final UUID uuid)
    {
        if (uuid != null) removeFlags(uuid.toString());
    }

    public static final void hideFile(final FileItem item)
    {
        if (item != null) removeFlags(item.getRawKey());
    }

    /**
     * Only the first call sets prefs; later calls are ignored. Being synchronized like isReady
     * makes the assignment visible to other threads.
     */
    public final static synchronized void init(Context ctx)
    {
        if (prefs == null) prefs = ctx.getSharedPreferences("global_file_hide", Context.MODE_PRIVATE);
    }

    /**
     * Null or empty keys do nothing. Otherwise the key itself and every key starting with its
     * trailing-slash form are removed in one edit.
     */
    private static void removeFlags(final String itemKey)
    {
        if (itemKey != null && itemKey.isEmpty() == false)
        {
            final String          parentKey = VfsPath.withTrailingSlash(itemKey);
            final HashSet<String> keys;
            
            SharedPreferences.Editor editor;
            
            lock.writeLock().lock();
            try
            {
                keys   = new HashSet<String>(prefs.getAll().keySet());
                editor = prefs.edit();

                for(String key : keys)
                {
                    if (key != null)
                    {
                        if (     key.equals(itemKey     )) editor.remove(key);
                        else if (key.startsWith(parentKey)) editor.remove(key);
                    }
                }

                editor.apply();
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }
    
    /**
     * Synchronized so that prefs set by init on another thread is seen here.
     */
    private static synchronized boolean isReady()
    {
        return prefs != null;
    }

    /**
     * Lets getFlag calls share access, while setFlag, moveFlags and removeFlags each run alone.
     */
    private final static ReentrantReadWriteLock lock  = new ReentrantReadWriteLock();
    private       static SharedPreferences      prefs = null;
}

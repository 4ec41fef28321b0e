package it.medieval.castle.cache;

/**
 * Deletes the whole cache folder, then lets FileCache forget the files it tracked.
 */
final class CleanupTask implements Runnable
{
    @Override
    public final void run()
    {
        LinkResolver.deleteRecursively(FileCache.getCacheDir());
        FileCache.forgetAll();
    }    
}

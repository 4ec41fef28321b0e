package it.medieval.castle.cache;

/**
 * Deletes the whole cache folder. FileCache's counters, size table and stack are left unchanged.
 */
final class CleanupTask implements Runnable
{
    @Override
    public final void run()
    {
        LinkResolver.deleteRecursively(FileCache.getCacheDir());
    }    
}

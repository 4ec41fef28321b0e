/*
 * Manages a cache folder chosen by init, with a byte budget, a per-file user count, and a stack of
 * released files used for eviction. makeCacheFile reserves space for a new file and may evict
 * released files from the top of the stack to make room. release and releaseFile drop one user;
 * when the last user leaves, the reservation is corrected to the real length and the file goes
 * onto the stack. getCacheFileIfExists finds a reusable cached copy. The methods that touch the
 * tables and budget are synchronized on the class.
 */
package it.medieval.castle.cache;

import it.medieval.castle.filesystem.local.StorageLocations;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class FileCache
{
    public static final synchronized boolean isInitialized()
    {
        return initialized.get();
    }

    /**
     * Takes effect only on the first call after startup or reset. It tries the external folder
     * first, then the internal one. If neither is usable, the previous folder, which is null on
     * the first init, is kept.
     */
    public final static synchronized void init(int folderMode, long maxCacheSize)
    {
        if (initialized.get() == false)
        {
            String cacheDir = null;

            // mode 3 skips the external cache folder
            if (folderMode != 3)
            {
                try
                {
                    VfsPath path = StorageLocations.toFilePath("\ufdd0cache_ext");
                    File    temp = new File(path.toLeadingSlashString());

                    // The folder must exist and be writable. Any exception during lookup leaves
                    // cacheDir null.
                    if (temp.exists() == false) ;
                    else if (temp.canWrite() == false) ;
                    else cacheDir = path.toLeadingSlashString();
                }
                catch(Throwable ex)
                {
                }
            }

            // mode 2 skips the internal cache folder
            if (folderMode != 2)
            {
                // The internal folder is tried only when no external one was chosen.
                if (cacheDir == null)
                    try
                    {
                        VfsPath path = StorageLocations.toFilePath("\ufdd0cache_int");
                        File    temp = new File(path.toLeadingSlashString());

                        if (temp.exists() == false) ;
                        else if (temp.canWrite() == false) ;
                        else cacheDir = path.toLeadingSlashString();
                    }
                    catch(Throwable ex)
                    {
                    }
            }
            if (cacheDir != null)
            {
                cacheDirFile.set(new File(cacheDir));
                cacheDirPath.set(cacheDir);
            }

            // A maximum of zero or less becomes -1, meaning no budget limit; makeCacheFile then
            // checks usable disk space alone.
            sizeLimit.set(((maxCacheSize > 0) ? maxCacheSize : -1));

            initialized.set(true);
        }
    }

    public final static synchronized void reset()
    {
        // Clears only the flag. The next init picks the folder and limit again, but tracked files
        // and currentSize remain.
        initialized.set(false);
    }
    
    public final static String getCachePath()
    {
        return cacheDirPath.get();
    }

    public final static File getCacheDir()
    {
        return cacheDirFile.get();
    }

    public final static void cleanAsync()
    {
        (new Thread(new CleanupTask())).start();
    }

    /**
     * Swallows any failure and returns false. Returns true only when the last user of the file was
     * released.
     */
    static final boolean release(File cacheFile, boolean retainOnQueue)
    {
        boolean result = false;

        try
        {
            result = releaseFile(cacheFile, retainOnQueue);
        }
        catch(Throwable ex)
        {
        }

        return result;
    }

    static final File getCacheFileIfExists(FileItem fi, long fileSize)
    {
        File thisFile;

        thisFile = fi.fileNamed(getCachePath());
        // With a known size, the file must exist, be readable and have exactly that length; for
        // size 1000, a 999-byte file gives null. With a negative size, only files recorded in
        // sizes qualify, and their length is not checked.
        if (fileSize >= 0 || sizes.containsKey(thisFile) == true)
        {
            if (thisFile.exists() == false) thisFile = null;
            else if (thisFile.canRead() == false) thisFile = null;
            else if (fileSize >= 0 && thisFile.length() != fileSize) thisFile = null;
        }
        else thisFile = null;

        return thisFile;
    }

    /**
     * A file already in use only gains one more user, with no space check. Otherwise space is
     * reserved and the file is created and registered with one user.
     */
    static final synchronized File makeCacheFile(FileItem fi, long fileSize) throws IOException
    {
        File          thisFile, delFile;
        UsageCounter  thisCounter;
        long          tempSize, delSize, expectedSize, usedSize;

        thisFile = fi.fileNamed(getCachePath());
        
        thisCounter = users.get(thisFile);

        if (thisCounter != null) thisCounter.incrementAndGet();
        else
        {
            thisCounter = new UsageCounter(fileSize);

            // files of unknown size reserve a default amount
            expectedSize  = ((fileSize < 0) ? 4194304 : fileSize);
            // The same 4194304 is taken back in releaseFile once the real length is known.
            delSize       = sizeLimit.get();
            usedSize      = currentSize.get();

            tempSize  = getCacheDir().getUsableSpace();
            // Room is usable disk space, capped at limit minus used when a limit exists. With a
            // limit of 100 MB, 80 MB used and 50 MB free on disk, the room is 20 MB.
            tempSize  = ((delSize  > 0) ? Math.min(tempSize, delSize - usedSize) : tempSize);

            // evict old entries only when that can free enough room
            if (tempSize + usedSize > expectedSize)
            {
                // Pops from the top of the stack. Example: needing 30 MB with 20 MB of room,
                // popping a 15 MB file raises the room to 35 MB and stops. A file that fails to
                // delete is still dropped from the stack.
                while (expectedSize > tempSize && lruStack.isEmpty() == false)
                {
                    try
                    {
                        delFile = lruStack.pop();
                        delSize = delFile.length();

                        if (delFile.delete() == true)
                        {
                            sizes.remove(delFile);
                            currentSize.addAndGet(-delSize);
                            tempSize += delSize;
                        }
                    }
                    catch(Throwable ex)
                    {
                    }
                }
            }

            // Nothing has been registered or reserved when this throws.
            if (expectedSize > tempSize) throw new NotEnoughSpaceException("FileCache::makeCacheFile> There's not enough free space on the cache mount point for the " + String.format("%,d", expectedSize) + " bytes requested.");

            // If this file was waiting on the stack from an earlier use, it is taken off and its
            // old length uncounted, so the new reservation replaces it.
            if (lruStack.remove(thisFile) == true) currentSize.addAndGet(-thisFile.length());

            if (thisFile.exists() == false)
            {
                thisFile.getParentFile().mkdirs();
                thisFile.createNewFile();
            }
            
            currentSize.addAndGet(expectedSize);

            // The counter starts at 1 for this caller.
            users.put(thisFile, thisCounter);
        }
        return thisFile;
    }

    /**
     * Once the folder is deleted: forgets every tracked file and frees the whole budget.
     */
    static final synchronized void forgetAll()
    {
        users.clear();
        lruStack.clear();
        sizes.clear();
        currentSize.set(0);
    }

    private static synchronized boolean releaseFile(File tempFile, boolean retainOnQueue)
    {
        UsageCounter  thisCounter;
        boolean       result = false;
        long          fileSize, thisSize;

        thisCounter = users.get(tempFile);

        if (thisCounter != null)
        {
            // Only when the count reaches zero is the reservation settled and the file put on the
            // stack.
            fileSize = thisCounter.decrementAndGet();                
            
            if (fileSize <= 0)
            {
                result    = true;
                fileSize  = tempFile.length();
                users.remove(tempFile);
                thisSize = thisCounter.size;

                if (thisSize < 0)
                {
                    // Swaps the default reservation for the real length; a file finishing at
                    // 1,000,000 bytes changes the total by 1,000,000 - 4194304. An incomplete copy
                    // goes on top and is evicted first. A complete one has its length recorded for
                    // getCacheFileIfExists and goes to the bottom.
                    currentSize.addAndGet(fileSize - 4194304);
                    if (retainOnQueue == false) lruStack.push(tempFile);
                    else 
                    {
                        sizes.put(tempFile, fileSize);
                        lruStack.add(0, tempFile);
                    }
                }
                else if (fileSize != thisSize)
                {
                    // A known size that does not match, as after a partial copy, is corrected and
                    // the file goes on top. A matching size goes to the bottom.
                    currentSize.addAndGet(fileSize - thisSize);
                    lruStack.push(tempFile);
                }
                else lruStack.add(0, tempFile);
            }
        }

        return result;
    }

    /**
     * Maps each cache file in use to its user count and reserved size.
     */
    private final static Hashtable<File, UsageCounter> users;
    /**
     * Released files; pop takes the top, so pushed files are evicted before those added at index
     * 0.
     */
    private final static Stack     <File>              lruStack;
    /**
     * Real lengths of unknown-size files released as complete.
     */
    private final static Hashtable <File, Long>        sizes;
    /**
     * Budget in bytes, or -1 for no limit.
     */
    private final static AtomicLong                    sizeLimit;
    /**
     * Bytes reserved for files in use plus the lengths of released files still tracked.
     */
    private final static AtomicLong                    currentSize;
    
    private final static AtomicBoolean                 initialized;

    private final static AtomicReference<String>       cacheDirPath;
    private final static AtomicReference<File>         cacheDirFile;

    static
    {
        users           = new Hashtable<File, UsageCounter>();
        lruStack        = new Stack<File>();
        sizes           = new Hashtable<File, Long>();

        initialized     = new AtomicBoolean(false);

        cacheDirPath    = new AtomicReference<String>();
        cacheDirFile    = new AtomicReference<File>();

        sizeLimit       = new AtomicLong(-1);
        currentSize     = new AtomicLong();
    }
}

/*
 * Process-wide singleton that tracks disk usage of the thumbnail cache and starts a CacheCleaner
 * thread when usage exceeds the configured limit. recordFile adds each written file's size to
 * pendingBytes and can queue the file in pendingFiles for deletion. isOverLimit compares
 * pendingBytes plus cachedBytes against ThumbConfig's maximum, and the cleaner refreshes both
 * counters. The static helpers walk the cache directory tree and prune directories that become
 * empty for the cleaner.
 */
package it.medieval.castle.gui.thumbnail;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

public final class ThumbCache {

	/** The singleton instance of this class. */
	private static ThumbCache instance;

	/** The cleaner task. */
	private final CacheCleaner cleanerTask;

	/** A thread in charge of cleaning the cache. */
	private Thread cleanerThread;

	/** The number of cached bytes found by the last cleaning pass. */
	final AtomicLong cachedBytes;

	/** The number of bytes written since the last cleaning pass. */
	final AtomicLong pendingBytes;

	/** Files to delete at the next cleaning pass. */
	final HashSet pendingFiles;

	private ThumbCache() {
	    cleanerTask = new CacheCleaner(this);
	    cachedBytes = new AtomicLong();
	    pendingBytes = new AtomicLong();
	    pendingFiles = new HashSet();
	}

	public static final synchronized ThumbCache getInstance() {
		if (instance == null) {
			instance = new ThumbCache();
		}
		return instance;
	}

	static final void deleteEmptyParents(File root, File dir) {
	    try {
	        File parent = dir.getParentFile();
	        // Recursion stops when the parent equals root, so the cache directory itself is kept;
	        // File.delete removes only empty directories, so climbing continues only while each
	        // parent has become empty.
	        if ((root == null || !root.equals(parent)) && parent.delete()) {
	            deleteEmptyParents(root, parent);
	        }
	    } catch (Throwable th) {}
	}

	static final void collectFiles(File dir, Collection out) {
	    try {
	        File[] children = dir.listFiles();
	        if (children != null) {
	            for (File child : children) {
	                if (child != null) {
	                    if (child.isDirectory()) {
	                        collectFiles(child, out);
	                    } else {
	                        out.add(child);
	                    }
	                }
	            }
	        }
	    } catch (Throwable th) {}
	}

	final boolean isOverLimit() {
	    final long maxCacheBytes = ThumbConfig.getMaxCacheBytes();
	    // A limit of zero or less, which ThumbConfig sets as -1 when no size is configured, turns
	    // the check off.
	    return (maxCacheBytes > 0L && (pendingBytes.get() + cachedBytes.get()) > maxCacheBytes);
	}

	public final void recordFile(File file, boolean hide) {
	    try {
	        pendingBytes.addAndGet(file.length());
	        if (hide) {
	            synchronized (pendingFiles) {
	                pendingFiles.add(file);
	            }
	        }
	        if (isOverLimit()) {
	            getInstance().startCleaner();
	        }
	    } catch (Throwable th) {}
	}

	public final synchronized boolean startCleaner() {
	    boolean result = true;
	    // A thread is created only when none exists or the previous one has ended, so a caller
	    // that arrives while a cleaner is alive gets false instead of starting a second one.
	    if (cleanerThread == null || !cleanerThread.isAlive()) {
	        cleanerThread = new Thread(cleanerTask);
	        cleanerThread.setPriority(Thread.MIN_PRIORITY);
	        cleanerThread.setDaemon(true);
	        cleanerThread.start();
	    } else {
	        result = false;
	    }
	    return result;
	}
}

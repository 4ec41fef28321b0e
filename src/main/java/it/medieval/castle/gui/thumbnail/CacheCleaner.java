/*
 * Background task that trims the on-disk thumbnail cache owned by a ThumbCache. Each pass first
 * deletes the files queued in pendingFiles. Then, when a positive limit and a cache directory are
 * set, it sums the sizes of all files under the cache directory. If that total exceeds the limit,
 * it deletes files oldest first. It stores the measured total in cachedBytes and repeats while the
 * owner still reports being over the limit.
 */
package it.medieval.castle.gui.thumbnail;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

final class CacheCleaner implements Runnable, Comparator {

    final ThumbCache owner;

    CacheCleaner(ThumbCache owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object lhs, Object rhs) {
        File f1 = (File)lhs;
        File f2 = (File)rhs;
        // Sorts by ascending last-modified time, so the least recently touched files come first
        // and are deleted first.
        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
    }

    @Override
    public final void run() {
        do {
            synchronized (owner.pendingFiles) {
                for (File file : (HashSet<File>)owner.pendingFiles) {
                    try { file.delete(); } catch (Throwable th) {}
                }
                owner.pendingFiles.clear();
            }
            if (ThumbConfig.getMaxCacheBytes() <= 0L || ThumbConfig.getCacheDir() == null) {
                return;
            }
            // Cleared before the scan, so bytes recorded after this point stay in pendingBytes and
            // feed the loop's isOverLimit check.
            owner.pendingBytes.set(0L);
            ArrayList<File> files = new ArrayList<File>();
            ThumbCache.collectFiles(ThumbConfig.getCacheDirFile(), files);
            long currentSize = 0L;
            for (File file : files) {
                try { currentSize += file.length(); } catch (Throwable th) {}
            }
            final long maxCacheBytes = ThumbConfig.getMaxCacheBytes();
            if (maxCacheBytes > 0L && currentSize > maxCacheBytes) {
                // Delete the oldest files until the cache is down to half its limit
                Collections.sort(files, this);
                // Example: with a 100 MiB limit and 130 MiB on disk, deletion stops once the total
                // is 50 MiB or less; files that fail to delete do not lower the total.
                final long targetSize = (maxCacheBytes >> 1);
                File root = ThumbConfig.getCacheDirFile();
                for (File file : files) {
                    try {
                        final long delta = file.length();
                        if (file.delete()) {
                            currentSize -= delta;
                            ThumbCache.deleteEmptyParents(root, file);
                        }
                        if (currentSize > targetSize) {
                            continue;
                        }
                        break;
                    } catch (Throwable th) {}
                }
            }
            owner.cachedBytes.set(currentSize);
        } while (owner.isOverLimit());
    }
}

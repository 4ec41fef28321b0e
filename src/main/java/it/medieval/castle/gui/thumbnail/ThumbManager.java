package it.medieval.castle.gui.thumbnail;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

/**
 * Queues thumbnail loading requests, executes them on a background
 * thread, and notifies listeners when results are available.
 * Listeners are stored in a {@link Stack}; the most recently
 * registered one decides where the scan of the queue continues.
 */
public final class ThumbManager implements Runnable {

	/** Lock object used for synchronisation. */
	private final Object mutex = new Object();

	/** Flag indicating whether the worker thread has been cancelled. */
	private final AtomicBoolean cancelled = new AtomicBoolean();

	/** The index of the file most recently selected for loading. */
	private final AtomicInteger pending = new AtomicInteger(0);

	/** The list of files queued for thumbnail loading. */
	private final ItemList list = new ItemList();

	/** Indicates whether the worker thread is currently processing. */
	private final AtomicBoolean running = new AtomicBoolean();

	/** A cache for thumbnails keyed by file. */
	private final ThumbnailLruCache cache;

	/** A reference to the currently loading file. */
	private final AtomicReference<FileItem> current = new AtomicReference<FileItem>();

	/** A reference to the active file loader. */
	private final AtomicReference<ThumbnailLoader> loader = new AtomicReference<>();

	/** Registered listeners interested in thumbnail events. */
	private final Stack<it.medieval.castle.gui.thumbnail.ThumbListener> listeners = new Stack<it.medieval.castle.gui.thumbnail.ThumbListener>();

	/** The worker thread performing loads. */
	private Thread worker;

	/** The list handed over to be processed. */
	private ItemList requested;

	/**
	 * Creates a manager.  The cache capacity is determined from
	 * {@link ThumbConfig} at construction.
	 */
	public ThumbManager() {
		// Determine cache capacity based on configured value.  When
		// the cache size is zero or negative the manager does not
		// retain thumbnails in memory.
		final int cacheSize = ThumbConfig.getCacheSize();
		cache = (cacheSize <= 0 ? null : new ThumbnailLruCache(cacheSize));
	}

	/**
	 * Called from the worker thread, so listeners receive events off the thread that registered
	 * them.
	 */
	private final void notifyListeners(FileItem file, ThumbEvent event, Thumbnail thumb) {
		// iterate over listeners in insertion order
		for (it.medieval.castle.gui.thumbnail.ThumbListener l : listeners.toArray(new it.medieval.castle.gui.thumbnail.ThumbListener[0])) {
			// notify each listener of the event; exceptions propagate
			l.onThumbEvent(file, event, thumb);
		}
	}

	/**
	 * Attempts to retrieve a thumbnail for the specified file.  The
	 * method inspects the in‑memory cache first, then the disk
	 * representation.  When an animated flag is provided it
	 * determines whether animated thumbnails should be
	 * recognised.  If neither the cache nor the disk contain a
	 * thumbnail, {@code null} is returned.
	 *
	 * @param it the file whose thumbnail should be retrieved
	 * @param animated if {@code true}, attempt to decode animated
	 *                 thumbnails; if {@code false}, only static
	 *                 thumbnails are returned; if {@code null} the
	 *                 configured preference is consulted
	 * @return the located thumbnail or {@code null} when not found
	 */
	public final Thumbnail getThumbnail(FileItem it, Boolean animated) {
		// Check preference to enable or disable thumbnails
		Thumbnail thumb = null;
		if (!ThumbConfig.isThumbShown()) {
			return null;
		}
		try {
			// Resolve the cache file for the requested item
			final File file = ThumbConfig.getCacheFile(it, false);
			// Without an existing cache file nothing is looked up, even if the memory cache still
			// holds an entry.
			if (file == null || !file.exists()) {
				return null;
			}
			Thumbnail found = null;
			// First consult the in‑memory cache if one exists
			if (cache != null) {
				found = cache.getThumbnail(file);
			}
			// If no cached thumbnail, read from disk
			if (found == null) {
				boolean animatedFlag = (animated != null ? animated : ThumbConfig.isAnimated());
				// Read thumbnail from disk using the provided animated flag
				found = Thumbnail.readFromFile(file, animatedFlag);
				// Insert into the in‑memory cache if instantiated
				if (found != null && cache != null) {
					cache.putThumbnail(file, found);
				}
			}
			thumb = found;
			// Update last modification timestamp if found
			if (thumb != null) {
				// Touching the file refreshes lastModified, which CacheCleaner uses to delete the
				// least recently used thumbnails first.
				final boolean touched = file.setLastModified(System.currentTimeMillis());
				if (!touched) {
					// Fallback: modify file length to update last modified
					final RandomAccessFile raf = new RandomAccessFile(file, "rw");
					try {
						final long len = raf.length();
						// Growing and restoring the length writes to the file, which updates its
						// modification time when setLastModified is refused.
						raf.setLength(len + 1L);
						raf.setLength(len);
					} finally {
						raf.close();
					}
				}
			}
		} catch (Throwable t) {}
		// thumb is assigned before the touch, so a failure while touching still returns the found
		// thumbnail; earlier failures return null.
		return thumb;
	}

	/** Clears the in‑memory thumbnail cache. */
	public final void clearCache() {
		if (cache != null) {
			cache.clear();
		}
	}

	/**
	 * Registers a new {@link ThumbListener}.  Duplicate registrations
	 * are ignored; the listener is placed on top of the {@link Stack}.
	 *
	 * @param it the listener to register
	 */
	public final void addListener(ThumbListener it) {
		// Only add non null listeners that are not already registered
		if (it != null && !listeners.contains(it)) {
			// push places it at the top of the stack
			listeners.push(it);
		}
	}

	/** Determines whether the specified file is currently being loaded. */
	public final boolean isCurrent(FileItem it) {
		return (it != null && it.equals(current.get()));
	}

	/**
	 * Starts the worker thread with the supplied list of files to
	 * process.  Returns {@code true} if a new worker thread was
	 * started or {@code false} if one is already running.
	 *
	 * @param it the list of files for which thumbnails should be loaded
	 * @return whether the worker thread was started
	 */
	public final synchronized boolean start(ItemList it) {
		// Determine if the worker is already running; only start if not
		if (!isRunning()) {
			// start and cancel are both synchronized on the manager, so they never interleave;
			// mutex also guards the handover of requested to run.
			synchronized (mutex) {
				// Assign the list to be processed and reset control state
				requested = it;
				current.set(null);
				cancelled.set(false);
				pending.set(0);
				// Launch a new worker thread
				worker = new Thread(this);
				worker.start();
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes a previously registered listener.  Null arguments are
	 * ignored.
	 *
	 * @param it the listener to remove
	 */
	public final void removeListener(ThumbListener it) {
		if (it == null) {
			return;
		}
		// Attempt to remove the listener; if not found nothing happens
		listeners.remove(it);
	}

	/**
	 * Cancels any running job.  While the worker is still processing
	 * the call waits until it signals completion.  Returns
	 * {@code true} if a job was cancelled or {@code false} if no job
	 * was running.
	 *
	 * @return whether a running job was cancelled
	 */
	public final synchronized boolean cancel() {
		// If no worker is running there is nothing to cancel
		if (!isRunning()) {
			return false;
		}
		synchronized (mutex) {
			// signal the worker to terminate
			cancelled.set(true);
			// cancel any in‑flight loader
			final ThumbnailLoader tl = loader.get();
			if (tl != null) {
				tl.cancel();
			}
			try {
				// wait until the worker has acknowledged cancellation
				while (running.get()) {
					// Woken by the notify at the end of run; running is read under mutex, so a
					// worker that already finished is not waited for.
					mutex.wait();
				}
			} catch (Throwable t) {}
			return true;
		}
	}

	/** Returns {@code true} if the worker thread is currently running. */
	public final boolean isRunning() {
		synchronized (mutex) {
			return (worker != null && worker.getState() != Thread.State.TERMINATED);
		}
	}

	@Override
	public final void run() {
		synchronized (mutex) {
			// Pull in the list of items to process; clear previous contents
			list.clear();
			// mark the manager as running
			running.set(true);
			// copy the list provided by the caller
			if (requested != null) {
				list.addAll(requested);
			}
		}
		while (!cancelled.get()) {
			boolean found = false;
			// Iterate over the list starting at the pending index
			int startIdx = -1;
			int size = list.size();
			ThumbListener lr;
			synchronized (listeners) {
				lr = listeners.isEmpty() ? null : listeners.peek();
			}
			// The top listener's priority picks the start index; without listeners the scan
			// resumes one past the last selected index.
			int idx = (lr != null) ? lr.getPriority() : pending.incrementAndGet();
			for (int i = startIdx + 1; i < size && !cancelled.get(); i++) {
				// Out-of-range indexes wrap to 0, e.g. priority 12 in a 10-item list starts at
				// item 0. The loop tests at most size entries.
				int j = ((idx >= 0 && idx < size) ? idx : 0);
				FileItem it = list.get(j);
                if (!ThumbnailFactory.isHotFile(it)) {
                    idx = j + 1;
                    // Skipped entries are nulled so later passes do not test them again.
                    list.set(j, null);
                } else if (ThumbConfig.hasCacheFile(it)) {
                    idx = j + 1;
                    list.set(j, null);
                } else {
                    // Select this file for loading
                    found = true;
                    current.set(it);
                    // pending records the chosen index so the entry can be cleared after loading.
                    pending.set(j);
                    break;
                }
			}
			if (!found) {
				// No more files to process; exit the loop
				break;
			}
			FileItem it = current.get();
			// Notify listeners that thumbnail loading has started
			notifyListeners(it, ThumbEvent.TE_START, null);
			Thumbnail thumb = null;
			try {
				// Create a loader appropriate for the file type
				ThumbnailLoader tl = ThumbnailFactory.createLoader(it);
				if (tl != null) {
					// store the current loader so it can be cancelled externally
					loader.set(tl);
					if (!cancelled.get()) {
						// delegate to the loader to produce a thumbnail
						thumb = tl.load();
					}
				}
			} catch (Throwable t) {
			} finally {
				// Clear the loader reference once finished
				loader.set(null);
			}
			// If a thumbnail was generated write it to the cache
			if (thumb != null) {
				File cacheFile = null;
				boolean ok = false;
				boolean failed = false;
				try {
					// With create set, getCacheFile returns null when the file already exists or
					// its folder cannot be made; then nothing is written.
					cacheFile = ThumbConfig.getCacheFile(it, true);
					ok = thumb.writeToFile(cacheFile);
				} catch (Throwable t) {
					failed = true;
				}
				if (failed) {
					// Cleanup partial cache on failure
					if (cacheFile != null) {
						BitmapUtils.deleteQuietly(cacheFile);
					}
				} else if (cacheFile != null) {
					if (ok) {
						FileProperties p = (it != null ? it.getArchive() : null);
						// Thumbnails of password-protected archives are queued in ThumbCache for
						// deletion at the next cleaning pass.
						boolean np = (p != null && p.isPasswordRequired());
						ThumbCache tc = ThumbCache.getInstance();
						tc.recordFile(cacheFile, np);
					} else {
						BitmapUtils.deleteQuietly(cacheFile);
					}
				}
			}
			// If no thumbnail was produced and the manager was not
			// cancelled create a placeholder so the file is not retried
			else if (!cancelled.get() && it != null && it.getExtra(57347) != Boolean.FALSE) {
				try {
					// The empty file created here makes hasCacheFile true, so this file is skipped
					// on later scans.
					ThumbConfig.getCacheFile(it, true);
				} catch (Throwable t) {}
			}
			try {
				// Honour the user preference for showing thumbnails in the UI
				boolean show = ThumbConfig.isThumbShown();
				// Listeners get null when display is disabled; the manager then owns the thumbnail
				// and recycles it.
				notifyListeners(it, ThumbEvent.TE_DONE, (show ? thumb : null));
				// If the user has disabled thumbnail display, the bitmap
				// will not be displayed; recycle it here to free resources.
				if (!show && thumb != null) {
					thumb.recycle();
				}
			} catch (Throwable t) {}
			// Clear the list entry for this file to speed future iterations
			current.set(null);
			list.set(pending.get(), null);
		}
		// Notify happens under mutex together with clearing running, so cancel() either sees
		// running false or is already waiting.
		synchronized (mutex) {
			// Signal any waiting thread that the worker has finished
			mutex.notify();
			// update running flag and clear the list
			running.set(false);
			list.clear();
		}
	}
}

package it.medieval.castle.gui.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.gui.Preferences;

import java.io.File;
import java.io.IOException;

public final class ThumbConfig {

	private static String cacheDir = null;

	private static long maxCacheBytes = -1L;

	private static int frameCount = 5;

	private static int frameDelay = 0;

	private static int cacheSize = 32;

	private static int thumbWidth = 192;

	/**
	 * Defaults hold until init; scaleX and scaleY start from the initial 192 of thumbWidth and
	 * thumbHeight.
	 */
	private static double scaleX = thumbWidth;

	private static int thumbHeight = 192;

	private static double scaleY = thumbHeight;

	private static PackageManager packageManager = null;

	private static Bitmap defaultIcon = null;

	private static Context appContext = null;

	private static boolean initialized = false;

	public static final double computeScale(DisplayMetrics metrics, float percentage) {
        // Geometric mean of the screen sides in scaled pixels, times percentage/100. Example:
        // 1080x1920 at scaledDensity 3 and 50 gives sqrt(2073600) = 1440, 1440 / 3 = 480, 480 *
        // 0.5 = 240.
        return Math.sqrt(metrics.widthPixels * metrics.heightPixels) / metrics.scaledDensity * (percentage * 0.01);
	}

	/**
	 * With create false the path is only resolved. With create true the parent folders and an
	 * empty file are made, and null is returned when the file already exists or cannot be created.
	 */
	static final File getCacheFile(FileItem it, boolean create) throws IOException {
		File result = it.fileNamed(getCacheDir());
		if (create) {
		    File parent = result.getParentFile();
		    if ((!parent.mkdirs() && !parent.isDirectory()) || !result.createNewFile()) {
		        result = null;
		    }
		}
        return result;
	}

    /**
     * Only allows init to run again; cacheDir keeps its value, so the storage choice survives a
     * reset.
     */
    public static final synchronized void reset() {
        initialized = false;
    }

	public static final synchronized void init(Context it) {
		// Only initialize once and only when a context is supplied
		if (it == null || initialized) {
			return;
		}
		// Determine mount mode and maximum cache size (in MiB) from
		// the user preferences.
		int m = Preferences.getParsedInt(it, "cfg_thumb_mount", "1");
		// The preference is in MiB: 100 becomes 104857600 bytes. Zero or less disables the cache
		// limit, stored as -1.
		long size = Preferences.getParsedLong(it, "cfg_thumb_size", "0") << 20;
		// Determine thumbnail scale percentage
		float scale = Preferences.getFloat(it, "cfg_thumb_scale");
		// Frame count & delay for animated thumbnails
		int frames = Preferences.getParsedInt(it, "cfg_thumb_frame", "5");
		int delay = Preferences.getParsedInt(it, "cfg_thumb_dtime", "0");
		// Number of cache entries to keep in memory
		int cache = Preferences.getParsedInt(it, "cfg_thumb_cache", "32");
		maxCacheBytes = (size <= 0 ? -1 : size);
		frameCount = frames;
		frameDelay = delay;
		cacheSize = cache;
		// Store application context for content resolver access
		appContext = it.getApplicationContext();
		// Retrieve the package manager and default activity icon
		packageManager = it.getApplicationContext().getPackageManager();
		defaultIcon = BitmapUtils.toBitmap(packageManager.getDefaultActivityIcon());
		// Determine the cache directory based on mount preference: mode 3
		// skips external storage, mode 2 skips internal storage.
		if (m != 3 && cacheDir == null) {
			try {
				// External storage is tried first, so it wins when both folders are writable;
				// cacheDir stays null when neither is.
				VfsPath p = StorageLocations.toFilePath("\ufdd0thumb_ext");
				File f = new File(p.toLeadingSlashString());
				if (f.exists() && f.canWrite()) {
				    cacheDir = p.toTrailingSlashString();
				}
				// Prefer external storage when allowed by the user
			} catch (Throwable e) {
				// ignore any failure to resolve external storage
			}
		}
		if (m != 2 && cacheDir == null) {
			try {
				VfsPath p = StorageLocations.toFilePath("\ufdd0thumb_int");
				File f = new File(p.toLeadingSlashString());
				if (f.exists() && f.canWrite()) {
				    cacheDir = p.toTrailingSlashString();
				}
			} catch (Throwable e) {
				// ignore any failure to resolve internal storage
			}
		}
		// Compute thumbnail dimensions based on the current display metrics
		// and the user specified scale.  A uniform scale is used for both axes.
		final double base = computeScale(it.getResources().getDisplayMetrics(), scale);
		// Apply the computed scale to both axes
		scaleY = scaleX = base;
		// Round to the nearest integer to determine the final thumbnail size
		thumbWidth = thumbHeight = (int) Math.round(base);
		// start the cache cleaner immediately to evaluate current cache usage
		ThumbCache.getInstance().startCleaner();
		// Set last, so an exception above leaves the config uninitialized and a later init
		// retries.
		initialized = true;
	}

	static final boolean hasCacheFile(FileItem it) {
	    boolean result = false;
	    try {
	        File f = getCacheFile(it, false);
	        // Any failure, including an unresolved path, counts as no cache file.
	        result = f.exists();
	    } catch (Throwable th) {}
        return result;
	}

	public static final synchronized boolean isInitialized() {
		return initialized;
	}

	public static final synchronized String getCacheDir() {
		// Return the cached cache directory.  When no writable
		// directory is available `cacheDir` will be null.  The
		// directory path ends with a separator.
		return cacheDir;
	}

	static final synchronized ContentResolver getContentResolver() {
        return appContext.getContentResolver();
	}

	static final synchronized PackageManager getPackageManager() {
        return packageManager;
	}

	static final synchronized Bitmap getDefaultIcon() {
        return defaultIcon;
	}

	static final synchronized long getMaxCacheBytes() {
        return maxCacheBytes;
	}

	static final synchronized int getFrameCount() {
		return frameCount;
	}

	static final synchronized int getFrameDelay() {
		return frameDelay;
	}

	static final synchronized int getCacheSize() {
		return cacheSize;
	}

	static final synchronized int getThumbWidth() {
        return thumbWidth;
	}

	static final synchronized double getScaleX() {
        return scaleX;
	}

	static final synchronized int getThumbHeight() {
        return thumbHeight;
	}

	static final synchronized double getScaleY() {
        return scaleY;
	}

	// Check preference 'cfg_thumb_show' (default true)
	static final boolean isThumbShown() {
		return Preferences.getBoolean(getAppContext(), "cfg_thumb_show", true);
	}

	// Check preference 'cfg_thumb_anim' (default true)
	static final boolean isAnimated() {
		return Preferences.getBoolean(getAppContext(), "cfg_thumb_anim", true);
	}

	// Check preference 'cfg_thumb_delay' (default 1000)
	static final int getDelay() {
		return Preferences.getParsedInt(getAppContext(), "cfg_thumb_delay", "1000");
	}

	static final File getCacheDirFile() {
		return new File(getCacheDir());
	}

	private static synchronized Context getAppContext() {
		return appContext;
	}
}

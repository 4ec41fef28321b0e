/*
 * Keeps a synchronized table from location keys to storage paths, plus a set of mounted volume
 * paths. The static block fills the fixed entries, probing candidate external card paths by
 * comparing disk space with the primary storage. initialize adds app-private folders from a
 * Context and reads volume paths from StorageManager by reflection. Storage classes read entries
 * through getLocation, and keys filled by initialize return null until it has run.
 */
package it.medieval.castle.filesystem.local;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import it.medieval.castle.cache.VfsPath;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Resolves and caches the paths of the known storage locations.
 */
public final class StorageLocations {
	/**
	 * Filled only by initialize, so it stays empty until then.
	 */
	private static final HashSet mountedVolumes = new HashSet();
	/**
	 * A plain HashMap, guarded by synchronizing on itself in getLocation and initialize.
	 */
	private static final HashMap locations = new HashMap();
	
	static {
		locations.put("\ufdd0shd-sys", File.separator);
		locations.put("\ufdd0shd-int", getInternalRoot());
		// The first external candidate is external_sd under the primary root, kept only if it
		// looks like a separate volume. Otherwise two fixed paths are tried in turn, and the last
		// one is kept even without a check.
		locations.put("\ufdd0shd-ext", new StringBuilder(String.valueOf(getInternalRoot())).append("/external_sd").toString());
		
		if (!isSeparateVolume((String) locations.get("\ufdd0shd-ext"))) {
			locations.put("\ufdd0shd-ext", "storage/sdcard_ext");
			if (!isSeparateVolume((String) locations.get("\ufdd0shd-ext"))) {
				locations.put("\ufdd0shd-ext", "storage/extSdCard");
			}
		}
		locations.put("\ufdd0rem-msd", "Removable/MicroSD");
		locations.put("\ufdd0rem-usb", "Removable/USBdisk1");
		locations.put("\ufdd0rem-sd", "Removable/SD");
	}
	
	/**
	 * Retrieve the cached path of the storage location with the supplied key.
	 */
	public static final String getLocation(final String name) {
		synchronized (locations) {
			return (String) locations.get(name);
		}
	}
	
	/**
	 * Initialize all Android's internal folders paths, then cache those paths themselves.
	 */
	public static final void initialize(final Context context) {
		// Initialize application private folders
		if (context != null) {
			synchronized (locations) {
				final Resources res = context.getResources();
				// Application name, with a built-in fallback
				final String appName = res == null ? "CASTLE File Manager" : res.getString(2131297234);
				File folder = null;
				
				// Get Android's private external and internal folder
				if ((folder = context.getExternalFilesDir(null)) != null) {
					locations.put("\ufdd0files_ext", VfsPath.normalize(folder.getPath()));
				}
	            if ((folder = context.getExternalCacheDir()) != null) {
	            	locations.put("\ufdd0cache_ext", VfsPath.normalize(folder.getPath()));
	            }
	            if ((folder = context.getCacheDir()) != null) {
	            	locations.put("\ufdd0cache_int", VfsPath.normalize(folder.getPath()));
	            }
	            
	            // Get Android's standard folders
	            if ((folder = context.getExternalFilesDir(Environment.DIRECTORY_DCIM)) != null) {
	            	locations.put("\ufdd0thumb_ext", VfsPath.normalize(folder.getPath()));
	            }
	            if ((folder = context.getDir(Environment.DIRECTORY_DCIM, Context.MODE_PRIVATE)) != null) {
	            	locations.put("\ufdd0thumb_int", VfsPath.normalize(folder.getPath()));
	            }
	            if ((folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)) != null) {
	            	final VfsPath path = new VfsPath(folder.getPath());
	            	// Picture and movie entries get the app name as an extra segment; all other
	            	// entries use the folder as is.
	            	path.appendSegment(appName);
	            	locations.put("\ufdd0image_ext", path.getPath());
	            }
	            if ((folder = context.getDir(Environment.DIRECTORY_PICTURES, Context.MODE_PRIVATE)) != null) {
	            	final VfsPath path = new VfsPath(folder.getPath());
	            	path.appendSegment(appName);
	            	locations.put("\ufdd0image_int", path.getPath());
	            }
	            if ((folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)) != null) {
	            	locations.put("\ufdd0music_ext", VfsPath.normalize(folder.getPath()));
	            }
	            if ((folder = context.getDir(Environment.DIRECTORY_MUSIC, Context.MODE_PRIVATE)) != null) {
	            	locations.put("\ufdd0music_int", VfsPath.normalize(folder.getPath()));
	            }
	            if ((folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)) != null) {
	            	final VfsPath path = new VfsPath(folder.getPath());
	            	path.appendSegment(appName);
	            	locations.put("\ufdd0video_ext", path.getPath());
	            }
	            if ((folder = context.getDir(Environment.DIRECTORY_MOVIES, Context.MODE_PRIVATE)) != null) {
	            	final VfsPath path = new VfsPath(folder.getPath());
	            	path.appendSegment(appName);
	            	locations.put("\ufdd0video_int", path.getPath());
	            }
			}
		}
		
		// Detect mounted storage locations
		if (context != null) synchronized (mountedVolumes) {
			try {
				final Class storageManager = Class.forName("android.os.storage.StorageManager");
				// getVolumePaths is not public API, so it is looked up by reflection and made
				// accessible. Any failure falls back to the primary root alone.
				final Method getPaths = storageManager.getDeclaredMethod("getVolumePaths");
				
				// Retrieve and store all mounted volume paths from StorageManager itself
				getPaths.setAccessible(true);
				for (String path : (String[]) getPaths.invoke(context.getSystemService(Context.STORAGE_SERVICE))) {
					mountedVolumes.add(VfsPath.normalize(path));
				}
			}
			catch (Throwable e) {
				mountedVolumes.add(getInternalRoot()); // Fall back to the primary storage root
			}
		}
	}
	
	public static final String[] getMountedVolumes() {
		synchronized (mountedVolumes) {
			// Returns a snapshot array, so callers can iterate it without holding the lock.
			return (String[]) mountedVolumes.toArray(new String[0]);
		}
	}
	
	public static final VfsPath toFilePath(final String name) {
		return new VfsPath(getLocation(name));
	}
	
	private static final String getInternalRoot() {
		File file;
		// Falls back to a fixed relative path when no external storage directory is reported.
		return (file = Environment.getExternalStorageDirectory()) != null ? VfsPath.normalize(file.toString()) : "storage/sdcard0";
	}

	private static final boolean isSeparateVolume(final String path) {
		boolean result = false;
		
		try {
			final File test = new File(path);
			final File dflt = new File(getInternalRoot());
			// A path counts as separate only if it exists and differs from the primary root in
			// total, free or usable space. A folder on the same volume reports equal figures and
			// fails the test, and errors also count as not separate.
			if (test.exists() && ((test.getTotalSpace() != dflt.getTotalSpace()) || (test.getFreeSpace() != dflt.getFreeSpace()) || (test.getUsableSpace() != dflt.getUsableSpace()))) {
				result = true;
			}
		}
		catch (Throwable e) {
			// Path not accessible
		}
		return result;
	}
}

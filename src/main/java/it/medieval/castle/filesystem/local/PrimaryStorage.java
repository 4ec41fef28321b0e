package it.medieval.castle.filesystem.local;

import android.os.Build;
import android.os.Environment;

import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.file.PathResolver;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.File;
import java.util.ArrayList;

/**
 * Rooted at the system root. The storage locations, proc, sys and dev are passed as names to hide
 * from it.
 */
public final class PrimaryStorage extends LocalFileSystem {
	// Known aliases of the primary external storage folder
	private final static String[] knownPaths = { "/sdcard/", "/mnt/sdcard/", "/storage/sdcard0/" };
	private final static String[] hiddenNames;
	private final static String[] mountedPaths = new String[knownPaths.length];
	
	static {
		final ArrayList names = new ArrayList();

		// Add known storage location names
		names.add(StorageLocations.getLocation("\ufdd0rem-sd"));
		names.add(StorageLocations.getLocation("\ufdd0rem-msd"));
		names.add(StorageLocations.getLocation("\ufdd0rem-usb"));
		names.add(StorageLocations.getLocation("\ufdd0shd-ext"));
		names.add(StorageLocations.getLocation("\ufdd0shd-int"));

		// Add known system folders names
		names.add("proc");
		names.add("sys");
		names.add("dev");

		// Add the canonical paths of all aliases of the sdcard
		if (Build.VERSION.SDK_INT >= 17) {
			for (int i = 0; i < knownPaths.length; i++) {
				try {
					final String cn = VfsPath.normalize(PathResolver.getCanonicalPath(new File(knownPaths[i])));
					
					if (!names.contains(cn)) {
						names.add(cn);
					}
					mountedPaths[i] = cn;
				}
				catch (Throwable e) {
					// Unavailable path
				}
			}
		}
		hiddenNames = (String[]) names.toArray(new String[0]);
	}
	
	public PrimaryStorage(final AggregatorFileSystem fileAggregator) {
		super(fileAggregator, StorageLocations.getLocation("\ufdd0shd-sys"), hiddenNames);
	}

	/**
	 * Maps a path under a known alias onto the external storage directory E. "/sdcard/DCIM/" gives
	 * E followed by "/DCIM/", because the substring keeps the alias's trailing slash. Returns null
	 * when nothing matches or below API 17.
	 */
	protected final static String countItems(final File file) {
		String item = null;
		
		// Map paths under an alias of the primary storage onto the external storage directory
		if ((file != null) && (Build.VERSION.SDK_INT >= 17)) {
			final String inputDir = new VfsPath(file.getPath()).toDirString();
			boolean foundPath = false;
			
			// Check the input path against the known aliases
			 for (final String knownPath : knownPaths) {
				if (inputDir.startsWith(knownPath)) {
					item = new StringBuilder(String.valueOf(VfsPath.normalize(Environment.getExternalStorageDirectory().getPath()))).append(inputDir.substring(knownPath.length() - 1)).toString();
					foundPath = true;
					break;
				}
			}
			// Compare the canonical input path with the canonical paths of the known aliases
			if (!foundPath) {
				final String inputCanon = VfsPath.normalize(PathResolver.getCanonicalPath(file));
				
				for (String mountPath : mountedPaths) {
					if ((mountPath != null) && (inputCanon.equals(mountPath) || inputCanon.startsWith(mountPath + '/'))) {
						// Canonical alias paths are stored without a trailing separator, so the
						// whole prefix is cut.
						item = new StringBuilder(String.valueOf(VfsPath.normalize(Environment.getExternalStorageDirectory().getPath()))).append(inputCanon.substring(mountPath.length())).toString();
						break;
					}
				}
			}
		}
		return item;
	}
	
	@Override
	public final String getLabel() {
		return "\ufdd0shd-sys";
	}
}

/*
 * Exposes installed Android packages from the PackageManager as a counted virtual file system of
 * three category folders. getListing returns the three categories for the root, or one
 * ApplicationFileItem per matching package for a single category. countItems stores per-folder
 * counts in the inherited counter store, and getAppLabel resolves display labels through a cache
 * shared by every instance. ApplicationFileItem calls back into these methods and reads
 * packageManager directly.
 */
package it.medieval.castle.filesystem.apk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import it.medieval.castle.cache.CountingItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.util.CancelToken;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class ApplicationFileSystem extends CountingItemAccess {
	/**
	 * Read directly by ApplicationFileItem.getChild to look up single packages.
	 */
	protected final PackageManager packageManager;
	/**
	 * Static, so a label resolved by one instance is reused by all; the synchronized Hashtable is
	 * keyed by package name.
	 */
	private static final Hashtable labelCache = new Hashtable();
	
    public ApplicationFileSystem(final AggregatorFileSystem fileAggregator, final PackageManager packageManager) {
    	super(fileAggregator);
    	this.packageManager = packageManager;
    }

    /**
     * Retrieve from the Android package manager a "end-user ready" label for the supplied ApplicationInfo object.
     */
    protected final String getAppLabel(final ApplicationInfo appInfo) {
    	String label;
    	
    	if (appInfo == null) {
    		label = "(error)";
    	}
    	else {
        	final String packageName = appInfo.packageName;
        	
        	if (packageName == null) {
        		label = "(error)";
        	}
        	else {
            	// The cache is checked first. Failed lookups are not cached, so they are retried
            	// on the next call.
            	label = (String) labelCache.get(packageName);
        		
            	if (label == null) {
                	try {
                		// Sources are tried in order: an explicit non-localized label, then the
                		// label resource read from the app's resources, then loadLabel as the
                		// fallback.
                		if (appInfo.nonLocalizedLabel != null) {
                			label = appInfo.nonLocalizedLabel.toString();
                		}
                		else if (appInfo.labelRes != 0) {
                    		label = packageManager.getResourcesForApplication(appInfo).getString(appInfo.labelRes);
                    	}
                    	else {
                    		label = appInfo.loadLabel(packageManager).toString();
                    	}
                	}
                	catch (Throwable e) {
                		label = null;
                	}
                	// Any exception or null result ends as "(error)", the same text used for a
                	// null info or a null package name.
                	if (label != null) {
                		labelCache.put(packageName, label);
                	}
                	else {
                		label = "(error)";
                	}
                }
            }
    	}
    	return label;
    }
    
    /**
     * Check if the application package defined by the supplied ApplicationInfo object should be considered as a "system application".
     */
    protected final static boolean isSystemApp(final ApplicationInfo appInfo) {
    	// Bit 1 is ApplicationInfo.FLAG_SYSTEM. A null info counts as a user app.
    	return appInfo != null ? (appInfo.flags & 1) == 1 : false;
    }

	/**
	 * Counts all items in the supplied folder name, and store result in the internal cache. If this method is called with a null or empty folder name, the root
	 * counter (the three categories) is stored.
	 */
	protected final void countItems(final String categoryName) {
    	int counter = 0;
    	
    	// A null or empty name means the root, which always holds the three categories.
    	if ((categoryName != null) && (!categoryName.isEmpty())) {
    		final List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0);
        	Integer isSystem = null;
        	
        	// Select the system flag to count, if any
        	if ("\ufdd0os-apk_system".equals(categoryName)) {
        		isSystem = 1;
        	}
        	else if ("\ufdd0os-apk_user".equals(categoryName)) {
        		isSystem = 0;
        	}
        	if (isSystem != null) {
        		for (final ApplicationInfo appInfo : packageList) {
        			// The system bit is compared with 1 or 0; for example, a user app with the bit
        			// clear matches 0, so it counts for the user category.
        			if ((appInfo.flags & 1) == isSystem.intValue()) {
            			++counter;
        			}
        		}
        		packageList.clear();
        		System.gc();
        	}
        	else {
        		// The all category, or any other non-empty name, counts every installed package.
        		counter = packageList.size();
        	}
    	}
    	else {
    		counter = 3;
    	}
    	// Stored under the name as given. ApplicationFileItem.getExtra reads it back using the
    	// normalized label.
    	setCounter(categoryName, counter);
    }

	@Override
	public final String getLabel() {
		return "\ufdd0os-apk";
	}

	@Override
	protected final FileItem getRoot() {
		// Each call builds a new root item, which also recounts the root.
		return new ApplicationFileItem(this);
	}

	protected final ItemList getListing(final VfsPath path, final CancelToken cancelToken) {
		final ItemList list;
		
		// An empty path gives the root listing of the three fixed categories, and each category
		// constructor recounts its own category.
		if (VfsPath.isNullOrEmpty(path)) {
			countItems("");
			list =  new ItemList();
			list.add(new ApplicationFileItem(this, "\ufdd0os-apk_all"));
			list.add(new ApplicationFileItem(this, "\ufdd0os-apk_user"));
			list.add(new ApplicationFileItem(this, "\ufdd0os-apk_system"));
		}
		else {
			final String[] segments = path.getSegments();
			final String folderName;
			boolean exists = false;
			
			// Only one-segment paths can be listed; deeper paths, such as package items, throw.
			if ((segments == null) || (segments.length != 1) || (segments[0] == null)) {
				throw rethrow(new Exception(new StringBuilder("ApplicationFileSystem::getListing> Input folder \"").append(path.toDirString()).append("\" is not supported.").toString()));
			}
			folderName = segments[0];
			exists |= "\ufdd0os-apk_all".equals(folderName);
			exists |= "\ufdd0os-apk_user".equals(folderName);
			exists |= "\ufdd0os-apk_system".equals(folderName);
			
			if (exists) {
		    	final List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0);
				
		    	if (packageList != null) {
		    		final Iterator<ApplicationInfo> iterator = packageList.iterator();
		    		final VfsPath sharedPath = path.copy();
		    		
		    		list = new ItemList();
		    		// Refreshes this folder's counter before the listing is built.
		    		countItems(path.getPath());
		            
		    		// Cancellation stops the loop and returns the partial list built so far.
		    		while (iterator.hasNext() && (!CancelToken.isCancelledSafely(cancelToken))) {
		    			final ApplicationInfo appInfo = iterator.next();
		    			
		    			// Check if this APK is "user" or "system", and eventually skip accordingly
		    			if ("\ufdd0os-apk_user".equals(folderName) || "\ufdd0os-apk_system".equals(folderName)) {
		    				final boolean isUser = "\ufdd0os-apk_user".equals(folderName);
		    				final boolean appIsSystem = isSystemApp(appInfo);
		    				
		    				// Skips system apps in the user folder and user apps in the system
		    				// folder; the all folder keeps every package.
		    				if ((isUser && appIsSystem) || (!isUser && (!appIsSystem))) {
		    					continue;
		    				}
		    			}
		    			// Create merged item
		    			list.add(new ApplicationFileItem(this, sharedPath, getAppLabel(appInfo), appInfo.packageName, appInfo.sourceDir));
		    		}
		    		packageList.clear();
		    		System.gc();
		    	}
		    	else {
		    		// A null package list gives a null listing rather than an empty one.
		    		list = null;
		    	}
			}
			else {
				throw rethrow(new Exception(new StringBuilder("ApplicationFileSystem::getListing> Input folder \"").append(path.toDirString()).append("\" does not exists.").toString()));
			}
		}
		return list;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The unchecked cast erases to Throwable, so checked exceptions escape getListing
		// undeclared.
		throw (T) thrown;
	}
}

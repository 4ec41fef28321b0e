/*
 * Keeps MediaStore's image, audio and video tables in step with deletions and renames done on
 * disk. init stores the application context and the mounted volume roots, and must run before
 * either operation, since mapForPath reads those roots to choose between external and internal
 * content URIs. Single files are handled only when their source type belongs to a hot media
 * category, and only in tables whose category matches. Directories touch every table of the chosen
 * set and match rows by path prefix. Provider errors are swallowed per table, so each operation
 * does as much as it can.
 */
package it.medieval.castle.file;

import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.filesystem.local.StorageLocations;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

public final class MediaStoreHelper
{
	/**
	 * Read only through the synchronized getter, which shares its lock with init.
	 */
	private static android.content.Context appContext;
	
	private static final synchronized android.content.Context getContext()
	{
		return MediaStoreHelper.appContext;
	}
	
	/** Appends PARAM_DELETE_DATA=false when MediaStore exposes that parameter. **/
	
	public static final android.net.Uri withDeleteDataDisabled(final android.net.Uri uri)
	{
		return ( uri != null && MediaStoreHelper.deleteDataParam != null ) ? uri.buildUpon().appendQueryParameter(MediaStoreHelper.deleteDataParam,"false").build() : uri;
	}
	
	private static String[] storageRoots;
	
	private static final java.util.HashMap<android.net.Uri,HotCategory> internalUriTypes,externalUriTypes;
	
	static
	{
		(internalUriTypes = new java.util.HashMap<android.net.Uri,HotCategory>()).put(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI,HotCategory.HOT_IMAGE);
		internalUriTypes.put(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI,HotCategory.HOT_AUDIO);
		internalUriTypes.put(android.provider.MediaStore.Video.Media.INTERNAL_CONTENT_URI,HotCategory.HOT_VIDEO);
	
		(externalUriTypes = new java.util.HashMap<android.net.Uri,HotCategory>()).put(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,HotCategory.HOT_IMAGE);
		externalUriTypes.put(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,HotCategory.HOT_AUDIO);
		externalUriTypes.put(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,HotCategory.HOT_VIDEO);
	}
	
	/**
	 * Read by reflection with access forced; any failure leaves it null, and
	 * withDeleteDataDisabled then returns the URI unchanged.
	 */
	private static final String deleteDataParam;
	
	static
	{
		String tmp = null;
		try {
			final java.lang.reflect.Field f = java.lang.Class.forName("android.provider.MediaStore").getDeclaredField("PARAM_DELETE_DATA");
			f.setAccessible(true);
			tmp = (String)f.get(null);
		} catch(final java.lang.Throwable thr) { /** No such param **/ }
		deleteDataParam = tmp;
	}

	private static final synchronized java.util.HashMap<android.net.Uri,HotCategory> mapForPath(final String path)
	{
		// Roots carry slashes on both sides, so a root "/sdcard/" matches "/sdcard/a.jpg" but not
		// "/sdcardx/a.jpg".
		for(final String root : MediaStoreHelper.storageRoots)
			if(path.startsWith(root))
				return MediaStoreHelper.externalUriTypes;
		return MediaStoreHelper.internalUriTypes;
	}
	
	private static final void applyBatchSafely(final android.content.ContentResolver resolver,final java.util.ArrayList<android.content.ContentProviderOperation> query)
	{
		try {
			
			// Any failure discards the whole batch silently.
			resolver.applyBatch(android.provider.MediaStore.AUTHORITY,query);
			
		} catch(final java.lang.Throwable thr) {
			//EMPTY RUN
		} finally {
			// Clearing in finally lets moveMedia keep filling the same list after every flush,
			// whether or not the batch succeeded.
			query.clear();
		}
	}
	
	public static final synchronized void init(final android.content.Context context)
	{
		if(context != null)
			MediaStoreHelper.appContext = context.getApplicationContext();
		
		MediaStoreHelper.storageRoots = StorageLocations.getMountedVolumes();
		
		// Wraps each root in slashes, turning a volume "sdcard" into "/sdcard/" for the prefix
		// tests in mapForPath.
		for(int i = 0;i < MediaStoreHelper.storageRoots.length;++i)
			MediaStoreHelper.storageRoots[i] = '/' + MediaStoreHelper.storageRoots[i] + '/';
	}
	
	/** deleting tasks **/
	
	public static final void deleteMedia(final FileItem item,final String path)
	{
		// Directories skip the hot-storage check and have their rows removed from every table.
		final boolean f = item.getType().isContainer();
		final TreePath lctn;
		
		if(!f)
		{
			lctn = item.getSourceType();
			if(!MediaStoreHelper.isHotStorage(lctn))
				return;
		} else
			lctn = null;
		
		//--
		
		final android.content.Context ctx = MediaStoreHelper.getContext();
		if(ctx != null)
		{		
			final android.content.ContentResolver resolver = ctx.getContentResolver();
			if(resolver != null)
			{
				final String query;
				final String[] queryArgs;
				final VfsPath preparedPath = new VfsPath(path);
				
				if(f)
				{
					query = "(" + android.provider.MediaStore.MediaColumns.DATA + " GLOB ?)";
					// GLOB on the escaped directory string plus "*" matches every row stored below
					// that directory.
					queryArgs = new String[]{ MediaUtils.escapeWildcards(preparedPath.toDirString()) + "*" };
				} else {
					query = "(" + android.provider.MediaStore.MediaColumns.DATA + " = ?)";
					queryArgs = new String[]{ preparedPath.toLeadingSlashString() };
				}
				
				//--
				
				for(final java.util.Map.Entry<android.net.Uri,HotCategory> entry : MediaStoreHelper.mapForPath(path).entrySet())
				{
					try {
					
						// Directories delete from every table, while a file deletes only from
						// tables whose category its source type matches.
						if(f || ResourceCache.getInstance().matchesHotType(lctn,entry.getValue()))
							resolver.delete(MediaStoreHelper.withDeleteDataDisabled(entry.getKey()),query,queryArgs);
						
					} catch(final java.lang.Throwable thr) {
						//EMPTY RUN
					}
				}
			}
		}
	}
	
	/** renaming tasks **/
	
	public static final void moveMedia(final FileItem item,final String oldPath,final String newPath)
	{
		android.database.Cursor cr = null;
		final boolean f = item.getType().isContainer();
		final TreePath lctn;
		
		if(!f)
		{
			lctn = item.getSourceType();
			if(!MediaStoreHelper.isHotStorage(lctn))
				return;
		} else
			lctn = null;
		
		//--
		
		final android.content.Context ctx = MediaStoreHelper.getContext();
		if(ctx != null)
		{
			final android.content.ContentResolver resolver = ctx.getContentResolver();
			if(resolver != null)
			{
				final java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<android.content.ContentProviderOperation>();
				final VfsPath oldVfsPath = new VfsPath(oldPath),newVfsPath = new VfsPath(newPath);
					
				final String origin,replacement,query;
				final String[] queryArgs;
				if(f)
				{
					origin = oldVfsPath.toDirString();
					replacement = newVfsPath.toDirString();
					query = "(" + android.provider.MediaStore.MediaColumns.DATA + " GLOB ?)";
					queryArgs = new String[]{ MediaUtils.escapeWildcards(origin) + "*" };
				} else {
					origin = oldVfsPath.toLeadingSlashString();
					replacement = newVfsPath.toLeadingSlashString();
					query = "(" + android.provider.MediaStore.MediaColumns.DATA + " = ?)";
					queryArgs = new String[]{ origin };
				}
				
				// Every matched row starts with origin, so its suffix after oplen characters is
				// appended to replacement.
				final int oplen = origin.length();
			
				//--
				
				for(final java.util.Map.Entry<android.net.Uri,HotCategory> entry : MediaStoreHelper.mapForPath(oldPath).entrySet())
				{
					try {
					
						if(!f && !ResourceCache.getInstance().matchesHotType(lctn,entry.getValue()))
							continue;
						
						cr = resolver.query(entry.getKey(),new String[]{ android.provider.MediaStore.MediaColumns._ID,android.provider.MediaStore.MediaColumns.DATA },query,queryArgs,null);
						if(cr.moveToFirst())
						{
							do {
								
								String mid = cr.getString(0);
								String mpath = cr.getString(1);
								
								// Example: with origin "/a/b/" and replacement "/a/c/", a row
								// stored as "/a/b/x.jpg" becomes "/a/c/x.jpg". The update selects
								// the row by its _ID.
								ops.add(android.content.ContentProviderOperation.newUpdate(entry.getKey()).withSelection(android.provider.MediaStore.MediaColumns._ID + '=' + mid,null).withValue(android.provider.MediaStore.MediaColumns.DATA,replacement + mpath.substring(oplen)).build());
								
								// Flushes every 100 queued updates to keep batches bounded; the
								// remainder is applied after all tables are scanned.
								if(ops.size() >= 100)
									MediaStoreHelper.applyBatchSafely(resolver,ops);
							} while (cr.moveToNext());
						}
					
					} catch(final java.lang.Throwable thr) {
						//EMPTY RUN
					} finally {
						// Closing in finally and clearing the variable keeps a failed table from
						// leaking its cursor into the next iteration.
						MediaUtils.closeCursor(cr);
						cr = null;
					}
				}
				
				//--
				
				if(!ops.isEmpty())
					MediaStoreHelper.applyBatchSafely(resolver,ops);
			}
		}
	}
	
	/**
	 * True when the source type matches at least one of image, audio or video.
	 */
	private static final boolean isHotStorage(final TreePath lctn) { return ResourceCache.getInstance().matchesAnyHotType(lctn,java.util.EnumSet.of(HotCategory.HOT_IMAGE,HotCategory.HOT_AUDIO,HotCategory.HOT_VIDEO)); }
}

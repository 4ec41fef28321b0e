package it.medieval.castle.media.keys;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.MediaStore;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.cache.ContentQuery;
import it.medieval.castle.cache.CountingItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.file.MediaStoreHelper;
import it.medieval.castle.file.PathResolver;

import java.io.File;
import java.util.ArrayList;

/**
 * Class containing the basics about using the Media API to expose
 * MediaStore content as FileItems.
 * 
 */
public abstract class MediaStoreBase extends CountingItemAccess
{
    /**
     * The resolver to use to access the Media API.
     * 
     */
    private final ContentResolver resolver;
    
    /**
     * Creates a new API CountingItemAccess to access the Media API database.
     * 
     * @param system A reference to the fake FileSystem where we are adding this data structure.
     * @param c the Application context (must be non-null).
     * 
     */
    public MediaStoreBase(final AggregatorFileSystem system, final Context c)
    {
        super(system);
        
        // The resolver is taken once from the context and reused for every query, update and
        // delete.
        this.resolver = c.getContentResolver();
    }
    
    /**
     * Used to perform the Media items seek given the source and
     * the position that we want to be located.
     * 
     * @param column true if the returned Cursor must contain only the first queried column.
     * @param source the source that we want to be found.
     * @param location the location of the item (if null any location is fine).
     * @param child the child source that we want to be found.
     * @param c the CancelToken used to cancel the operation (can be null).
     * 
     */
    private final Cursor queryCursor(final boolean column, final String source, final MediaKey location, final MediaKey child, final CancelToken c)
    {
        // The query object is registered with the token so that a cancel can reach it while
        // queries run. The finally block unregisters it on every exit.
        final ContentQuery ret = new ContentQuery(this.resolver);
        
        // Use the new listener.
        final boolean list = CancelToken.addListenerSafely(c, ret);
        
        try
        {
            // Select the parameters and columns based on the parameters
            // of this method.
            final Uri[] uris = this.getUris(source, location);
            final String[] cols = this.getProjection(source, location);
            final Where wh = Where.whereKeys(cols, location, child);
            
            // Use an ArrayList to queue all the Cursors, we then create
            // the final object.
            final ArrayList<Cursor> cs = new ArrayList<Cursor>();
            
            // For every available URI to use, we query it and save the
            // information inside in the Cursor list.
            for (int i = 0; i < uris.length; i++)
            {
                // A cancel stops querying the remaining URIs, but the cursors already opened are
                // still returned.
                if (wh.matches(i) && !CancelToken.isCancelledSafely(c))
                {
                    // Ensure that, if any error occur, we close the Cursor list.
                    try
                    {
                        // Build the cursor.
                        final String[] com = prependSourceIndex(i, (column ? pickColumn(cols, 0) : cols));
                        // Column 0 of every row is the literal URI index aliased as source_index.
                        // This lets a merged cursor show which URI each row came from, and the
                        // entry parsers read it as the category. With column set, the projection
                        // is only that index plus cols[0].
                        final Cursor rs = ret.query(uris[i], com, wh.sql, null);
                        
                        if (rs != null)
                        {
                            // Save the cursor.
                            cs.add(rs);
                        }
                    }
                    catch (final Exception e)
                    {
                        // Ensure all the objects present inside the list will be closed.
                        MediaUtils.closeAll(cs);
                        // The cursors gathered so far are closed before the failure is rethrown,
                        // so a failing URI does not leak the earlier ones.
                        throw e;
                    }
                }
            }
            
            // Return a cursor.
            return (cs.size() == 1 ? cs.get(0) : new MergeCursor(cs.toArray(new Cursor[0])));
        }
        finally
        {
            // If we have added the listener into the CancelToken, we have to remove it.
            if (list)
            {
                c.removeListener(ret);
            }
        }
    }
    
    /**
     * Used to perform a distinct query of the given source.
     * 
     * @param column true if the returned Cursor must contain only the second queried column.
     * @param source the source that we want to be found.
     * @param category the location to search.
     * @param c the CancelToken used to cancel the operation (can be null).
     * 
     */
    private final Cursor queryDistinctCursor(final boolean column, final String source, final MediaKey category, final CancelToken c)
    {
        final ContentQuery ret = new ContentQuery(this.resolver);
        
        // Use the new listener.
        final boolean list = CancelToken.addListenerSafely(c, ret);
        
        try
        {
            // Select the parameters and columns based on the parameters
            // of this method.
            final Uri[] uris = this.getUris(source, null);
            // Distinct queries use the source column names rather than the projection. With column
            // set, only the index and cols[1] are kept.
            final String[] cols = this.getColumnNames(source);
            final Where wh = Where.whereKeys(cols, category, null);
            
            // Use an ArrayList to queue all the Cursors, we then create
            // the final object.
            final ArrayList<Cursor> cs = new ArrayList<Cursor>();
            
            // For every available URI to use, we query it and save the
            // information inside in the Cursor list.
            for (int i = 0; i < uris.length; i++)
            {
                if (wh.matches(i) && !CancelToken.isCancelledSafely(c))
                {
                    // Ensure that, if any error occur, we close the Cursor list.
                    try
                    {
                        // Build the cursor.
                        final String[] com = prependSourceIndex(i, (column ? pickColumn(cols, 1) : cols));
                        // Distinct rows are requested through the distinct=1 query parameter on
                        // each URI.
                        final Cursor rs = ret.query(uris[i].buildUpon().appendQueryParameter("distinct", "1").build(), com, wh.sql, null);
                        
                        if (rs != null)
                        {
                            // Save the cursor.
                            cs.add(rs);
                        }
                    }
                    catch (final Exception e)
                    {
                        // Ensure all the objects present inside the list will be closed.
                        MediaUtils.closeAll(cs);
                        throw e;
                    }
                }
            }
            
            // Return a cursor.
            return (cs.size() == 1 ? cs.get(0) : new MergeCursor(cs.toArray(new Cursor[0])));
        }
        finally
        {
            // If we have added the listener into the CancelToken, we have to remove it.
            if (list)
            {
                c.removeListener(ret);
            }
        }
    }
    
    /**
     * Builds an ItemList with the up-level item followed by the items
     * created parsing the Cursor data. The Cursor is closed.
     * 
     * @param data the Cursor to parse.
     * @param source the (logical) source that contains this list of items.
     * @param location the location where our item are located.
     * @param c the CancelToken to use to cancel this operation.
     * 
     */
    private final ItemList buildListing(final Cursor data, final String source, final MediaKey location, final CancelToken c)
    {
        // Allocate a new list for the output.
        final ItemList ret = new ItemList();
        
        // The up-level item, when there is one, is always element 0. A cancel ends the loop early
        // and returns a partial list. The cursor is closed even if createItem throws.
        final FileItem upper = this.createItemAt(location);
        
        if (upper != null)
        {
            // Add the up-level.
            ret.add(upper);
        }
        
        // Add the children, all of them.
        if (data != null)
        {
            try
            {
                if (!CancelToken.isCancelledSafely(c) && data.moveToFirst())
                {
                    do
                    {
                        // Create a new item from the actual position of this Cursor.
                        ret.add(this.createItem(data, source, location));
                        
                    } while (!CancelToken.isCancelledSafely(c) && data.moveToNext());
                }
            }
            finally
            {
                MediaUtils.closeCursor(data);
            }
        }
        
        return ret;
    }
    
    /**
     * Used to include the source_index column as first column of the projection.
     * 
     */
    private static final String[] prependSourceIndex(final int index, final String[] columns)
    {
        // Example: index 2 with {"_id","bucket_id"} gives {"2 source_index","_id","bucket_id"}.
        // Every original column moves one place to the right.
        final int cl = columns.length;
        final String[] ret = new String[cl + 1];
        
        // Copy the original columns after the first element.
        System.arraycopy(columns, 0, ret, 1, cl);
        
        // Add the sourceIndex.
        ret[0] = Integer.toString(index) + " source_index";
        
        // Return the final string.
        return ret;
    }
    
    /**
     * Returns a projection with only the given column.
     * 
     */
    private static final String[] pickColumn(final String[] columns, final int index)
    {
        // The index must be inside the array. queryCursor asks for 0 and queryDistinctCursor asks
        // for 1.
        return new String[]{ columns[index] };
    }
    
    /**
     * Used to count the number of children of the given source.
     * 
     * @param source the source where to count the items.
     * @param location the location of the items (save counter for a particular location).
     * @return the count, -1 on failure.
     * 
     */
    private final int countChildren(final String source, final MediaKey location)
    {
        // The root count needs no query. A subclass that returns true from supportsRoots must also
        // return non-null root names, because of the .length here.
        if (source == null && this.supportsRoots())
        {
            // Return the number of root directories.
            return this.getRootNames().length;
        }
        else
        {
            Cursor c = null;
            
            if (location != null)
            {
                int ret = -1;
                
                // Any Throwable is swallowed, and the count stays -1.
                try
                {
                    // Count the number of items.
                    c = this.queryCursor(true, source, location, null, null);
                    
                    // Get the count, few data is transferred.
                    ret = c.getCount();
                }
                catch (final Throwable lol) {}
                finally
                {
                    // Close the cursor.
                    MediaUtils.closeCursor(c);
                }
                
                // Return the count.
                return ret;
            }
            else
            {
                int ret = -1;
                
                try
                {
                    // The early return inside the try skips the -1, but the finally block still
                    // closes the cursor.
                    c = this.queryDistinctCursor(true, source, null, null);
                    
                    // Return the number of items present in this source, plus
                    // one when roots aren't supported.
                    return (c.getCount() + (this.supportsRoots() ? 0 : 1));
                }
                catch (final Throwable lol) {}
                finally
                {
                    // Close the cursor.
                    MediaUtils.closeCursor(c);
                }
                
                // No return was executed in the try block, return failure.
                return ret;
            }
        }
    }
    
    /**
     * Builds the key used for the counter of the given source and location.
     * 
     */
    private static final String buildQueryPath(final String source, final MediaKey loc)
    {
        // The location is appended only after a non-null source. Every location under a null
        // source therefore shares the key of the null source, which is also the key clearCount
        // uses.
        final VfsPath ret = new VfsPath(source);
        
        if (source != null && loc != null)
        {
            ret.appendSegment(loc.toString());
        }
        
        return ret.getPath();
    }
    
    /**
     * Creates the bucket location for the given category and id.
     * 
     */
    protected abstract MediaKey createLocation(final int category, final long id);
    
    /**
     * Creates an item from the current row of the Cursor (or from the source only
     * when the Cursor is null).
     * 
     */
    protected abstract FileItem createItem(final Cursor data, final String source, final MediaKey location);
    
    /**
     * Finds the item at the given source, location and child.
     * 
     */
    protected final FileItem findItem(final String source, final MediaKey location, final MediaKey child, final CancelToken c)
    {
        Cursor seek = null;
        
        if (location == null && child == null)
        {
            // With no locations, a null source, or any source on a store without roots, is the
            // store root. A source that is not listed as a root yields null.
            if (source == null || !this.supportsRoots())
            {
                // This is the top level FileItem.
                return this.getRoot();
            }
            else if (this.isListedRoot(source))
            {
                // This is a location but not a leaf.
                return this.createItem(null, source, null);
            }
            else
            {
                // Not a listed root.
                return null;
            }
        }
        else if (child == null)
        {
            // An all-covering bucket without a file key maps to the up-level item of the null
            // location.
            if (location.isAll())
            {
                // Just return the up level.
                return this.createItemAt(null);
            }
            
            try
            {
                // Search the items in the media.
                seek = this.queryDistinctCursor(false, source, location, c);
                
                if (seek != null)
                {
                    // createItem must read all it needs from this row, because the cursor is
                    // closed as soon as the method returns.
                    if (!CancelToken.isCancelledSafely(c) && seek.moveToFirst())
                    {
                        // We can construct a valid FileItem with this information.
                        return this.createItem(seek, source, null);
                    }
                }
            }
            finally
            {
                // Try to close the cursor is successfully returned from the query.
                MediaUtils.closeCursor(seek);
            }
            
            // Nothing found.
            return null;
        }
        else
        {
            // We need both source and location
            MediaKey src = location;
            
            // Without a location, use the root location.
            if (src == null)
            {
                // When only the file key is known, it is looked up under the root location.
                src = this.getRootLocation();
            }
            
            // A child of another kind can't be inside a specific location.
            if (!src.isAll() && src.kind != child.kind)
            {
                return null;
            }
            
            // The file is built with the effective location, so a null location becomes the root
            // location here.
            try
            {
                // Search the items in the media.
                seek = this.queryCursor(false, source, src, child, c);
                
                if (seek != null)
                {
                    if (!CancelToken.isCancelledSafely(c) && seek.moveToFirst())
                    {
                        // We can construct a valid FileItem with this information.
                        return this.createItem(seek, source, src);
                    }
                }
            }
            finally
            {
                // Try to close the cursor is successfully returned from the query.
                MediaUtils.closeCursor(seek);
            }
            
            // Nothing found.
            return null;
        }
    }
    
    /**
     * Lists the items of the given source and location.
     * 
     */
    protected final ItemList listItems(final String source, final MediaKey location, final CancelToken c)
    {
        // Save the children count.
        this.saveCount(source, location);
        
        // With roots, a null source lists one volume item per root name. createItem receives no
        // cursor for these.
        if (source == null && this.supportsRoots())
        {
            // Build the table of all the roots if needed.
            final ItemList ret = new ItemList();
            
            final String[] names = this.getRootNames();
            final int cl = names.length;
            
            // Add to the output list.
            for (int i = 0; i < cl; i++)
            {
                ret.add(this.createItem(null, names[i], null));
            }
            
            return ret;
        }
        else
        {
            if (location != null)
            {
                // This is an internal path, we must query all the columns for a path.
                return this.buildListing(this.queryCursor(false, source, location, null, c), source, location, c);
            }
            else
            {
                // List all the distinct locations of the source.
                return this.buildListing(this.queryDistinctCursor(false, source, null, c), source, null, c);
            }
        }
    }
    
    /**
     * Returns the saved counter for the given source and location.
     * 
     */
    protected final Integer queryCount(final String source, final MediaKey location)
    {
        // The key must match the one saveCount builds, or the saved count is never found.
        return this.getCounter(MediaStoreBase.buildQueryPath(source, location));
    }
    
    /**
     * Returns the content URI of the given key, or null.
     * 
     */
    protected final String getUri(final MediaKey key)
    {
        if (key != null)
        {
            final Uri[] uris = this.getUris(null, null);
            
            // The key's kind indexes the URIs of getUris(null, null), and a kind outside that
            // range gives null. Example: kind 1 and id 42 give uris[1] with "/42" appended.
            if (uris != null && key.kind >= 0 && key.kind < uris.length)
            {
                return ContentUris.withAppendedId(uris[key.kind], key.id).toString();
            }
        }
        
        return null;
    }
    
    /**
     * Tells if the store has any row for the given source, location and child.
     * 
     */
    protected final boolean hasItems(final String source, final MediaKey location, final MediaKey child)
    {
        Cursor c = null;
        
        try
        {
            // A file key needs a row query, while a bucket or source alone uses the distinct
            // query.
            if (child != null)
            {
                c = this.queryCursor(true, source, location, child, null);
            }
            else
            {
                c = this.queryDistinctCursor(true, source, location, null);
            }
            
            // We always produce a Cursor.
            return (c.getCount() > 0);
        }
        catch (final Throwable lol) {}
        finally
        {
            MediaUtils.closeCursor(c);
        }
        
        // A problem occurred, we don't have results.
        return false;
    }
    
    /**
     * Writes the given value into the third column of the matching rows.
     * 
     */
    protected final boolean updateColumn(final String source, final MediaKey location, final MediaKey child, final String value, final CancelToken c)
    {
        int ret = 0;
        
        // We need at least one location.
        if (location == null && child == null)
        {
            return false;
        }
        else if (value == null)
        {
            // Ensure we have available the correct value.
            return false;
        }
        
        // The parameters to use (depends if we have or not the child).
        final Uri[] uris;
        final String[] cols;
        
        // Without a file key, the source column names are used, and without roots the third name
        // gets a leading space. With a file key, the full projection is used. In both cases the
        // value is written to cols[2].
        if (child == null)
        {
            uris = this.getUris(source, null);
            cols = this.getColumnNames(source);
            
            // Without roots the column name is prefixed by a space.
            if (!this.supportsRoots()) cols[2] = ' ' + cols[2];
        }
        else
        {
            uris = this.getUris(null, null);
            cols = this.getProjection(null, null);
        }
        
        final Where wh = Where.whereKeys(cols, location, child);
        final ContentValues con = new ContentValues();
        
        // Update the column with the given value.
        con.put(cols[2], value);
        
        // The rows changed are summed over all matching URIs. A cancel skips the URIs that remain,
        // and true means at least one row changed.
        for (int i = 0; i < uris.length; i++)
        {
            // Check if we need to update these items.
            if (wh.matches(i) && !CancelToken.isCancelledSafely(c))
            {
                // Update the store and add the result to the counter.
                ret += this.resolver.update(uris[i], con, wh.sql, null);
            }
        }
        
        // Return yes or no depending to the number.
        return (ret > 0);
    }
    
    /**
     * Deletes the matching rows from the store and, when full is set, also
     * their files.
     * 
     */
    protected final boolean deleteItems(final String source, final MediaKey location, final MediaKey child, final boolean full, final CancelToken c)
    {
        // Rows of the root location are removed together with a source's rows only when the store
        // has roots and the source is restricted.
        final boolean dupResolver = (this.supportsRoots() && this.isRestricted(source));
        final ContentQuery inforRet = new ContentQuery(this.resolver);
        
        // Use the new listener.
        final boolean list = CancelToken.addListenerSafely(c, inforRet);
        
        int ret = 0;
        
        try
        {
            // The URIs and projection of the source at the given location.
            Uri[] uris = this.getUris(source, location);
            String[] cols = this.getProjection(source, location);
            
            // The where used to select the rows.
            Where wh = Where.whereKeys(cols, location, child);
            
            for (int i = 0; i < uris.length; i++)
            {
                if (wh.matches(i) && !CancelToken.isCancelledSafely(c))
                {
                    // First column values of the rows whose file has been read.
                    final ArrayList<String> paths = new ArrayList<String>();
                    
                    // Delete the file, if needed.
                    if (full)
                    {
                        // First read all the items and remove their actual file.
                        final Cursor c1 = inforRet.query(uris[i], cols, wh.sql, null);
                        
                        if (c1 != null)
                        {
                            // Ensure the cursor is correctly closed.
                            try
                            {
                                // Files are found through the DATA column. If the projection lacks
                                // that column, no file is removed, but the rows are still deleted.
                                final int i1 = c1.getColumnIndex(MediaStore.MediaColumns.DATA);
                                
                                if (i1 >= 0)
                                {
                                    if (!CancelToken.isCancelledSafely(c) && c1.moveToFirst())
                                    {
                                        do
                                        {
                                            if (dupResolver)
                                            {
                                                // The first column of each row read is collected to
                                                // match the same rows under the root location.
                                                paths.add(c1.getString(0));
                                            }
                                            
                                            final String path = c1.getString(i1);
                                            
                                            if (path != null)
                                            {
                                                final File file = new File(path);
                                                
                                                // Delete this file and invalidate its path.
                                                if (file.delete())
                                                {
                                                    // The path is invalidated only when the file delete
                                                    // succeeded. A failed file delete is ignored.
                                                    PathResolver.invalidatePath(file);
                                                }
                                            }
                                        }
                                        while (!CancelToken.isCancelledSafely(c) && c1.moveToNext());
                                    }
                                }
                            }
                            catch (final Throwable lol) {}
                            finally
                            {
                                MediaUtils.closeCursor(c1);
                            }
                        }
                    }
                    
                    // Delete the items inside the store.
                    if (!CancelToken.isCancelledSafely(c))
                    {
                        final Uri una = MediaStoreHelper.withDeleteDataDisabled(uris[i]);
                        
                        // Only these deletes, and the restricted-source deletes further down,
                        // count toward the result.
                        ret += this.resolver.delete(una, wh.sql, null);
                    }
                    
                    // If needed, delete also the matching rows of the root location.
                    if (full && dupResolver && !paths.isEmpty() && !CancelToken.isCancelledSafely(c))
                    {
                        // The same index i is used into the root-location URIs. These deletes do
                        // not add to the returned count.
                        final Uri[] rootUris = this.getUris(this.getRootName(), this.getRootLocation());
                        final String[] rootCols = this.getProjection(this.getRootName(), this.getRootLocation());
                        
                        final Where rootWh = Where.whereIn(rootCols, i, paths);
                        
                        final Uri una = MediaStoreHelper.withDeleteDataDisabled(rootUris[i]);
                        this.resolver.delete(una, rootWh.sql, null);
                    }
                }
            }
        }
        finally
        {
            // If we have added the listener into the CancelToken, we have to remove it.
            if (list)
            {
                c.removeListener(inforRet);
            }
        }
        
        // For restricted sources, also delete the rows of the location from the source.
        if (dupResolver && location != null && child == null && !CancelToken.isCancelledSafely(c))
        {
            final Uri[] uris = this.getUris(source, null);
            final Where wh = Where.whereKeys(this.getColumnNames(source), location, null);
            
            for (int i = 0; i < uris.length; i++)
            {
                if (wh.matches(i))
                {
                    final Uri una = MediaStoreHelper.withDeleteDataDisabled(uris[i]);
                    
                    ret += this.resolver.delete(una, wh.sql, null);
                }
            }
        }
        
        // Succeed if we have deleted those items from the store.
        return (ret > 0);
    }
    
    /**
     * Creates the file location for the given category and id.
     * 
     */
    protected abstract MediaKey createSecondaryLocation(final int category, final long id);
    
    /**
     * Creates the up-level item for the given location.
     * 
     */
    protected abstract FileItem createItemAt(final MediaKey location);
    
    /**
     * Counts the children of the given source and location and saves the counter.
     * 
     */
    protected final void saveCount(final String source, final MediaKey location)
    {
        // The count query runs right away. A failed count is stored as -1.
        final String path = buildQueryPath(source, location);
        
        this.setCounter(path, this.countChildren(source, location));
    }
    
    /**
     * Updates the counter of the given source.
     * 
     */
    protected final void clearCount(final String source)
    {
        // The counter of the bare source is incremented rather than counted again.
        this.increment(buildQueryPath(source, null));
    }
    
    /**
     * Returns the URIs to query for the given source and location.
     * 
     */
    protected abstract Uri[] getUris(final String source, final MediaKey location);
    
    /**
     * Tells if the given name is one of the root names, when this store
     * supports roots.
     * 
     */
    protected final boolean isListedRoot(final String name)
    {
        // A null name is never listed, and the match uses equals, so it is exact and
        // case-sensitive.
        if (!this.supportsRoots() || name == null)
            return false;
        
        for (final String root : this.getRootNames())
        {
            if (root.equals(name))
                return true;
        }
        
        // Not a root.
        return false;
    }
    
    /**
     * Returns the projection to use for the given source and location.
     * 
     */
    protected abstract String[] getProjection(final String source, final MediaKey location);
    
    /**
     * Tells if the given String equals the root name.
     * 
     */
    protected final boolean isRootName(final String root)
    {
        // A null root name matches nothing, not even a null argument.
        final String n = this.getRootName();
        
        // Check if the root name.
        return (n == null ? false : n.equals(root));
    }
    
    /**
     * When this Store support roots, this returns the name of the
     * root.
     * 
     * @return null, must be overridden.
     * 
     */
    protected String getRootName()
    {
        return null;
    }
    
    /**
     * Tells if the given source is restricted.
     * 
     * @return false, can be overridden.
     * 
     */
    protected boolean isRestricted(final String source)
    {
        return false;
    }
    
    public final ContentResolver getResolver()
    {
        return this.resolver;
    }
    
    /**
     * Returns the names of the root folders that this store supports
     * when using SupportsRoots mode.
     * 
     * @return null, must be overridden.
     * 
     */
    protected String[] getRootNames()
    {
        return null;
    }
    
    /**
     * Returns the column names of the given source.
     * 
     */
    protected abstract String[] getColumnNames(final String source);
    
    /**
     * Finds the bucket location for the given name.
     * 
     */
    protected abstract MediaKey findLocation(final String source);
    
    /**
     * Tells if this store supports roots.
     * 
     * @return false, can be overridden.
     * 
     */
    protected boolean supportsRoots()
    {
        return false;
    }
    
    /**
     * Finds the file location for the given name.
     * 
     */
    protected abstract MediaKey getLocationOf(final String source);
    
    /**
     * Returns the location used when none is given.
     * 
     */
    protected abstract MediaKey getRootLocation();
}

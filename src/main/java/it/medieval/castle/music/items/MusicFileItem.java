package it.medieval.castle.music.items;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.CodedException;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.media.keys.BucketEntry;
import it.medieval.castle.media.keys.FileEntry;
import it.medieval.castle.media.keys.MediaFileItem;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;

/**
 * This is a custom file item for the music content provider. It keeps an extra id taken from the file entry it was built from.
 */
final class MusicFileItem extends MediaFileItem
    {
        // The extra id taken from the file entry, null for the other items.
        protected final Integer extraId;

        
        /**
         * Builds the root item of the store.
         * @param store it is our "root" store.
         */
        MusicFileItem(final MusicProvider store)
            {
                // Root, bucket and type-only items never carry an extra id, so getExtra returns
                // null for them on that extra.
                super(store);
                
                // Initialize our final members.
                this.extraId = null;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Builds an item of the given type from the given bucket.
         * @param store  it is our "root" store.
         * @param type   it is the type/volume of the item.
         * @param bucket it is the [b]ucket associated to this item.
         */
        MusicFileItem(final MusicProvider store, final String type, final BucketEntry bucket)
            {
                super(store, type, bucket);
                
                // Initialize our final members.
                this.extraId = null;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Builds an item of the given type, without any bucket or file entry.
         * @param store it is our "root" store.
         * @param type  it is the type/volume of the item.
         */
        MusicFileItem(final MusicProvider store, final String type)
            {
                super(store, type);
                
                // Initialize our final members.
                this.extraId = null;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Builds an item of the given type from the given file entry.
         * @param store it is our "root" store.
         * @param type  it is the type/volume of the item.
         * @param file  it is the [f]ile entry object that describes the file entry.
         */
        MusicFileItem(final MusicProvider store, final String type, final FileEntry file)
            {
                // Only this constructor gives extraId a value; file is dereferenced here, so a
                // null entry throws NullPointerException.
                super(store, type, file);
                
                // Initialize our final members.
                this.extraId = file.mediaType;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Builds a child of the given item with the given name.
         * @param source the parent music file item.
         * @param name   the name of the new item.
         */
        MusicFileItem(final MusicFileItem source, final String name)
            {
                // Children and copies inherit the extra id, so an item derived from a file entry
                // still reports it through getExtra.
                super(source, name);
                
                // Keep the extra id of the source.
                this.extraId = source.extraId;
            }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Merges this item with the given source and target items.
         * @param source the source item of the merge.
         * @param target the target item of the merge.
         * @param memo   it maps the items already merged to their results; it can be null.
         * @return       the merged item.
         */
        @Override
        public final FileItem remap(final FileItem source, final FileItem target, final AbstractMap memo)
            {
                // The memo is keyed by this item, and the result is stored even when it is null. A
                // repeated call then returns the stored result without merging again.
                FileItem ret;
                
                // If this item has already been merged, get back the associated element.
                if (memo != null && memo.containsKey(this))
                    ret = (FileItem)memo.get(this);                         
                        
                else
                    {
                        // Let the super build the merged item; work on it if it is a music item, otherwise on this one.
                        ret = super.remap(source, target, memo);
                        // If super returns something that is not a music item, the rename below is
                        // applied to this item instead. In that case ret becomes this item, and
                        // the result from super is dropped.
                        final MusicFileItem merged = (ret instanceof MusicFileItem) ? (MusicFileItem)ret : this;
                        
                        // The target's display name is only copied when both source and target are
                        // music items. Otherwise the renamed-file path below is tried.
                        if (source instanceof MusicFileItem && target instanceof MusicFileItem)
                            {
                                // The name is taken from the target only when the keys match. A
                                // secondary location must equal the source's. With no secondary
                                // location on either side, the location and volume must both
                                // match.
                                final MusicFileItem src = (MusicFileItem)source;
                                                
                                // Take the name of the target if: a) it is a secondary location with the same id, b) it is a primary location with
                                // the same location and volume.
                                if ((merged.secondaryLocation != null && merged.secondaryLocation.equals(src.secondaryLocation)) ||            
                                    (merged.secondaryLocation == null && src.secondaryLocation == null && merged.location != null 
                                      && merged.location.equals(src.location) && MediaUtils.safeEquals(merged.volume, src.volume)))
                                        merged.displayName.set((String)((MusicFileItem)target).displayName.get());
                                // On this branch the result is always the item whose display name
                                // may have been changed, even when neither condition held.
                                ret = merged;
                            }
                        
                        // Otherwise, if the merge resolves to a renamed file, build a new item on it.
                        else
                            {
                                // Reached when source or target is not a music item. A null file
                                // keeps the result from super unchanged.
                                final File newFile = merged.resolveRenamed(source, target);
                                if (newFile != null)
                                    ret = new MusicFileItem(merged, newFile);
                            }
                        
                        // Remember the result of this merge.
                        if (memo != null) memo.put(this, ret);
                    }
                
                // Ok, return the object to the else consumer.
                return ret;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Resolves the given name relative to this item; if the super can't resolve it, the store is asked to build a matching item.
         * @param file  it is the name to resolve.
         * @param token it is a token that allows to interrupt the task.
         * @return      the resolved item, or null.
         */
        @Override
        public final FileItem rename(String file, final CancelToken token) throws IOException
            {
                // The name is encoded before super sees it, so names with slashes are matched in
                // the same form the store uses, for example in createPath.
                final FileItem ret;
                
                // Encode the name the same way the store does.
                file = encodeSlashes(file);
                
                // If the super can't resolve it, ask the store to build a matching item; don't do it if the name is the one of this item.
                if ((ret = super.rename(file, token)) == null && 
                     (this.displayName.get() == null || !((String)this.displayName.get()).equals(file)))
                        return ((MusicProvider)store).createMatchingItem(this, volume, location, secondaryLocation, file, token);
                
                // Return the object to the else consumer.
                return ret;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Return true if a particular flag is set for this object.
         * @param flag it is the flag that is required.
         * @return     true if the flag is set for this object, otherwise false. 
         */
        @Override
        public final boolean hasFlagBit(final int flag)
            {
                // Flag 61441 reports true for every music item whatever the base class says; all
                // other flags go to the base class.
                switch (flag)
                    {
                        // This flag is always set for music items.
                        case 61441:      return true;
                        
                        // For all the other cases, we stay with the base class implementation.
                        default: return super.hasFlagBit(flag);
                    }
            }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
        
        /**
         * Returns the value of the given extra for this object, or null.
         * @param extra it is the extra that is required from this file.
         * @return      the value of this extra, or null.
         */
        @Override
        public final Object getExtra(final int extra)
            {
                // The folder icon of the root type folders (drawable ids), the extra id, or the previous class value.
                return (extra == 57354 && this.volume != null && this.location != null && this.secondaryLocation == null) ?
                        ("\ufdd0os-music_artist".equals(this.volume) ? Integer.valueOf(2130837889) :
                            ("\ufdd0os-music_album".equals(this.volume) ? Integer.valueOf(2130837887) :
                                ("\ufdd0os-music_genre".equals(this.volume) ? Integer.valueOf(2130837890) :
                                    ("\ufdd0os-music_plist".equals(this.volume) ? Integer.valueOf(2130837891) : null)))) :
                        ((extra == 57357) ? this.extraId : super.getExtra(extra));
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Creates a new genre or playlist; this is allowed only on the genre and playlist root folders.
         * @param path  the name of the new folder.
         * @param isDir if null, nothing is created.
         * @param token it is a token that allows to interrupt the task.
         * @return      the created item, or null if nothing was created.
         */
        @Override
        public final FileItem openChild(final String path, final Boolean isDir, final CancelToken token)
            {
                // Every throwable, including CodedException and checked ones, leaves through
                // sneakyThrow unchanged and undeclared. T is inferred as RuntimeException, and the
                // return type lets the throw statement satisfy the compiler.
                try
                    {
                        Uri uri = null;
                        // The root check runs before the isDir test, so a call outside a genre or
                        // playlist root throws even with isDir null. Any non-null isDir, true or
                        // false, creates the same folder.
                        final boolean isGenre = "\ufdd0os-music_genre".equals(this.volume);
                        final boolean isPlist = "\ufdd0os-music_plist".equals(this.volume);
                        
                        // Ok, approve only if the objects are [g]enre or [p]laylist roots.
                        if ((!isGenre && !isPlist) || this.location != null || this.secondaryLocation != null)
                            throw new CodedException(2131297166, "MusicFileItem::createPath> You can create a new folder only inside Genres or Playlists root folders.");
                                
                        // Nothing to create without a type.
                        if (isDir == null)
                            return null;
                        
                        // The two branches below exclude each other because volume cannot equal
                        // both names, so exactly one of them sets uri.
                        final ContentValues values = new ContentValues(); 
                        
                        if (isPlist)
                            {
                                // Insert the known values, then set the Uri for the provider.
                                values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                                // The name is stored with slashes encoded, as rename
                                // encodes names before matching.
                                values.put(MediaStore.Audio.Playlists.NAME, encodeSlashes(path));
                                // New playlists and genres are always inserted on the external
                                // volume.
                                uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                            }
                    
                        if (isGenre)
                            {
                                // Insert the known values, then set the Uri for the provider.
                                values.put(MediaStore.Audio.Genres.NAME, encodeSlashes(path));   
                                uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                            }
            
                        // Insert the new folder or exit.
                        if ((uri = store.getResolver().insert(uri, values)) == null)
                             throw new Exception("MusicFileItem::createPath> Can't correctly create the new folder: Uri returned null."); 
                        
                        // Any id that is not positive counts as a failed insert and is rethrown
                        // like the other errors.
                        final long id = ContentUris.parseId(uri);
                        
                        // Build the item of the new folder.
                        if (id > 0)
                            return ((MusicProvider)store).createItemAt(this.volume, id, token);
                        else
                            throw new Exception("MusicFileItem::createPath> Can't correctly create the new folder: returned id is wrong."); 
                    }
                catch (final Throwable thr) 
                    { throw sneakyThrow(thr); }
            }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/
    
        /**
         * Implements cloneable; returns a newly created MusicFileItem object.
         * @return a clone of this object.
         */
        @Override
        public final Object clone()
            { return new MusicFileItem(this); }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Private constructor for cloning.
         * @param source the source audio item.
         */
        private MusicFileItem(final MusicFileItem source)
            {
                // Used by clone; the copy keeps the same extra id as the source.
                super(source);
                
                // Keep the extra id of the source.
                this.extraId = source.extraId;
            }

        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Private constructor that applies a new file to a copy of the given item.
         * @param source the music file item instance.
         * @param file   the new file to be applied to the instance.
         */
        private MusicFileItem(final MusicFileItem source, final File file)
            {
                // Used by mergeWith when the merge resolves to a renamed file; only the file
                // changes, and the extra id is kept.
                super(source, file);
                
                // Keep the extra id of the source.
                this.extraId = source.extraId;
            }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        /**
         * Returns the category path of the audio items.
         * @return the category path of this object.
         */
        @Override
        public final TreePath getSourceType()
            { return getHotPath(HotCategory.HOT_AUDIO); }
        
        /*-------------------------------------------------------------------------------------------------------------------------------------*/

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
            { throw (T)thrown; }
    }

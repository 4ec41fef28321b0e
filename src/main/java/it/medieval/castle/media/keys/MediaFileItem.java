package it.medieval.castle.media.keys;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.file.AndroidFileItem;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for all the MediaStore FileItems.
 *
 */
public abstract class MediaFileItem extends AndroidFileItem
{
    /**
     * The store containing this item.
     * 
     */
    protected final MediaStoreBase store;
    
    /**
     * The real name for this item, which can be different from the file name.
     * 
     */
    protected final AtomicReference<String> displayName;
    
    /**
     * The volume name to which this item belong.
     * 
     */
    protected final String volume;
    
    /**
     * The bucket location of this item (null when not inside a bucket).
     * 
     */
    protected final MediaKey location;
    
    /**
     * The location of the file inside the bucket (null for paths).
     * 
     */
    protected final MediaKey secondaryLocation;
    
    /**
     * True if this item is a directory.
     * 
     */
    protected final boolean directory;
    
    /**
     * Creates a new {@link MediaFileItem} copying the internal information.
     * 
     * @param other the MediaFileItem to copy.
     * 
     */
    protected MediaFileItem(final MediaFileItem other)
    {
        // The copy keeps the other item's file and canonical name. The display name gets its own
        // AtomicReference, so a later change of one item's name does not show on the other.
        super(other.file, other.canonicalName);
        
        this.store = other.store;
        this.displayName = new AtomicReference<String>(other.displayName.get());
        this.volume = other.volume;
        this.location = other.location;
        this.secondaryLocation = other.secondaryLocation;
        this.directory = other.directory;
    }
    
    /**
     * Creates a new {@link MediaFileItem} copying the internal information from the given
     * one but also specifying which file this FileItem represents.
     * 
     * @param other the MediaFileItem to copy.
     * @param file the File at which this FileItem refers.
     * 
     */
    protected MediaFileItem(final MediaFileItem other, final File file)
    {
        // Only the file goes to the base constructor, so the canonical name of the other item is
        // not carried over. All media locations are still copied.
        super(file);
        
        this.store = other.store;
        this.displayName = new AtomicReference<String>(other.displayName.get());
        this.volume = other.volume;
        this.location = other.location;
        this.secondaryLocation = other.secondaryLocation;
        this.directory = other.directory;
    }
    
    /**
     * Creates a new {@link MediaFileItem} copying the internal information from the given
     * one but also specifying the display name for the copied FileItem.
     * 
     * @param other the MediaFileItem to copy.
     * @param cname the display name of the copy.
     * 
     */
    protected MediaFileItem(final MediaFileItem other, final String cname)
    {
        // This is the same as the plain copy, except that the display name becomes cname. The
        // canonical name is still the one of the other item.
        super(other.file, other.canonicalName);
        
        this.store = other.store;
        this.displayName = new AtomicReference<String>(cname);
        this.volume = other.volume;
        this.location = other.location;
        this.secondaryLocation = other.secondaryLocation;
        this.directory = other.directory;
    }
        
    /**
     * Creates a new {@link MediaFileItem} pointing to the root of the given
     * store.
     * 
     * @param store a valid MediaStore instance.
     * 
     */
    protected MediaFileItem(final MediaStoreBase store)
    {
        // The store root has no file, no canonical name, no volume and no locations. getType
        // reports it as IT_FSYS.
        super(null, null);
        
        this.store = store;
        this.displayName = new AtomicReference<String>();
        this.volume = null;
        this.location = null;
        this.secondaryLocation = null;
        this.directory = false;
        
        // Building the root refreshes its child counter. With roots this counter is the number of
        // root names. Without roots it is a distinct query count plus one.
        store.saveCount(null, null);
    }
    
    /**
     * Creates a new {@link MediaFileItem} pointing to the root of the
     * given volume.
     * 
     * @param store a valid MediaStoreBase instance.
     * @param volume a volume to which we want to point to.
     * 
     */
    protected MediaFileItem(final MediaStoreBase store, final String volume)
    {
        // The volume name doubles as the display name. getType gives IT_PATH only when the store
        // supports roots; otherwise this item is also IT_FSYS.
        super(null, null);
        
        this.store = store;
        this.displayName = new AtomicReference<String>(volume);
        this.volume = volume;
        this.location = null;
        this.secondaryLocation = null;
        this.directory = false;
        
        // The counter is saved under the key of the bare volume, because buildQueryPath ignores a
        // null location.
        store.saveCount(volume, null);
    }
    
    /**
     * Creates a new {@link MediaFileItem} pointing to the given bucket.
     * 
     * @param store a valid MediaStoreBase instance.
     * @param volume the volume to which this bucket belong to.
     * @param bucket the bucket to which we want to point to.
     * 
     */
    protected MediaFileItem(final MediaStoreBase store, final String volume, final BucketEntry bucket)
    {
        super(null, null);
        
        this.store = store;
        // A null label in the bucket is kept, leaving the display name unset.
        this.displayName = new AtomicReference<String>(bucket.label);
        this.volume = volume;
        this.location = bucket.location;
        this.secondaryLocation = null;
        this.directory = false;
        
        // The counter key is the volume followed by the bucket location. When the volume is null,
        // the location is dropped from the key.
        store.saveCount(volume, bucket.location);
    }
    
    /**
     * Creates a new {@link MediaFileItem} pointing to the given file.
     * 
     * @param store a valid MediaStoreBase instance.
     * @param volume the volume to which this file belong to.
     * @param entry the file to which we want to point to.
     * 
     */
    protected MediaFileItem(final MediaStoreBase store, final String volume, final FileEntry entry)
    {
        // File items save no counter. getExtra returns null for their count anyway, since
        // secondaryLocation is set.
        super(entry.file);
        
        this.store = store;
        this.displayName = new AtomicReference<String>(entry.label);
        this.volume = volume;
        this.location = entry.location;
        this.secondaryLocation = entry.secondaryLocation;
        this.directory = entry.directory;
    }
    
    /**
     * Tells if this item is a valid root for the cache.
     * 
     */
    @Override
    public final boolean isRootLevel()
    {
        boolean ret = false;
        
        // First we check the volume compatibility if this store supports multiple volumes.
        if (this.store.supportsRoots())
        {
            // Checks only apply when the store supports roots. Without roots, only the locations
            // decide.
            final boolean rname = this.store.isRootName(this.volume);
            
            // The XOR holds when an all-covering bucket appears exactly with the root volume name.
            // A root volume with a specific bucket is rejected, and so is another volume with an
            // all bucket. Without a volume both locations must be null. With a volume, that volume
            // must be a listed root.
            if (((this.location != null && this.location.isAll()) ^ rname) ||
                ((this.volume == null) ? (this.location != null || this.secondaryLocation != null) : !this.store.isListedRoot(this.volume)))
            {
                return ret;
            }
        }
        
        if (this.location == null)
        {
            if (this.secondaryLocation == null)
            {
                // An item with all the locations null (only a volume) is a
                // top level path for the underlying Store.
                ret = true;
            }
        }
        else
        {
            // A location covering everything is always a root, otherwise
            // it is a root only if the store has items for it.
            ret = (this.secondaryLocation == null && this.location.isAll()) ? true : this.store.hasItems(this.volume, this.location, this.secondaryLocation);
        }
        
        // This is a root level FileItem?
        return ret;
    }

    /**
     * Tells if this path is usable or not.
     * 
     */
    @Override
    public final boolean isHidden()
    {
        // A directory entry is usable whatever the base check says.
        return this.directory || super.isHidden();
    }

    /**
     * Used to retrieve the child with the given name if exists.
     * 
     */
    @Override
    public final FileItem getChild(final String name, final Boolean isPath, final CancelToken c)
    {
        FileItem ret = null;
        
        // We try to seek for this child inside the cache.
        final VfsPath tmp = VfsPath.resolve(new VfsPath(this.getPathKey()), name);
        // A cache hit is returned directly, and none of the segment checks below are run for it.
        final FileItem child = this.store.findItem(tmp, isPath);
        
        if (child != null)
        {
            // The child exists as Item in the cache.
            ret = child;
        }
        else
        {
            // Create a new child by resolving it to a volume, a path and a location.
            final String[] names = tmp.getSegments();
            
            String volume = null;
            MediaKey path = null;
            MediaKey location = null;
            
            if (this.store.supportsRoots())
            {
                // With roots the deepest path is volume/bucket/file, so any path with more than
                // three segments has no item.
                if (names.length > 3)
                {
                    // Return a null FileItem, we don't support so many levels.
                    return ret;
                }
                else if (names.length == 3)
                {
                    // Check all the arguments to see if they are valid 
                    volume = names[0];
                    // The second segment must resolve as a bucket and the third as a file, and the
                    // volume must be listed. Otherwise null is returned.
                    path = this.store.findLocation(names[1]);
                    location = this.store.getLocationOf(names[2]);
                    
                    if (!this.store.isListedRoot(volume) || (path == null || location == null))
                        return ret;
                }
                else if (names.length == 2)
                {
                    // Check the volume, the path and the location
                    volume = names[0];
                    path = this.store.findLocation(names[1]);
                    // With two segments, the second is tried both as a bucket and as a file, and
                    // either one is enough. An unresolved lookup stays null, and findItem tells
                    // the cases apart.
                    location = this.store.getLocationOf(names[1]);
                    
                    if (!this.store.isListedRoot(volume) || (path == null && location == null))
                        return ret;
                }
                else
                {
                    // We have a volume
                    volume = names[0];
                    
                    if (!this.store.isListedRoot(volume))
                        return ret;
                }
            }
            else
            {
                // Without roots there is no volume segment, so the deepest path is bucket/file.
                if (names.length > 2)
                {
                    // More than 2 components aren't allowed.
                    return ret;
                }
                else if (names.length == 2)
                {
                    path = this.store.findLocation(names[0]);
                    location = this.store.getLocationOf(names[1]);
                    
                    if (path == null || location == null)
                        return ret;
                }
                else
                {
                    // A single segment is tried both as a bucket and as a file, as in the
                    // two-segment case with roots.
                    path = this.store.findLocation(names[0]);
                    location = this.store.getLocationOf(names[0]);
                    
                    if (path == null && location == null)
                        return ret;
                }
            }
            
            // If the locations are null and must be resolved as paths and not files
            // we don't return a result, we don't support this imaginative structure.
            if (isPath != NO || path != null || volume != null)
            {
                // We check if the output item is allowed or not.
                if (isPath != YES || location != null)
                {
                    // This is the same rule as in isRootLevel. The bucket must cover everything
                    // exactly when the volume is the root name.
                    if (this.store.supportsRoots())
                    {
                        // Check if the two locations are allowed.
                        MediaKey tmp3 = path;
                        
                        // When only the root volume is named, the root location replaces the
                        // missing bucket for this check. The null path is still what findItem
                        // receives.
                        if (tmp3 == null && this.store.isRootName(volume))
                            tmp3 = this.store.getRootLocation();
                        
                        if (!((tmp3 != null && tmp3.isAll()) ^ this.store.isRootName(volume)))
                            ret = this.store.findItem(volume, path, location, c);
                    }
                    else
                    {
                        ret = this.store.findItem(volume, path, location, c);
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Creates a new {@link ItemList} instance containing the childs of this
     * path used for browsing.
     * 
     */
    @Override
    public final ItemList listChildren(final boolean isContainer, final boolean hideReadOnly, final CancelToken c)
    {
        // Only container types can be listed. Any other type throws a checked Exception that the
        // method does not declare.
        if (!this.getType().isContainer())
        {
            throw sneakyThrow(new Exception("MMediaFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path)."));
        }
        
        // The root item has a null volume and location, so with roots this lists the root names
        // rather than a root location.
        return this.prepareList(this.store.listItems(this.volume, this.location, c), isContainer, c);
    }

    /**
     * Used to get the FileItem Store. This returns always a {@link MediaStoreBase}.
     * 
     */
    @Override
    public final BaseItemAccess getAccess()
    {
        return this.store;
    }

    /**
     * Used to retrieve the name of this FileItem with optional extension.
     * 
     */
    @Override
    protected final String getNameOf(final boolean extension)
    {
        // The extension comes from the file name and is added to the display name only when a file
        // exists and an extension is asked for.
        return ((this.file == null || !extension) ? this.displayName.get() : (this.displayName.get() + '.' + extensionOf(this.file.getName())));
    }
    
    /**
     * Used to verify if certain FLAG is present inside this FileItem information.
     * 
     */
    @Override
    public boolean hasFlagBit(final int flag)
    {
        // The flags handled here replace the base answers, and any other flag falls through to the
        // base class.
        switch (flag)
        {
            case 61445: return false;
            case 61447:
            case 61448:
            case 61449:
            case 61451: return true;
            
            case 61450: return isLocalRoot(this.getSourceName());
            case 61452: return this.isFileSystem();
            
            default:    return super.hasFlagBit(flag);
        }
    }
    
    /**
     * Deletes the items represented by this FileItem from the store.
     * 
     */
    @Override
    public final boolean delete(final boolean delete, final CancelToken c)
    {
        // Only a store with roots, and an item with no bucket and no file key, gets special
        // handling. The delete flag is passed on as full, and when it is true the files on disk
        // are removed as well.
        if (this.store.supportsRoots() && this.location == null && this.secondaryLocation == null)
        {
            // A null volume here means the store root. Its delete is redirected to the root name
            // at the root location.
            if (this.volume == null)
            {
                // When no other information is present, this MUST point to the
                // standard location of this instance.
                return this.store.deleteItems(this.store.getRootName(), this.store.getRootLocation(),
                                              null, delete, c);
            }
            else if (this.store.isRestricted(this.volume))
            {
                // Restricted volumes cannot be deleted.
                return false;
            }
        }
        
        // Delete the volume, the sourceLocation and all.
        return this.store.deleteItems(this.volume, this.location, this.secondaryLocation, delete, c);
    }

    /**
     * Tries to create a new file inside the current FileItem path. This
     * is not supported by this implementation.
     * 
     */
    @Override
    public final FileItem createChild(final String name, final Boolean isPath, final CancelToken c)
    {
        // Creation always fails. sneakyThrow raises the checked Exception without a throws clause.
        throw sneakyThrow(new Exception("MMediaFileItem::createFile> Feature not supported."));
    }
    
    /**
     * Used to get an ItemList for this Path FileItem object. The list contains
     * all the childs regardless of the type.
     * 
     */
    @Override
    public final ItemList getCachedChildren(final boolean isContainer, final boolean canRead, final CancelToken c)
    {
        if (!this.getType().isContainer())
        {
            throw sneakyThrow(new Exception("MMediaFileItem::getTransferListing> Can't get listing of this FileItem (not a path)."));
        }
        
        // Unlike browsing, a missing volume (with roots) or a missing bucket (without roots) is
        // replaced by the root name or root location. It is not expanded into the list of roots.
        if (this.store.supportsRoots())
        {
            // Without a volume, list the root name at the root location.
            return this.prepareList((this.volume == null ?
                                     this.store.listItems(this.store.getRootName(), this.store.getRootLocation(), c) :
                                     this.store.listItems(this.volume, this.location, c)),
                                      isContainer, c);
        }
        else
        {
            // Without a location, list the volume at the root location.
            return this.prepareList(this.location == null ?
                                    this.store.listItems(this.volume, this.store.getRootLocation(), c) :
                                    this.store.listItems(this.volume, this.location, c),
                                    isContainer, c);
        }
    }
    
    /**
     * This method is used to obtain extra information about this FileItem by some specific
     * flags.
     * 
     */
    @Override
    public Object getExtra(final int flag)
    {
        // The count is the value last saved under the same key by saveCount. File items return
        // null. getUri also gives null when there is no file key.
        switch (flag)
        {
            // Count of the children (none for files).
            case 57345: return ((this.secondaryLocation != null) ? null : this.store.queryCount(this.volume, this.location));
            // Content URI of the file.
            case 57352: return this.store.getUri(this.secondaryLocation);
            default:    return super.getExtra(flag);
        }
    }
    
    /**
     * Tries to create a new sub-folder inside the current FileItem path. This
     * is not supported by this implementation.
     * 
     */
    @Override
    public FileItem openChild(final String name, final Boolean kind, final CancelToken c)
    {
        throw sneakyThrow(new Exception("MMediaFileItem::createPath> Feature not supported."));
    }
    
    /**
     * Used to retrieve the real name for this FileItem, built from the volume,
     * the location and the secondary location.
     * 
     */
    @Override
    protected final String getRealName()
    {
        // Parts are joined by '/' only between non-empty parts, so there is never a leading slash.
        // Example: volume "ext", bucket printing "12" and file printing "345" give "ext/12/345"
        // with roots. An all bucket is left out, giving "ext/345".
        final StringBuilder real = new StringBuilder();
        
        if (this.volume != null && this.store.supportsRoots())
        {
            // We have a volume, we can append it.
            real.append(this.volume);
        }
        
        if (this.location != null && !(this.store.supportsRoots() && this.location.isAll()))
        {
            // Append the location inside the store.
            if (real.length() != 0) real.append('/');
            real.append(this.location.toString());
        }
        
        if (this.secondaryLocation != null)
        {
            // Append the secondaryLocation inside the new store.
            if (real.length() != 0) real.append('/');
            real.append(this.secondaryLocation.toString());
        }
        
        return real.toString();
    }
    
    /**
     * Represent the folder enclosing this FileItem.
     * 
     */
    @Override
    protected final VfsPath getRootPaths()
    {
        final VfsPath ret = new VfsPath();
        
        // The enclosing folder starts with the volume, and only when roots are supported.
        if (this.volume != null && this.store.supportsRoots())
        {
            // The volume is only needed if the Store supports roots.
            ret.appendSegment(this.volume);
        }
        
        // The bucket is added only for files. A bucket item with no file key matches neither
        // branch, so its enclosing folder is the volume alone.
        if (this.location != null && this.secondaryLocation != null &&
            !(this.store.supportsRoots() && this.location.isAll()))
        {
            // A file inside a location is enclosed by that location.
            ret.appendSegment(this.location.toString());
        }
        else if (this.location == null && this.secondaryLocation == null)
        {
            // An item with no locations is itself a volume or the store root. The volume segment
            // added above is dropped, so a volume's enclosing folder is empty.
            ret.removeLastSegment();
        }
        
        return ret;
    }
    
    /**
     * Used to retrieve the name used to identify this FileItem inside the
     * current FileSystem.
     * 
     */
    @Override
    protected final String getRawName()
    {
        // The order matters: the file key wins over the bucket, and the bucket over the volume.
        // Without roots, a bare volume has a null name.
        if (this.secondaryLocation != null)
        {
            // A secondaryLocation is present, so we return it as name.
            return this.secondaryLocation.toString();
        }
        else if (this.location != null)
        {
            // Otherwise we return the location inside the store.
            return this.location.toString();
        }
        else
        {
            // No secondaryLocation is present, no location is present, we can only have a volume
            // if we support the roots in the Store, so we return that name.
            return (this.store.supportsRoots() ? this.volume : null);
        }
    }
    
    /**
     * Used to know what kind of FileItem this object is.
     * 
     */
    @Override
    public final ItemType getType()
    {
        // The order matches getRawName. A file key makes a file, a bucket or a rooted volume makes
        // a path, and nothing at all makes the mount point.
        if (this.secondaryLocation != null)
        {
            // This is a file inside the store, it is that and no more.
            return ItemType.IT_FILE;
        }
        else if (this.location != null || (this.volume != null && this.store.supportsRoots()))
        {
            // This represent a Path with only the location in the store.
            return ItemType.IT_PATH;
        }
        else
        {
            // This is only a filesystem mount point.
            return ItemType.IT_FSYS;
        }
    }
    
    /**
     * Throws the given Throwable without declaring it.
     * 
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // The cast to T is erased, so a checked exception passes without a throws clause. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
        // sees the method end there.
        throw (T) thrown;
    }
}

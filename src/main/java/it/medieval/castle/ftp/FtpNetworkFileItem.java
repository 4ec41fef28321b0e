package it.medieval.castle.ftp;

import c.a.a.a.a.i;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.category.store.TreePath;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Arrays;

/**
 * File item backed by one listing entry. The root is the server directory holding the entry, used
 * for directory changes and real names. The base is the logical container used for path segments.
 */
final class FtpNetworkFileItem extends FileItem {
    
    private final FtpFileSystem client;

    // cached means for performance ...
    private final i entry;
    private final VfsPath root;
    private final VfsPath base;
    private final ItemType type;
    private final String resolvedPath;
    
    // cached source type (files only) ...
    private final TreePath attributes;


    /**
     * Order matters. The client is needed by link resolution, the name is trimmed before it is
     * read, and the type is derived only after resolution has called a(...) on directory entries.
     * Attributes are cached for leaf types only.
     */
    FtpNetworkFileItem(
            final FtpFileSystem provider,
            final FileItem parent,
            final VfsPath base2, final VfsPath root2, final i entry2) {
        super();
        
        // to be set first!
        this.client = provider;
        
        // these will be cached for performance ...
        this.root = root2;
        this.base = base2;
        this.entry = entry2;
        
        // remove any prepending filepath from filenames (if present) ...
        if (entry != null) {
            final String name = entry.g();
            if (name != null) {
                final int index = name.lastIndexOf('/');
                if (index != -1) {
                    // Keeps only the text after the last '/', so "pub/a.txt" becomes "a.txt". This
                    // changes the passed entry in place.
                    entry.b(name.substring(index + 1));
                }
            }
        }
        
        // discover symbolic links from directories ...
        this.resolvedPath = this.resolveLinkTarget(base, root);

        // here the type can't be changed by redirecting ...
        this.type = (entry == null) ? ItemType.IT_FSYS
                                    : (entry.f() == 0) ? ItemType.IT_FILE
                                                       : ((entry.f() != 1) ? ItemType.IT_NONE :
                                                          ItemType.IT_PATH);
        
        // cache this (only for files) ...
        this.attributes = (this.type.isLeaf()) ? FileItem.typeOf(this.getExtension()) : null;
        
        // copy special flags (if any) from parent ...
        this.copyLinkFrom(parent);
    }


    /**
     * True only when resolveLinkTarget produced a path, which happens only in its directory
     * branch.
     */
    private final boolean buildCacheKey() {
        // check if we have cached the link ...
        return this.resolvedPath != null;
    }


    /**
     * Records a rename and a directory flag for every entry. For directories it also probes the
     * size and records a second mapping to the resolved link target.
     */
    private final String resolveLinkTarget(final VfsPath basepath, final VfsPath rootpath) {
        // preset a return ...
        String resolved = null;
        
        // look for a directory symlink ...
        if (this.entry != null) {
            // fetches the source filename and it's target as a path ...
            final String source = this.entry.g();
            final boolean isdir = this.entry.d();
            
            // build both paths ...
            final String source_path = "/" + VfsPath.joinPaths(rootpath, source);
            final String target_path = "/" + VfsPath.joinPaths(basepath, source);
            
            // map both paths for future use ...
            this.client.recordRename(source_path, target_path);
            this.client.recordDirFlag(source_path, isdir);
            
            // NOTE: preprocess a directory - detect a symbolic link and it's destination ...
            if (isdir) {
                // try retrieving the size ... that would determine the kind of link ...
                long size = -1L;
                // A failed size query is swallowed and leaves -1.
                try {
                    size = this.client.getSize(source_path);
                }
                catch (final Throwable t) {
                    // ignored ...
                }
                
                // Only a positive size takes the first branch. A size of zero counts the same as a
                // failed query.
                if (size > 0L) {
                    entry.a(size);
                    entry.a(0);
                }
                else {
                    entry.a(1);
                }

                // the link name overrides the entry name (if any) ...
                String linkname = this.entry.i();
                // A missing or empty link name falls back to the entry's own name, resolved
                // against the root.
                if (linkname == null || linkname.isEmpty()) {
                    // use the original entry ...
                    linkname = source;
                }
                
                // resolves the correct link and prepares a LeadingSlash path ...
                resolved = VfsPath.resolve(rootpath, linkname).toLeadingSlashString();
                
                // save the resolved link ...
                this.client.recordRename(source_path, resolved);
            }
        }
        
        // here we are ...
        return resolved;
    }


    /**
     * Replaces segments of source_path that refer to old_item with new_item's name, and returns
     * null when nothing changed. With segments a,b,c, old name b and new name x, the result is
     * a,x,c if the checks pass. A segment qualifies only if its name, its mapped path and its
     * parent's mapped path all match old_item. Unless ignoreType is set, its directory flag must
     * match too.
     */
    private final String[] remapPaths(
            final String source_path,
            final FtpNetworkFileItem old_item,
            final FtpNetworkFileItem new_item, final boolean ignoreType) {
        // prepare the return here ...
        String[] list = null;
        
        // first take the virtual path from the current FileItem ...
        VfsPath pathset = new VfsPath(source_path);
        final String[] path_names = pathset.getSegments();
        
        // fast check to avoid cloning the array (if no hits) ...
        final String old_name = old_item.entry.g();
        // If the old name is absent from every segment, null is returned without cloning.
        if (Arrays.asList(path_names).contains(old_name)) {
            // snapshot it ...
            pathset = new VfsPath(old_item.getRealName());
            final String old_path = this.client.toFtpPath(pathset);
            
            // retrieve the parent ...
            pathset.removeLastSegment();
            final String old_parent = this.client.toFtpPath(pathset);
            
            final Boolean isdir = old_item.buildCacheKey();
            
            // perform replace of the old path with the new one and store it ...
            final String new_name = new_item.entry.g();
            int i = -1;
            String name = "";
            String path;
            // The first segment's parent is the server root. Each pass then sets the parent to the
            // mapped path of the prefix just built.
            String parent = "/";
            final String[] copy = path_names.clone();
            for (final String segment : path_names) {
                i += 1;
                name = name + "/" + segment;
                // resolveRename must return non-null for each prefix, because path.equals is
                // called on it.
                path = this.client.resolveRename(name);

                // the rename path, the parent and the name must match ...
                if (segment.equals(old_name) && path.equals(old_path) && parent.equals(old_parent)) {
                    // the file itself has the same kind ...
                    // except if we are forcing to ignore it ...
                    if (ignoreType || (isdir == this.client.getDirFlag(name))) {
                        copy[i] = new_name;
                    }
                }
                parent = path;
            }
            
            // this will determine if we have been redirected or not ...
            if (!Arrays.equals(path_names, copy)) {
                // return the new path ...
                list = copy;
            }
        }
        
        return list;
    }


    @Override
    public final boolean isLinked() {
        // check if there's something in the cache ...
        return super.isLinked() || this.buildCacheKey();
    }

    
    @Override
    public final boolean isContainer() {
        return this.base.equals(this.resolvedPath);
    }
    

    /**
     * Changes the client's working directory as a side effect. The filesystem item is always true.
     * A file is true if its size can be read in its root, and a directory if the client can change
     * into it. Any exception gives false.
     */
    @Override
    public final boolean isRootLevel() {
        // check it is a real filesystem ...
        final boolean isFsys = super.isRootLevel();

        try {
            if (isFsys) {
                // NOTE: if we are in FileSystem, that means we are at root level ...
                if (this.isFileSystem()) {
                    return true;
                }
                // check if the current TYPE is a leaf (FTP does not accept CD to FILES) ...
                if (this.type.isLeaf()) {
                    this.client.changeDirectory(this.root);
                    // A size of zero still counts as present; only a negative size means absent.
                    return this.client.getSize(this.entry.g()) >= 0L;
                }
                this.client.changeDirectory(new VfsPath(this.getPathKey()));
                return true;
            }
        }
        catch (final Throwable t) {
            // ignored ...
        }
        
        return false;
    }


    /**
     * -1 stands for an unknown size, the same value openSeekable rejects.
     */
    @Override
    public final long getContentLength() {  
        // if we have an entry to refer to ...
        return (this.entry != null) ? this.entry.h() : -1L;
    }
    

    @Override
    public final long getContentDate() {  
        // if we have an entry to refer to ...
        return (this.entry == null || this.entry.j() == null) ? -1L : this.entry.j().getTimeInMillis();
    }
    
    
    /**
     * Link members answer for their target and the filesystem item defers to the superclass. Other
     * items are usable if the name has an extension dot or the superclass agrees.
     */
    @Override
    public final boolean isHidden() {
        return (this.isLinkMember()) ? this.getLink().target.isHidden() : 
                (this.isFileSystem()) ? super.isHidden() :
                    (this.entry != null && hasExtensionDot(this.entry.g())) || super.isHidden();
    }


    /**
     * A new object on every call; with no entry all permissions show as '-'.
     */
    @Override
    public final FileAttributes getInfo() {
        // basically adapts ourselves into a FileAttributes ...
        return new FtpPermissions(this.entry);
    }
    

    /**
     * Only leaf items can be opened. The directory change, the binary mode and the download start
     * run under the client lock so other calls cannot interleave with them. Any failure reaches
     * the caller unwrapped.
     */
    @Override
    public final InputStream openStream() {
        try {
            // check if we are a file ...
            if (!this.type.isLeaf()) {
                // we can't use this ...
                throw new Exception("FTPNetworkFileItem::openFileStream> This FileItem can't be opened as stream (not a file).");
            }
            
            // enter a sync zone for the client ...
            synchronized (this.client.lock) {
                // ensure we have the correct path ...
                this.client.changeDirectory(this.root);
                // ensures that the transfer method is still Binary ...
                this.client.setBinaryType();
                // try to retrieve and wrap the Stream ...
                final InputStream rawstream = this.client.downloadStream(this.entry.g());
                // The wrapper receives the entry as well as the raw stream, and is used after the
                // lock is released.
                return new SizeLimitedStream(this.client, this.entry, rawstream);
            }
        }
        catch (final Throwable t) {
            // rethrow unchanged ...
            throw sneakyThrow(t);
        }
    }
    
    
    @Override
    public final SeekableInputStream openSeekableStream() {
        try {
            // check if we are a file ...
            if (!this.type.isLeaf()) {
                // we can't use this ...
                throw new Exception("FTPNetworkFileItem::openFileSeekable> This FileItem can't be opened as seekable (not a file).");
            }
            
            // sync now ...
            synchronized (this.client.lock) {
                // need to verify current directory first ...
                this.client.changeDirectory(this.root);
                // ensures that the transfer method is still Binary ...
                this.client.setBinaryType();
                // check if we have a known size for seeking with ...
                final long realsize = this.entry.h();
                // otherwise ask the server for it ...
                final String filename = this.entry.g();
                // A size of zero from the listing is accepted as known; the server is asked only
                // when the listed size is negative.
                final long overfill = (realsize >= 0L) ? realsize : this.client.fetchSize(filename, false);
                if (overfill < 0) {
                    throw new Exception("FTPNetworkFileItem::openFileSeekable> Can't open a seekable stream with an unknown file size.");
                }
                // try to retrieve and wrap the Stream ...
                final InputStream rawstream = this.client.downloadStream(filename);
                return new FtpRetrieveStream(this.client, filename, overfill, rawstream);
            }
        }
        catch (final Throwable t) {
            // rethrow unchanged ...
            throw sneakyThrow(t);
        }
    }


    /**
     * The result is memoized in remapper, so each source item maps to one result, including a null
     * one. Remapping happens only when output has an entry and both items are FTP items of the
     * same client uid.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final FileItem remap(final FileItem p1, final FileItem p2, final AbstractMap remapper) {
        FileItem result = null;
        
        if (remapper != null && remapper.containsKey(this)) {
            // retrieve the mapped result ...
            result = (FileItem) remapper.get(this);
        }
        else {
            // wire things up for directory and files ...
            result = super.remap(p1, p2, remapper);
            
            // When the superclass returns a non-FTP item, this item's paths are used for the
            // remapping.
            final FtpNetworkFileItem output = (result instanceof FtpNetworkFileItem) ? (FtpNetworkFileItem)result : this;

            // use this only for entries (not for FILESYSTEM) ...
            if (output.entry != null && p1 instanceof FtpNetworkFileItem && p2 instanceof FtpNetworkFileItem) {
                // fast class cast ...
                final FtpNetworkFileItem p1item = (FtpNetworkFileItem)p1;
                final FtpNetworkFileItem p2item = (FtpNetworkFileItem)p2;
                
                // matching uuids must have the same owners ...
                if (p1item.getAccess().getUid().equals(output.client.getUid()) &&
                        p2item.getAccess().getUid().equals(output.client.getUid())) {
                    String[] newRoot = null;
                    String[] virtualPath = null;
                    
                    // retrieves the root and virtual container path for testing ...
                    final String realname = output.getRealName();
                    final String pathkey = output.base.getPath();

                    // build the paths to replace ...
                    newRoot = output.remapPaths(realname, p1item, p2item, false);   // the root of the realPath
                    virtualPath = output.remapPaths(pathkey, p1item, p2item, true); // the root of the logicalPath
                    
                    // build the new entry if something was detected ...
                    if (newRoot != null || virtualPath != null) {
                        // The new item gets its own entry, so output keeps its old name.
                        final i newEntry = output.entry.a(); // returns a clone
                        VfsPath newBase = output.base;

                        VfsPath newName = output.root;
                        if (newRoot != null) {
                            // the leaf is the last ...
                            int ni = newRoot.length - 1;
                            final String newLeaf = newRoot[ni];
                            newEntry.b(newLeaf);
                            // the rest are path ...
                            newName = VfsPath.joinRange(newRoot, 0, ni);
                        }
                        
                        if (virtualPath != null) {
                            newBase = VfsPath.join(virtualPath);
                        }
                        
                        // build the new item pointing to the correct location ...
                        result = new FtpNetworkFileItem(output.client, output, newBase, newName, newEntry);
                    }
                }
            }
            
            // put them in the map if the map is set ...
            if (remapper != null) {
                // Stored even when null, so a later call returns that null without recomputing.
                remapper.put(this, result);
            }
        }
        
        return result;
    }
    

    /**
     * If the superclass finds nothing, the name is used to rename this entry on the server.
     * Returns null when the encoded name is null, unchanged, or the rename fails.
     */
    @Override
    public final FileItem rename(final String name, final CancelToken status) throws IOException {
        // perhaps there's an object to be found immediately ...
        FileItem output = super.rename(name, status);
        if (output == null) {
            FtpNetworkFileItem newval = null;
            
            // encode the name before going ahead ...
            final String oldName = (this.entry != null) ? this.entry.g() : null;
            final String newName = encodeSlashes(name);
            
            // check if both old and new are eligible to be renamed (not null) ...
            if (newName != null && this.entry != null) {
                // tries renaming the file now ...
                if (!newName.equals(oldName) && this.client.renameEntry(this.root, oldName, newName)) {
                    // Building from a clone leaves this item's name as it was. The new item
                    // resolves links again under the new name.
                    final i newEntry = this.entry.a(); // returns a clone
                    // change the name in the NEW one ...
                    newEntry.b(newName);
                    // create a new FileItem - this will discover links and paths by itself ...
                    newval = new FtpNetworkFileItem(this.client, this, this.base, this.root, newEntry);
                }
            }
            
            output = newval;
        }
        
        // return the fresh copy found ... or a null ...
        return output;
    }
    
    
    /**
     * Looks in the client's known items first and asks the server only on a miss.
     */
    @Override
    public final FileItem getChild(final String name, final Boolean isDir, final CancelToken status) {  
        // contruct things needed for finding an item ...
        final VfsPath rootpath = new VfsPath(this.getPathKey());
        final VfsPath filename = VfsPath.resolve(rootpath, name);
        
        // try finding the value now ...
        FileItem output = this.client.findItem(filename, isDir);
        if (output == null) {
            // otherwise ask the client for it ...
            output = this.client.findFile(this, filename, isDir, status);
        }
    
        return output;
    }
    

    @Override
    public final ItemList listChildren(final boolean retained, final boolean hidden, final CancelToken status) {
        // Only container types can be listed.
        try {
            // check if we are a path ...
            if (!this.type.isContainer()) {
                // we can't use this ...
                throw new Exception("FTPNetworkFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");
            }
            
            return this.prepareList(this.client.listFiles(this, status), retained, status);
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }


    @Override
    public final BaseItemAccess getAccess() {
        return this.client;
    }
    
    
    @Override
    public final boolean hasFlagBit(final int test) {
        switch (test) {
            case 61440 :
            case 61441 :
            case 61442 :
            case 61446 :
            case 61449 :
            case 61452 :
                return true;
                
            // depends on the server support ...
            case 61443 :
                return this.client.restSupported;

            case 61445 :
                return !(this.isLinkMember());

            case 61450 :
                return isLocalRoot(this.getSourceName());

            case 61453 :
                return this.isFileSystem();

            default :
                return super.hasFlagBit(test);
        }
    }


    /**
     * Deletes this entry on the server and returns the client's result. Link members delegate to
     * their target, and the filesystem item returns false without any server call.
     */
    @Override
    public final boolean delete(final boolean force, final CancelToken status) {
        // fast check if we belong to a link ...
        if (this.isLinkMember()) {
            return this.getLink().target.delete(force, status);
        }
        // nothing to do on the root ...
        if (this.isFileSystem()) {
            return false;
        }
        // remove this entry ...
        try {
            return this.client.removeEntry(this.root, this.entry.g(), this.type.isContainer(), this.buildCacheKey());
        }
        catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    
    /**
     * Renames the entry to its extension-normalized name. If isDir is null, a name without an
     * extension dot is treated as a directory. Returns a new item only when the name changes and
     * the rename succeeds.
     */
    @Override
    public final FileItem checkParent(final Boolean isDir, final CancelToken status) throws IOException {
        FileItem parentValue = null;
        
        // if we belong to a link ...
        if (this.isLinkMember()) {
            parentValue = this.getLink().target.checkParent(isDir, status);
        }
        // sometimes we are the root ...
        else if (this.isFileSystem()) {
            // this is handled by our Super ...
            parentValue = super.checkParent(isDir, status);
        }
        else if (this.entry == null) {
            parentValue = null;
        }
        else {
            final String oldname = this.entry.g();
            final String newname = normalizeExtension(oldname, (isDir != null) ? isDir.booleanValue() : 
                                                                        !hasExtensionDot(oldname));
            // No server call is made when the name is already normalized.
            if (newname.equals(oldname) || !this.client.renameEntry(this.root, oldname, newname)) {
                // nothing has changed ...
                parentValue = null;
            }
            else {
                final i newEntry = this.entry.a(); // returns a clone
                // change the name in the NEW one ...
                newEntry.b(newname);
                // create a new FileItem - this will discover links and paths by itself ...
                parentValue = new FtpNetworkFileItem(this.client, this, this.base, this.root, newEntry);
            }
        }
        
        return parentValue;
    }


    @Override
    public final FileItem createChild(final String name, final Boolean isDir, final CancelToken status) {
        try {
            // check if we are a path ...
            if (!this.type.isContainer()) {
                // we can't use this ...
                throw new Exception("FTPNetworkFileItem::createFile> Can't create a file inside this FileItem (not a path).");
            }

            // A null isDir returns null without contacting the server.
            return (isDir == null) ? null : this.client.createFile(this, new VfsPath(this.getPathKey()), encodeSlashes(name), isDir.booleanValue());
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    
    @Override
    public final ItemList getCachedChildren(final boolean retained, final boolean hidden, final CancelToken status) {
        try {
            // check if we are a path ...
            if (!this.type.isContainer()) {
                // we can't use this ...
                throw new Exception("FTPNetworkFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");
            }
            return this.prepareList(this.client.listFiles(this, status), retained, status);
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }


    @Override
    public final Object getExtra(final int key) {
        switch (key) {
            case 57344 :
                return 16384;

            default :
                return super.getExtra(key);
        }
    }
    

    @Override
    public final FileItem openChild(final String name, final Boolean isDir, final CancelToken status) {
        try {
            // check if we are a path ...
            if (!this.type.isContainer()) {
                // we can't use this ...
                throw new Exception("FTPNetworkFileItem::createPath> Can't create a path inside this FileItem (not a path).");
            }
            return (isDir == null) ? null : this.client.createDirectory(this, new VfsPath(this.getPathKey()), encodeSlashes(name), isDir.booleanValue());
        }
        catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }


    @Override
    protected final String getRealName() {
        // Needs an entry, so the filesystem item cannot use it.
        return VfsPath.joinPaths(this.root, this.entry.g());
    }


    @Override
    protected final VfsPath getRootPaths() {
        return new VfsPath(this.root);
    }


    @Override
    protected final String getRawName() {
        // just return the file name we contain ...
        return this.entry.g();
    }
    

    /**
     * A resolved link path takes precedence, then "/" for the filesystem item. Otherwise the base
     * and name are joined, behind a leading slash.
     */
    @Override
    public final String getPathSegment() {
        // this is wired to produce LEADING SLASH path names ...
        return this.resolvedPath != null ?
                this.resolvedPath : (this.isFileSystem()) ? "/" : "/" + VfsPath.joinPaths(this.base, this.entry.g());
    }


    @Override
    public final ItemType getType() {
        return this.type;
    }


    @Override
    public final TreePath getSourceType() {
        return this.attributes;
    }


    // throws any Throwable without declaring or wrapping it ...
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // The cast is unchecked and erased, so the original Throwable propagates unchanged. The
        // method never returns normally; its RuntimeException type only lets callers write throw.
        throw (T) t;
    }


}

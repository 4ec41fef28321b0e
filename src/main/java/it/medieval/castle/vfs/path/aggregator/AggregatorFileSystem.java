/*
 * Combines storage, media and provider sources under one root, registering each through addSource
 * and keeping them in the children vector in registration order. The root item from getRoot calls
 * back into this class for listings and name lookups, and getItem and the resolve methods search
 * the same vector, taking the first match. close tears down in a fixed order: it invalidates open
 * archive handlers, closes the base class, empties the caches, then closes each source and reports
 * all failures together.
 */
package it.medieval.castle.vfs.path.aggregator;

import android.content.Context;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileSystemOps;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.NameChecker;
import it.medieval.castle.cache.NameMapper;
import it.medieval.castle.cache2.BookCache;
import it.medieval.castle.contacts.ContactsSource;
import it.medieval.castle.filesystem.apk.ApplicationFileSystem;
import it.medieval.castle.filesystem.local.ExternalSdStorage;
import it.medieval.castle.filesystem.local.InternalSdStorage;
import it.medieval.castle.filesystem.local.LocalFileSystem;
import it.medieval.castle.filesystem.local.MicroSdStorage;
import it.medieval.castle.filesystem.local.PrimaryStorage;
import it.medieval.castle.filesystem.local.SdCardStorage;
import it.medieval.castle.filesystem.local.UsbStorage;
import it.medieval.castle.music.items.MusicProvider;
import it.medieval.castle.media.keys.image.ImageProvider;
import it.medieval.castle.media.keys.video.VideoProvider;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public final class AggregatorFileSystem extends BaseItemAccess
{

    public final UUID uuid;

    public final NameMapper descriptor;

    public final NameChecker layout;

    public final FileSystemOps storage;

    /**
     * Holds the registered sources in addSource order, which decides which source wins when labels
     * repeat. Every loop here skips null entries.
     */
    public final Vector<BaseItemAccess> children;

    /**
     * This table and sessions are both emptied by close, right after the base class closes.
     */
    public final Hashtable<String, FileItem> cache;

    public final Hashtable<String, ItemList> sessions;

    /**
     * close treats every non-null value as an ArchiveHandler and invalidates it while holding this
     * table's lock.
     */
    public final Hashtable<String, Object> openFiles;

// ********************************************************************************************************************************

    public AggregatorFileSystem(UUID id, FileSystemOps ops, NameChecker ck, NameMapper dc)
    {
        super(null);

        this.uuid = id;
        this.descriptor = dc;
        this.layout = ck;
        this.storage = ops;
        this.children = new Vector<BaseItemAccess>();
        this.cache = new Hashtable<String, FileItem>();
        this.sessions = new Hashtable<String, ItemList>();
        this.openFiles = new Hashtable<String, Object>();
    }

// ********************************************************************************************************************************

    public final boolean addSource(Context ctx, String src)
    {
        // Maps each known key to a new source bound to this file system and appends it, returning
        // true from Vector.add. A null or unknown key returns false. The first six keys build
        // sources without a Context; the last six are compared only when ctx is non-null, so
        // without one they return false. Adding the same key twice appends a second instance, and
        // label lookups then stop at the first.
        if (src != null)
        {
            if (src.equals("\ufdd0shd-sys"))
                return this.children.add(new PrimaryStorage(this));
            if (src.equals("\ufdd0shd-int"))
                return this.children.add(new InternalSdStorage(this));
            if (src.equals("\ufdd0shd-ext"))
                return this.children.add(new ExternalSdStorage(this));
            if (src.equals("\ufdd0rem-sd"))
                return this.children.add(new SdCardStorage(this));
            if (src.equals("\ufdd0rem-msd"))
                return this.children.add(new MicroSdStorage(this));
            if (src.equals("\ufdd0rem-usb"))
                return this.children.add(new UsbStorage(this));
            if (ctx != null)
            {
                if (src.equals("\ufdd0os-apk"))
                    return this.children.add(new ApplicationFileSystem(this, ctx.getPackageManager()));
                if (src.equals("\ufdd0abs-book"))
                    return this.children.add(new BookCache(this, ctx));
                if (src.equals("\ufdd0phone-book"))
                    return this.children.add(new ContactsSource(this, ctx));
                if (src.equals("\ufdd0os-image"))
                    return this.children.add(new ImageProvider(this, ctx));
                if (src.equals("\ufdd0os-music"))
                    return this.children.add(new MusicProvider(this, ctx));
                if (src.equals("\ufdd0os-video"))
                    return this.children.add(new VideoProvider(this, ctx));
            }
        }

        return false;
    }

    @Override
    protected final FileItem getRoot()
    {
        // A new root item is built on each call, so two calls never return the same object.
        return new AggregatorFileItem(this);
    }

    @Override
    public final String getLabel()
    {
        return "";
    }

// ********************************************************************************************************************************

    protected final ItemList listAll(CancelToken canc)
    {
        // Wraps each non-null source as an item, in list order. Cancellation stops the loop and
        // returns the items gathered so far.
        final ItemList fl = new ItemList();

        for (BaseItemAccess ac : (Vector<BaseItemAccess>) this.children)
        {
            if (ac == null)
            {
                continue;
            }
            if (CancelToken.isCancelledSafely(canc))
            {
                break;
            }

            fl.add(FileItem.itemOf(ac));
        }

        return fl;
    }

    /**
     * Static and constant true, so the root's getChild never refuses a matched source.
     */
    protected static boolean isAvailable()
    {
        return true;
    }

// ********************************************************************************************************************************

    public final BaseItemAccess getItem(String alias)
    {
        // A linear scan by exact label in which the first match wins; a null alias returns null
        // without scanning.
        if (alias != null)
        {
            for (BaseItemAccess ac : (Vector<BaseItemAccess>) this.children)
            {
                if (ac != null && ac.getLabel().equals(alias))
                {
                    return ac;
                }
            }
        }

        return null;
    }

    public final String resolveFile(File lf)
    {
        return this.resolveFileWithOption(lf, false);
    }

    /**
     * Resolves only files that exist. Each LocalFileSystem source is asked in list order to turn
     * the file into its own URI, and the first non-null answer is returned; other kinds of source
     * are passed over, and exp is forwarded unchanged.
     */
    public final String resolveFileWithOption(File lf, boolean exp)
    {
        if (lf != null && lf.exists())
        {
            for (BaseItemAccess ac : (Vector<BaseItemAccess>) this.children)
            {
                if (ac instanceof LocalFileSystem)
                {
                    final String uri = ((LocalFileSystem)ac).toUri(lf, exp);

                    if (uri != null)
                    {
                        return uri;
                    }
                }
            }
        }

        return null;
    }

    public final String resolvePath(String path)
    {
        // Wraps the string in a File, so the same existence check applies, with the flag fixed to
        // false.
        return path == null ? null : this.resolveFileWithOption(new File(path), false);
    }

// ********************************************************************************************************************************

    @Override
    public final void close()
        throws IOException
    {
        // Holding the table's own monitor blocks Hashtable puts and removes from other threads
        // until every handler is invalidated and the table is emptied.
        synchronized (this.openFiles)
        {
            for (Object v : this.openFiles.values())
            {
                if (v != null)
                {
                    ((ArchiveHandler)v).invalidate();
                }
            }

            this.openFiles.clear();
        }

        // If the base close throws, the caches are left as they are and no source is closed.
        super.close();

        this.cache.clear();
        this.sessions.clear();

        /* close every source, collecting all failures into one exception */
        final StringBuilder err = new StringBuilder();

        for (BaseItemAccess ac : (Vector<BaseItemAccess>) this.children)
        {
            if (ac == null)
            {
                continue;
            }

            try
            {
                ac.close();
            }
            catch (Throwable e)
            {
                // Messages are separated by a blank line, so two failing sources give one
                // IOException whose text holds both toString results.
                if (err.length() > 0)
                {
                    err.append("\n\n");
                }
                err.append(e.toString());
            }
        }

        if (err.length() != 0)
        {
            throw new IOException(err.toString());
        }
    }

// ********************************************************************************************************************************

}

/*
 * Acts as the root entry of the aggregated file system, exposing the sources registered in
 * AggregatorFileSystem as its only children. Name lookups go through getChild, which resolves the
 * path and scans the owner's source list by label. Both listing methods build a fresh list from
 * the owner's listAll on every call. Delete, create, open and stream requests throw through
 * sneakyThrow, and parent, info and remap queries answer null.
 */
package it.medieval.castle.vfs.path.aggregator;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Vector;

final class AggregatorFileItem extends FileItem
{

    /**
     * The owner of this root, which supplies the source list, the availability check and the
     * listing; getAccess hands it back.
     */
    private final AggregatorFileSystem fileSystem;

// ********************************************************************************************************************************

    AggregatorFileItem(AggregatorFileSystem fs)
    {
        super();

        this.fileSystem = fs;
    }

// ********************************************************************************************************************************

    @Override
    public final ItemType getType()
    {
        return ItemType.IT_FSYS;
    }

    @Override
    public final TreePath getSourceType()
    {
        return null;
    }

// ********************************************************************************************************************************

    @Override
    public final BaseItemAccess getAccess()
    {
        return this.fileSystem;
    }

// ********************************************************************************************************************************

    @Override
    public final boolean delete(boolean test, CancelToken canc)
    {
        // Deletion is refused on the root with a checked Exception, raised through sneakyThrow so
        // the override needs no throws clause.
        throw sneakyThrow(new Exception("AggregatorFileItem::delete> Feature not supported."));
    }

    @Override
    public final boolean isHidden()
    {
        return false;
    }

    /**
     * Three fixed flag values are always reported as set on this root, and every other value falls
     * through to the inherited check.
     */
    @Override
    public final boolean hasFlagBit(int flag)
    {
        final boolean bit;

        switch (flag)
        {
            case 61445:
            case 61449:
            case 61450:
            {
                bit = true;

                break;
            }

            default:
            {
                bit = super.hasFlagBit(flag);

                break;
            }
        }

        return bit;
    }

    @Override
    public final boolean isRootLevel()
    {
        return true;
    }

// ********************************************************************************************************************************

    @Override
    public final long getContentLength()
    {
        // No size or date is taken from any source: this method and getContentDate both return -1.
        return -1;
    }

    @Override
    public final long getContentDate()
    {
        return -1;
    }

// ********************************************************************************************************************************

    @Override
    public final FileAttributes getInfo()
    {
        return null;
    }

// ********************************************************************************************************************************

    @Override
    public final InputStream openStream()
    {
        throw sneakyThrow(new Exception("AggregatorFileItem::openFileStream> Feature not supported."));
    }

    @Override
    public final SeekableInputStream openSeekableStream()
    {
        throw sneakyThrow(new Exception("AggregatorFileItem::openFileSeekable> Feature not supported."));
    }

// ********************************************************************************************************************************

    @Override
    public final FileItem remap(FileItem canc, FileItem filt, AbstractMap recp)
    {
        return null;
    }

// ********************************************************************************************************************************

    @Override
    public final FileItem checkParent(Boolean test, CancelToken canc)
    {
        // A null parent matches isRootLevel answering true.
        return null;
    }

    /**
     * Resolves the path with no base, so '.' and '..' are applied, a leading slash makes no
     * difference, and '..' cannot climb above the root. Only a one-segment result can match:
     * "/docs/" becomes the single segment "docs" and is compared with each source label in list
     * order, while "a/b" returns null. The first label match decides the result; if the owner
     * reports itself unavailable, the lookup returns null instead of trying later sources.
     */
    @Override
    public final FileItem getChild(String _path, Boolean test, CancelToken canc)
    {
        if (test == YES)
        {
            return null;
        }
        else
        {
            final VfsPath vsp = VfsPath.resolve(null, _path);

            if (!vsp.isEmpty2())
            {
                final String[] parts = vsp.getSegments();

                if (parts.length == 1)
                {
                    for (BaseItemAccess ac : (Vector<BaseItemAccess>) this.fileSystem.children)
                    {
                        // Cancellation ends the scan, and the method returns null rather than a
                        // partial match.
                        if (CancelToken.isCancelledSafely(canc))
                        {
                            break;
                        }
                        if (ac != null && ac.getLabel().equals(parts[0]))
                        {
                            if (this.fileSystem.isAvailable())
                            {
                                return FileItem.itemOf(ac);
                            }

                            return null;
                        }
                    }
                }

                return null;
            }

            /* an empty path addresses the root itself */
            return this;
        }
    }

    @Override
    public final FileItem createChild(String path, Boolean test, CancelToken canc)
    {
        throw sneakyThrow(new Exception("AggregatorFileItem::createFile> Feature not supported."));
    }

    @Override
    public final FileItem openChild(String path, Boolean test, CancelToken canc)
    {
        throw sneakyThrow(new Exception("AggregatorFileItem::createPath> Feature not supported."));
    }

// ********************************************************************************************************************************

    @Override
    public final ItemList listChildren(boolean thumbs, boolean media, CancelToken canc)
    {
        // The media flag is not passed on; only the fresh listAll result, thumbs and the token
        // reach prepareList.
        return this.prepareList(this.fileSystem.listAll(canc), thumbs, canc);
    }

    /**
     * Builds its input from listAll exactly as listChildren does.
     */
    @Override
    public final ItemList getCachedChildren(boolean thumbs, boolean media, CancelToken canc)
    {
        return this.prepareList(this.fileSystem.listAll(canc), thumbs, canc);
    }

// ********************************************************************************************************************************

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t)
        throws T
    {
        // Call sites infer T as RuntimeException, so a checked exception needs no throws clause,
        // and the erased cast throws the original object unchanged. Callers write throw before the
        // call so the compiler treats the statement as ending the method.
        throw (T)t;
    }

}

/*
 * Models every node of a PbapDevice's virtual phone book tree. This covers the root (all fields
 * null), storage aliases at the top, and folder and file aliases under a storage. It also covers
 * vCard entries built from a folder listing. The parent path, item name and handle together decide
 * the type, whether the item streams (handle set) or lists (no handle), its shown name and its
 * extras. Listing and streaming are delegated to the device. Child lookup first asks
 * device.findItem, then builds items straight from path segments. Every write operation throws.
 * Construction calls device.getSize, which may query the remote device the first time a storage
 * and folder pair is seen and caches the answer after that.
 */
package it.medieval.castle.bluetooth.pbap;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.TreePath;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final class PbapFileItem extends
	FileItem
{
	/**
	 * Listing overlay icon resources of the file aliases.
	 */
	private static final Map iconIds = new HashMap();
	
	/**
	 * Only the five file aliases have an entry, so presence in this map is one of the tests
	 * buildCacheKey applies; the numbers are resource ids used as listing overlay icons.
	 */
	static
	{
		iconIds.put("\ufdd0bt-pbap_file_pb" , Integer.valueOf(2130837870));
		iconIds.put("\ufdd0bt-pbap_file_ich", Integer.valueOf(2130837866));
		iconIds.put("\ufdd0bt-pbap_file_och", Integer.valueOf(2130837869));
		iconIds.put("\ufdd0bt-pbap_file_mch", Integer.valueOf(2130837867));
		iconIds.put("\ufdd0bt-pbap_file_cch", Integer.valueOf(2130837865));
	}
	
	/**
	 * PBAP device.
	 */
	private final PbapDevice device;
	
	/**
	 * Path of the parent of this item.
	 */
	private final VfsPath parent;
	
	/**
	 * Name of this item; can be a path segment, a path alias or a file alias.
	 */
	private final String itemName;
	
	/**
	 * Phonebook object handle, for files; null otherwise.
	 */
	private final String handle;
	
	/**
	 * Size reported by the device for this item: -1 if it can't be obtained, null if unknown.
	 */
	private final Integer iconId;
	
	/**
	 * Создать корень дерева для PBAP-устройства.
	 * 
	 * @param device Устройство PBAP.
	 */
	PbapFileItem(final PbapDevice device)
	{
		// Root item: with parent, name and handle all null, getType gives IT_FSYS and
		// getSize(null, null) yields the storage count, 3.
		this(device, null, null, null);
	}
	
	/**
	 * Create a new PBAPBluetoothFileItem instance.
	 * 
	 * @param device PBAP device.
	 * @param parent Path of the parent of this item.
	 * @param itemName Name of this item; can be a path segment, path alias or file alias.
	 * @param handle Phonebook handle, for files; null otherwise.
	 */
	PbapFileItem(final PbapDevice device, final VfsPath parent, final String itemName, final String handle)
	{
		this.device = device;
		this.parent = parent;
		this.itemName = itemName;
		this.handle = handle;
		// The field gets whatever getSize returns, not an icon. For an empty parent with a storage
		// alias this is 10 (5 folder names plus 5 file aliases). For a storage parent with a
		// folder or file alias it is a cached remote count, or -1 on failure. Other combinations
		// give null.
		this.iconId = device.getSize(parent, itemName);
	}
	
	/**
	 * Check if this item is a known file alias inside a storage folder,
	 * which has a listing overlay icon.
	 * 
	 * @return True if an icon should be present for this item,
	 * false otherwise.
	 */
	private final boolean buildCacheKey()
	{
		// All four tests must hold: a parent exists, a handle exists, the name is a known file
		// alias, and the parent path is a storage name.
		return this.parent != null &&
		       this.handle != null &&
		       this.iconIds.get(this.itemName) != null &&
		       PbapDevice.isStorageName(this.parent.getPath());
	}
	
	@Override
	public final boolean isContainer()
	{
		// Example: a listing entry with handle "0.VCF" under a storage/folder path (two segments)
		// is a container; the same handle at any other depth is not.
		return "0.vcf".equalsIgnoreCase(this.handle) &&
		       this.parent != null && this.parent.countSegments() == 2;
	}
	
	@Override
	public final boolean isRootLevel()
	{
		boolean rootLevel = super.isRootLevel();
		
		try
		{
			if(rootLevel)
			{
				// A root-level answer from super is confirmed by resolving this item's own path
				// through getChild, expecting a file when a handle exists and a folder otherwise;
				// a null result or any throwable downgrades it to not root level.
				if(!this.isFileSystem() && this.getChild(new VfsPath(this.getPathKey()).toLeadingSlashString(), this.handle != null? YES : NO, null) == null)
				{
					rootLevel = false;
				}
			}
		}
		catch(final Throwable e)
		{
			rootLevel = false;
		}
		
		return rootLevel;
	}
	
	@Override
	public final long getContentLength()
	{
		return -1;
	}
	
	@Override
	public final long getContentDate()
	{
		return -1;
	}
	
	@Override
	public final boolean isHidden()
	{
		// A top-level storage alias is hidden when the device constructor failed to open that
		// storage and added it to unavailableNames; the memory storage is never probed there.
		return (VfsPath.isNullOrEmpty(this.parent) && this.handle == null && this.device.unavailableNames.contains(this.itemName)) || super.isHidden();
	}
	
	@Override
	public final FileAttributes getInfo()
	{
		// A new read-only attribute object is built on each call.
		return new ReadOnlyFileMode();
	}
	
	@Override
	public final InputStream openStream()
	{
		try
		{
			// Only file aliases and listing entries carry a handle; device.openStream also returns
			// null unless the parent has one or two segments.
			if(this.handle == null)
			{
				throw new Exception("PBAPBluetoothFileItem::openFileStream> This FileItem can't be opened as stream (not a file).");
			}
			
			return this.device.openStream(this.parent, this.handle);
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final SeekableInputStream openSeekableStream()
	{
		try
		{
			throw new Exception("PBAPBluetoothFileItem::openFileSeekable> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final FileItem rename(final String query, final CancelToken cancelToken)
		throws IOException
	{
		final FileItem result;
		
		// super gets first say; when it returns null, only items passing buildCacheKey can return
		// themselves, and all others get null.
		final FileItem tmp = super.rename(query, cancelToken);
		if(tmp != null)
		{
			result = tmp;
		}
		else if(this.buildCacheKey())
		{
			final String name = this.encodeSlashes(query);
			if(name != null || this.hasFlagBit(61450))
			{
				this.getAccess().getContext().layout.isSame(this.itemName, name);
				result = this;
			}
			else
			{
				result = null;
			}
		}
		else
		{
			result = null;
		}
		
		return result;
	}
	
	@Override
	public final FileItem getChild(final String childName, final Boolean expectedType, final CancelToken cancelToken)
	{
		FileItem result;
		
		// The do/while(false) loop lets each rule leave early with a result through break;
		// reaching the end resets the result to null.
		do
		{
			// Let the item access resolve the child first
			
			final VfsPath currentPath = VfsPath.resolve(new VfsPath(this.getPathKey()), childName);
			result = this.device.findItem(currentPath, expectedType);
			if(result != null)
			{
				break;
			}
			
			// Otherwise, allow accessing file or paths without using
			// an alias, but only if at least one segment is valid
			
			final String[] segments = currentPath.getSegments();
			// Only depths 1 to 3 (storage, folder or alias, vCard handle) can be built by hand.
			if(segments.length == 0 || segments.length > 3)
			{
				break;
			}
			
			// First level segment must be a storage name
			
			final String storage = segments[0];
			if(!PbapDevice.isStorageName(storage))
			{
				break;
			}
			
			// Second level segment can be a path name or a file alias
			
			if(segments.length == 1)
			{
				// YES asks for a file, so a bare storage name resolves to a folder item with an
				// empty parent unless a file was demanded or the token is cancelled.
				if(expectedType != YES && !CancelToken.isCancelledSafely(cancelToken))
				{
					result = new PbapFileItem(this.device, new VfsPath(), storage, null);
					break;
				}
			}
			else if(segments.length == 2)
			{
				if(!CancelToken.isCancelledSafely(cancelToken))
				{
					final String second = segments[1];
					// Folder names are tried before file names. Example: [storage, "och.vcf"] is
					// no folder name, so it becomes an item named by the och file alias with
					// handle "och.vcf".
					if(expectedType != YES && PbapDevice.isPathName(second))
					{
						result = new PbapFileItem(this.device, new VfsPath(storage), second, null);
						break;
					}
					
					if(expectedType != NO && PbapDevice.fileNames.containsKey(second))
					{
						result = new PbapFileItem(this.device, new VfsPath(storage), (String) PbapDevice.fileNames.get(second), second);
						break;
					}
				}
			}
			
			// Third level segment can be a vCard handle, but only if the second level
			// segment is a path name
			
			if(segments.length == 3 && expectedType != NO)
			{
				if(!CancelToken.isCancelledSafely(cancelToken))
				{
					final String second = segments[1];
					if(PbapDevice.isPathName(second))
					{
						final VfsPath path = new VfsPath(storage);
						path.appendSegment(second);
						
						final String third = segments[2];
						if(this.device.pushFile(path, third, cancelToken))
						{
							result = new PbapFileItem(this.device, path, third, third);
							break;
						}
					}
				}
			}
			
			result = null;
		}
		while(false);
		
		return result;
	}
	
	@Override
	public final ItemList listChildren(final boolean regenerate, final boolean generateThumb, final CancelToken cancelToken)
	{
		try
		{
			// Only items without a handle are listed. device.listChildren returns fixed entries at
			// the root and storage levels and fetches the XML listing deeper down; it may return
			// null on cancel.
			if(this.handle != null)
			{
				throw new Exception("PBAPBluetoothFileItem::getBrowsingListing> Can't get listing of this FileItem (not a path).");
			}

			return this.prepareList(this.device.listChildren(this, cancelToken), regenerate, cancelToken);
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final BaseItemAccess getAccess()
	{
		return this.device;
	}

	@Override
	protected final String getNameOf(final boolean alwaysShowExtension)
	{
		final String file;

		// Names that pass isLocalRoot are translated through the layout, with "(empty)" used as
		// the key for an empty name; other names show as stored.
		if(isLocalRoot(this.itemName))
		{
			file = this.getAccess().getContext().layout.lookup(this.itemName.isEmpty()? "(empty)" : this.itemName);
		}
		else
		{
			file = this.itemName;
		}
		
		// Example: a listing entry named "Home" with a handle shows as "Home.vcf" when
		// alwaysShowExtension is set, and as "Home" otherwise.
		return this.handle != null && alwaysShowExtension? file + ".vcf" : file;
	}
	
	@Override
	public final boolean hasFlagBit(final int flagId)
	{
		final boolean result;
		
		switch(flagId)
		{
		case 61442:
			result = true;
			break;
			
		case 61449:
			// True for every item without a handle and for file aliases passing buildCacheKey;
			// listing entries with a handle get false.
			result = this.handle == null || this.buildCacheKey();
			break;
		
		case 61440:
		case 61441:
		case 61443:
		case 61445:
		case 61446:
			result = false;
			break;
			
		case 61450:
		case 61452:
		case 61453:
			result = true;
			break;
			
		default:
			result = super.hasFlagBit(flagId);
			break;
		}
		
		return result;
	}
	
	@Override
	public final boolean delete(final boolean allowSendToBin, final CancelToken cancelToken)
	{
		try
		{
			throw new Exception("PBAPBluetoothFileItem::delete> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final FileItem createChild(final String fileName, final Boolean isDirectory, final CancelToken cancelToken)
	{
		try
		{
			throw new Exception("PBAPBluetoothFileItem::createFile> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final ItemList getCachedChildren(final boolean regenerate, final boolean generateThumb, final CancelToken cancelToken)
	{
		try
		{
			if(this.handle != null)
			{
				throw new Exception("PBAPBluetoothFileItem::getTransferListing> Can't get listing of this FileItem (not a path).");
			}

			return this.prepareList(this.device.listChildren(this, cancelToken), regenerate, cancelToken);
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final Object getExtra(final int extraId)
	{
		final Object result;
		
		switch(extraId)
		{
		case 57344:
			// Extra 57344 is always 8192, while 57345 passes on the getSize result stored in
			// iconId.
			result = Integer.valueOf(8192);
			break;
			
		case 57345:
			result = this.iconId;
			break;
			
		case 57351:
			result = this.isContainer();
			break;
						
		case 57355:
			// The icon resource is given only to file aliases inside a storage; every other item
			// gets null.
			result = this.buildCacheKey()? ((Integer) iconIds.get(this.itemName)) : null;
			break;
			
		case 57358:
			result = this.handle;
			break;
		
		default:
			result = super.getExtra(extraId);
			break;
		}
		
		return result;
	}
	
	@Override
	public final FileItem openChild(final String fileName, final Boolean isDirectory, final CancelToken cancelToken)
	{
		try
		{
			throw new Exception("PBAPBluetoothFileItem::createPath> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	protected final String getRealName()
	{
		// The real name joins the parent path with the handle when present, else with the item
		// name.
		return VfsPath.joinPaths(this.parent, this.getRawName());
	}

	@Override
	protected final VfsPath getRootPaths()
	{
		return new VfsPath(this.parent);
	}

	@Override
	protected final String getRawName()
	{
		return this.handle != null? this.handle : this.itemName;
	}

	@Override
	public final String getPathSegment()
	{
		// Aliases in the path key are mapped to remote folder names by normalizePath, for example
		// [sim1 alias, pb alias] becomes "/SIM1/telecom/pb".
		return PbapDevice.normalizePath(new VfsPath(this.getPathKey())).toLeadingSlashString();
	}
	
	@Override
	public final String getExtension()
	{
		return this.handle == null? "" : "vcf";
	}
	
	@Override
	public final ItemType getType()
	{
		// With a parent, a handle marks a file and its absence a folder; without a parent, the
		// root is IT_FSYS and a handle gives IT_NONE.
		return this.parent != null?
			this.handle == null? ItemType.IT_PATH : ItemType.IT_FILE
			:
			this.handle == null? ItemType.IT_FSYS : ItemType.IT_NONE;
	}
	
	@Override
	public final TreePath getSourceType()
	{
		// Only items with a handle are tied to the contact category path.
		return this.handle == null? null : this.getHotPath(HotCategory.HOT_CONTACT);
	}
	
	/**
	 * Rethrow any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
		throws T
	{
		throw (T) thrown;
	}
}

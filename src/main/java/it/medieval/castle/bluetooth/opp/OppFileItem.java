/*
 * Stands in as the single, empty root of an OPP Bluetooth storage, which OppRoot hands out from
 * getRoot and which returns that OppRoot from getAccess. The item always reports itself as root
 * level with a filesystem type and no parent. Its child lookups return null, and both listings are
 * new empty lists, so nothing can be browsed below it. Length and date are unknown, and it has no
 * attributes. Opening a stream, deleting or creating throws a checked exception without declaring
 * it.
 */
package it.medieval.castle.bluetooth.opp;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.category.store.TreePath;

import java.io.InputStream;

final class OppFileItem extends
	FileItem
{
	/**
	 * Bluetooth storage reference.
	 */
	private final OppRoot root;
	
	/**
	 * Создать корень дерева для указанного хранилища Bluetooth.
	 * 
	 * @param root Доступ к хранилищу.
	 */
	OppFileItem(final OppRoot root)
	{
		// The owning access is the item's only state, so items built for the same root answer
		// every query the same way.
		this.root = root;
	}
	
	@Override
	public final boolean isRootLevel()
	{
		return true;
	}
	
	@Override
	public final long getContentLength()
	{
		// -1 marks the length as unknown; getContentDate uses the same value for the date.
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
		return false;
	}
	
	@Override
	public final FileAttributes getInfo()
	{
		// Callers get no attribute object here and must cope with null.
		return null;
	}
	
	@Override
	public final InputStream openStream()
	{
		// The checked Exception is caught at once and passed to sneakyThrow, so it reaches the
		// caller although the override declares no checked exceptions.
		try
		{
			throw new Exception("OPPBluetoothFileItem::openFileStream> Feature not supported.");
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
			throw new Exception("OPPBluetoothFileItem::openFileSeekable> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final FileItem getChild(final String childName, final Boolean expectedType, final CancelToken cancelToken)
	{
		// Any name resolves to nothing, which matches the empty listings returned below.
		return null;
	}
	
	@Override
	public final ItemList listChildren(final boolean fromCache, final boolean noHidden, final CancelToken cancelToken)
	{
		return new ItemList();
	}
	
	@Override
	public final BaseItemAccess getAccess()
	{
		return this.root;
	}
	
	@Override
	public final boolean hasFlagBit(final int flagId)
	{
		final boolean result;
		
		// These three flag ids are forced to true for this root; every other id is answered by
		// FileItem.
		switch(flagId)
		{
		case 61445:
		case 61449:
		case 61450:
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
			throw new Exception("OPPBluetoothFileItem::delete> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final FileItem checkParent(final Boolean expectedType, final CancelToken cancelToken)
	{
		// No parent is reported, in line with isRootLevel always returning true.
		return null;
	}
	
	@Override
	public final FileItem createChild(final String fileName, final Boolean isDirectory, final CancelToken cancelToken)
	{
		try
		{
			throw new Exception("OPPBluetoothFileItem::createFile> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public final ItemList getCachedChildren(final boolean defaultListing, final boolean generateThumb, final CancelToken cancelToken)
	{
		return new ItemList();
	}
	
	@Override
	public final FileItem openChild(final String fileName, final Boolean isDirectory, final CancelToken cancelToken)
	{
		try
		{
			throw new Exception("OPPBluetoothFileItem::createPath> Feature not supported.");
		}
		catch(final Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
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
	
	/**
	 * Rethrow any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown)
		throws T
	{
		// The cast to T is unchecked and erased, so the original throwable is thrown unchanged;
		// the RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the
		// compiler sees the branch end.
		throw (T) thrown;
	}
}

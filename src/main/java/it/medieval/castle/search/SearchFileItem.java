/*
 * Presents a search folder as one file-system container item whose children are the search
 * results. Listing goes through the folder, which either runs the search or reuses its cached
 * results. Location and key come from the source item plus the filters, and remap follows changes
 * to the source. The stream, create, delete and openChild methods throw, and checkParent and
 * getChild return null.
 */
package it.medieval.castle.search;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUri;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.cache.SeekableInputStream;
import it.medieval.castle.category.store.TreePath;

import java.io.InputStream;
import java.util.AbstractMap;

final class SearchFileItem extends FileItem
{
	/**
	 * Supplies the source, filters, cached results and last-update time that every method here
	 * relies on.
	 */
	private final SearchFolder				folder;
	
	//		Constructor.
	//

	SearchFileItem(SearchFolder folder)
	{
		super();
		
		this.folder = folder;
	}

	//		Provider.
	//

	@Override
	public final ItemType getType()
	{
		return ItemType.IT_FSYS;
	}

	@Override
	public final BaseItemAccess getAccess()
	{
		return folder;
	}

	@Override
	public final TreePath getSourceType()
	{
		return null;
	}

	@Override
	public final boolean hasFlagBit(int flagBit)
	{
		// The three listed flags are always set for this item; any other flag is answered by the
		// base class.
		switch (flagBit) {
			case 61445:
			case 61449:
			case 61450:
				return true;
			default:
				return super.hasFlagBit(flagBit);
		}
	}

	@Override
	public final Object getExtra(int key)
	{
		return (key == 57350) ? Boolean.TRUE : super.getExtra(key);
	}

	@Override
	protected final Object[] getFormatArgs()
	{
		// The only format argument is the time of the folder's last search attempt, in
		// milliseconds.
		return new Object[] {
			Long.valueOf(folder.lastUpdated.get())
		};
	}
	
	@Override
	public final boolean isRootLevel()
	{
		return folder.source.isRootLevel();
	}
	
	//		Getters.
	//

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
		return false;
	}
	
	@Override
	public final FileAttributes getInfo()
	{
		return null;
	}

	//		Modifiers.
	//

	@Override
	public final FileItem remap(FileItem add, FileItem delete, AbstractMap usage)
	{
		var				source = folder.source.remap(add, delete, usage);

		//	Unchanged source keeps this item; a changed one gets a new folder sharing the results.
		return (source == null) ? null : (source == folder.source) ? this : new SearchFileItem(new SearchFolder(folder, source));
	}

	@Override
	public final boolean delete(boolean recursive, CancelToken cancel)
	{
		// sneakyThrow never returns; the throw keyword only lets the compiler treat the call as an
		// exit.
		throw sneakyThrow(new Exception("SearchFileItem::delete> Feature not supported."));
	}

	//		Input operations.
	//

	@Override
	public final InputStream openStream()
	{
		throw sneakyThrow(new Exception("SearchFileItem::openFileStream> Feature not supported."));
	}

	@Override
	public final SeekableInputStream openSeekableStream()
	{
		throw sneakyThrow(new Exception("SearchFileItem::openFileSeekable> Feature not supported."));
	}

	//		Containers operations.
	//

	@Override
	public final FileItem checkParent(Boolean create, CancelToken cancel)
	{
		return null;
	}

	@Override
	public final FileItem getChild(String name, Boolean create, CancelToken cancel)
	{
		return null;
	}

	@Override
	public final FileItem openChild(String path, Boolean create, CancelToken cancel)
	{
		throw sneakyThrow(new Exception("SearchFileItem::createPath> Feature not supported."));
	}
	
	@Override
	public final ItemList listChildren(boolean recurse, boolean refresh, CancelToken cancel)
	{
		// Both listing methods take the same path. The folder searches again when refresh is set
		// or nothing has been loaded yet; otherwise it hands back a copy of the cached results.
		return prepareList(folder.load(refresh, cancel), recurse, cancel);
	}

	@Override
	public final ItemList getCachedChildren(boolean recurse, boolean refresh, CancelToken cancel)
	{
		return prepareList(folder.load(refresh, cancel), recurse, cancel);
	}

	@Override
	public final FileItem createChild(String path, Boolean mkdirs, CancelToken cancel)
	{
		throw sneakyThrow(new Exception("SearchFileItem::createFile> Feature not supported."));
	}

	//		Location operations.
	//

	@Override
	public final String getLocation(Boolean alt)
	{
		// With filters, the result is the source location plus "~" and the SHA-256 hex of the
		// filters text. Searches of one source with different filters therefore get distinct
		// locations.
		return folder.source.getLocation(alt) + ((folder.filters == null) ? "" : "~" + sha256Hex(folder.filters.toString()));
	}
	
	@Override
	public final String getKey(Boolean alt)
	{
		String			key = null;
		FileUri			uri;
		
		//	Rebuild the source key with the source filters merged with the filters of this folder.
		uri = FileUri.tryParse(folder.source.getKey(null));
		// If the source key does not parse, the result stays null.
		if (uri != null) {
			var			sourceFilters = SearchOptionsList.fromJsonText(uri.fragment);
			
			if (sourceFilters == null) {
				sourceFilters = new SearchOptionsList();
			}
			sourceFilters.addAll(folder.filters);
			// Mask example: alt null or TRUE gives ~0x10, clearing only bit 0x10; alt FALSE gives
			// ~0x11, clearing bits 0x01 and 0x10. The merged filters become the fragment.
			key = FileUri.withFragment(uri.format(~((alt != Boolean.FALSE ? 0 : 1) | 0x10)), sourceFilters.toString());
		}
		
		return key;
	}

	//	Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the given throwable propagates as it is.
		throw (T) thrown;
	}
}

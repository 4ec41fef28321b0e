/*
 * Caches the results of searching a source item with a list of filters, and serves them to search
 * file items. A search walker computes the results on the first load or on refresh, and they are
 * kept in a single item list. A folder rebuilt for a remapped source shares that list, the loaded
 * flag and the timestamp with its base, so a search run through either one is seen by both.
 */
package it.medieval.castle.search;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class SearchFolder extends BaseItemAccess
{
	protected final FileItem				source;
	protected final SearchOptionsList		filters;
	private final ItemList					items;
	private final AtomicBoolean				loaded;
	protected final AtomicLong				lastUpdated;
	
	//		Constructor.
	//

	SearchFolder(SearchFolder baseFolder, FileItem searchBase)
	{
		super(searchBase.getDatabase());
		
		this.source			= searchBase;
		this.filters		= baseFolder.filters;
		this.items			= baseFolder.items;
		this.loaded			= baseFolder.loaded;
		this.lastUpdated	= baseFolder.lastUpdated;
	}
	
	public SearchFolder(FileItem searchBase, SearchOptionsList searchFilters, ItemList fileItems)
	{
		super(searchBase.getDatabase());
		
		lastUpdated = new AtomicLong(System.currentTimeMillis());
		loaded = new AtomicBoolean();
		// A supplied list counts as already loaded, so the first load returns a copy of it instead
		// of searching.
		if (fileItems != null) {
			items = fileItems;
			loaded.set(true);
		}
		else {
			items = new ItemList();
			loaded.set(false);
		}
		//	Searching inside a search folder: search its source with the
		//	filters of both searches.
		if (searchBase.isFileSystem() && (searchBase instanceof SearchFileItem)) { 					
			var folder = (SearchFolder) searchBase.getAccess();
			var merged = new SearchOptionsList(folder.filters);
			merged.addAll(searchFilters);
			searchBase = folder.source;
			searchFilters = merged;
		}
		source = searchBase;
		filters = searchFilters;
	}
	
	//		Internals.
	//

	protected final ItemList load(boolean refresh, CancelToken cancel)
	{
		ItemList			contents;
		SearchWalker		finder;
		
		// If the walker throws, loaded keeps its value and the list is untouched, but lastUpdated
		// is still reset.
		if (refresh || !loaded.get()) {
			try {
				finder = new SearchWalker(source, filters, null, cancel);
				contents = finder.search();
				items.replaceAllFrom(contents);
				loaded.set(true);
			}
			finally {
				lastUpdated.set(System.currentTimeMillis());
			}
		}
		else {
			// A copy, so callers cannot change the cached list.
			contents = new ItemList(items);
		}
		return contents;
	}

	public final void replaceItems(FileItem searchRoot, FileItem oldItem, AbstractMap usage)
	{
		int				index;
		FileItem		currentItem;
		FileItem		newItem;
		
		// Before the first load there is nothing to remap. A null or identical result keeps the
		// current entry.
		if (loaded.get()) {
			for (index = 0; index < items.size(); index++) {
				currentItem = items.get(index);
				newItem = currentItem.remap(searchRoot, oldItem, usage);
				if ((newItem != null) && (newItem != currentItem)) {
					items.set(index, newItem);
				}
			}
		}
	}
		
	@Override
	public final String getLabel()
	{
		return "\ufdd0abs-find";
	}

	@Override
	protected final FileItem getRoot()
	{
		return new SearchFileItem(this);
	}
	
	public final void removeMissing()
	{
		FileItem		fileItem;
		Iterator<FileItem>	fileIter;
		
		if (loaded.get()) {
			fileIter = items.iterator();
			while (fileIter.hasNext()) {
				fileItem = fileIter.next();
				// Null entries are kept, and every other item that is not at root level is
				// removed.
				if ((fileItem != null) && !fileItem.isRootLevel()) {
					fileIter.remove();
				}
			}
		}
	}
}

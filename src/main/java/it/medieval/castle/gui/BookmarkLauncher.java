/*
 * Packs bookmark arguments into a TypedPreferences bundle and starts the matching operation as a
 * task on the given page's state, using the context's delegate. Each method does nothing when a
 * required argument is missing.
 */
package it.medieval.castle.gui;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache2.BookmarkFile;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

public final class BookmarkLauncher
{
	// Start the bookmark home operation for one item
	//
	public final static void sendFileBookmarkHome(final A_Ambient context,
														 final Page    home,
														 final BookmarkFile  book,
														 final FileItem item)
	{
		// The item is not checked here and is stored under file_item as given.
		if ((context != null) && (home != null) && (book != null))
		{
			final TypedPreferences arguments = new TypedPreferences();

			arguments.put("file_item", item);
			arguments.put("file_book", book);

			home.getState().runTask(context.getDelegate(),
								  OperationType.OP_FILE_BOOKMARKS_HOME, arguments);
		}
	}
	
	// Send a bookmark list request
	//
	public final static void sendFileBookmarks(final A_Ambient context,
													  final Page      home,
													  final BookmarkFile	 parent,
													  final ItemList listing)
	{
		// An empty listing is treated like a missing one, so no task is started for it.
		if ((context != null) && (home != null) && (parent != null) && (listing != null) && !listing.isEmpty())
		{
			final TypedPreferences arguments = new TypedPreferences();

			arguments.put("file_item", parent);
			arguments.put("file_listing", listing);
			
			home.getState().runTask(context.getDelegate(), OperationType.OP_FILE_BOOKMARKS, arguments);
		}
	}
}

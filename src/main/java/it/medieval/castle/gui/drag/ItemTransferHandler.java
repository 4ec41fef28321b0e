package it.medieval.castle.gui.drag;

import android.view.View;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache2.BookmarkFile;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BookmarkLauncher;
import it.medieval.castle.gui.ListingInfo;
import it.medieval.castle.gui.ambient.Page;

// drag/drop filter for transfer of directory in the file listing
public final class ItemTransferHandler extends SourceDragHandler
{
	public ItemTransferHandler(final Page owner) {
		super(owner);
	}
	
	@Override
	protected final DragFeedbackEntry createFeedback(final View target, final ListingInfo info) {
		DragFeedbackEntry deliver = null;
		final BookmarkFile book = (BookmarkFile)target.getTag();
		if ( book != null && info != null ) {
			// Feedback accepts only a listing of exactly one folder on the bookmark's own file
			// system, the one dropOn makes home. Any other selection is refused with the target
			// message.
			if ( !book.getDatabase().uuid.equals(info.connection.getUuid()) )
				deliver = new DragFeedbackEntry(Boolean.FALSE,R.string.drag_mismatch_home);
			else if ( info.folderCount == 1 && info.fileCount == 0 && info.totalCount == 1 )
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_book_transfer);
			else deliver = new DragFeedbackEntry(Boolean.FALSE,R.string.drag_book_target);
		}
		return( deliver );
	}
	
	@Override
	protected final boolean accepts(final View target) {
		return( target != null && target.getTag() instanceof BookmarkFile );
	}
	
	@Override
	protected final boolean dropOn(final View target, final A_Ambient context, final Page owner, final Page browser, final ListingInfo info) {
		boolean handled = false;
		final BookmarkFile book = (BookmarkFile)target.getTag();
		if ( book != null && info != null ) {
			// Only the first listed item is used. An empty listing, or a first item that is not a
			// directory, leaves the drop unhandled.
			final FileItem item_dest = info.listing.isEmpty() ? null : info.listing.get(0);
			if ( item_dest != null && item_dest.getType().isContainer() ) {
				BookmarkLauncher.sendFileBookmarkHome(context,browser,book,item_dest); // forward
				handled = true;
			}
		}
		return( handled );
	}
}

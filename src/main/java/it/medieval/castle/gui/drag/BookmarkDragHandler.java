/*
 * Decides and carries out drops of a file listing onto a view tagged with a BookmarkFile. The
 * static feedbackFor and performDrop hold the logic, so they can be called without an instance.
 * The overridden createFeedback and dropOn only cast the target's tag and delegate to them, after
 * accepts has checked the tag's type.
 */
package it.medieval.castle.gui.drag;

import android.view.View;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache2.BookmarkFile;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BookmarkLauncher;
import it.medieval.castle.gui.ListingInfo;
import it.medieval.castle.gui.ambient.Page;

// drag/drop filter from/to listing file to bookmarks
public final class BookmarkDragHandler extends SourceDragHandler
{
	public BookmarkDragHandler(final Page owner) {
		super(owner);
	}
	
	/**
	 * Sends the listing to the bookmark through the browser page and reports true. Owner is only
	 * checked for null here, so a null owner, a null info or a non-bookmark item leaves the drop
	 * unhandled.
	 */
	static final boolean performDrop(final FileItem item_file, final A_Ambient context, final Page owner, final Page browser, final ListingInfo info) {
		if ( owner != null && info != null && item_file instanceof BookmarkFile ) {
			BookmarkLauncher.sendFileBookmarks(context,browser,(BookmarkFile)item_file,info.listing);
			return( true ); // done
		}
		return( false ); // unhandled
	}
	
	static final DragFeedbackEntry feedbackFor(final FileItem item_file, final ListingInfo info) {
		if ( info != null && item_file instanceof BookmarkFile ) {
			// The bookmark's database uuid must equal the connection's uuid. A match gives
			// positive feedback that names the item's full name, unless it is the file-system
			// root. A mismatch gives a refusal, and null means no feedback at all.
			if ( item_file.getDatabase().uuid.equals(info.connection.getUuid()) )
				return( item_file.isFileSystem() ? new DragFeedbackEntry(Boolean.TRUE,R.string.drag_add_book_root) : new DragFeedbackEntry(Boolean.TRUE, R.string.drag_add_book_path,item_file.getFullName()) );
			else return( new DragFeedbackEntry(Boolean.FALSE,R.string.drag_mismatch_book) );
		}
		return( null );
	}
	
	@Override
	protected final DragFeedbackEntry createFeedback(final View target, final ListingInfo info) {
		return( BookmarkDragHandler.feedbackFor((BookmarkFile)target.getTag(),info) );
	}
	
	@Override
	protected final boolean accepts(final View target) {
		return( target != null && target.getTag() instanceof BookmarkFile );
	}
	
	@Override
	protected final boolean dropOn(final View target, final A_Ambient context, final Page owner, final Page browser, final ListingInfo info) {
		return( BookmarkDragHandler.performDrop((BookmarkFile)target.getTag(),context,owner,browser,info) );
	}
}

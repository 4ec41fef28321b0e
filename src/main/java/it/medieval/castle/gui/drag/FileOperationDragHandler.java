/*
 * Turns one FileOperation into a drop target. A view whose tag is that same operation value
 * accepts a dragged file listing, shows the operation's message and starts the operation on the
 * listing. Most operations run as a task on the owner page's state, keyed by an OperationType,
 * with the listing stored under "file_listing". Clipboard, bookmark, compress and extract call
 * their own helpers instead.
 */
package it.medieval.castle.gui.drag;

import android.view.View;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache2.BookmarkFile;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.BookmarkLauncher;
import it.medieval.castle.gui.ClipboardStore;
import it.medieval.castle.gui.CompressPathResult;
import it.medieval.castle.gui.ExtractPathResult;
import it.medieval.castle.gui.FileOperation;
import it.medieval.castle.gui.ListingInfo;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

// drag/drop filter from the file listing to initiate the specified file operation
public final class FileOperationDragHandler extends SourceDragHandler
{
	private final FileOperation operation;
	
	public FileOperationDragHandler(final FileOperation operation) {
		// Passes no owner page to the base, so dropOn relies only on the owner page handed to it.
		super(null);
		this.operation = operation;
	}
	
	@Override
	protected final DragFeedbackEntry createFeedback(final View target, final ListingInfo info) {
		DragFeedbackEntry deliver = null;
		// Feedback is always positive and ignores both the target and the listing. Every operation
		// handled in dropOn has a message here, and any other value gives null.
		switch ( operation ) {
			case FO_CLIPBOARD:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_copy_clip);
				break;
			case FO_ADDBOOK:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_book_define);
				break;
			case FO_DELETE:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_delete_files);
				break;
			case FO_RENAME:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_rename_file);
				break;
			case FO_COMPRESS:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_pack_files);
				break;
			case FO_EXTRACT:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_unpack_files);
				break;
			case FO_SHARE:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_share_file);
				break;
			case FO_INFO:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_show_files_info);
				break;
			case FO_HIDE:
				deliver = new DragFeedbackEntry(Boolean.TRUE,R.string.drag_hide_files);
				break;
		}
		return( deliver );
	}
	
	@Override
	protected final boolean accepts(final View target) {
		// Compares by identity, so it matches only views tagged with this handler's own operation.
		return( target != null && target.getTag() == operation );
	}
	
	@Override
	protected final boolean dropOn(final View target, final A_Ambient context, final Page owner, final Page browser, final ListingInfo info) {
		if ( operation == FileOperation.FO_CLIPBOARD ) {
			ClipboardStore.copyToClipboard(context,owner,info.connection,info.listing);
		}
		else if ( operation == FileOperation.FO_ADDBOOK ) {
			// Bookmarks go to the bookmark item stored in the browser session of the listing's
			// connection. With no session, or when that item is not a BookmarkFile, nothing is
			// sent.
			final BrowserSession session = BrowserSession.findSession(info.connection);
			if ( session != null ) {
				final FileItem item_book = FileItem.itemOf(session.tab.getItem("\ufdd0abs-book"));
				if ( item_book instanceof BookmarkFile )
					BookmarkLauncher.sendFileBookmarks(context,owner,(BookmarkFile)item_book,info.listing);
			}
		}
		else if ( operation == FileOperation.FO_DELETE ) {
			// Delete, rename, share, info and hide build the same preferences and differ only in
			// the OperationType passed to runTask.
			final TypedPreferences p = new TypedPreferences();
			p.put("file_listing",info.listing);
			owner.getState().runTask(context.getDelegate(),OperationType.OP_FILE_DELETE,p);
		}
		else if ( operation == FileOperation.FO_RENAME ) {
			final TypedPreferences p = new TypedPreferences();
			p.put("file_listing",info.listing);
			owner.getState().runTask(context.getDelegate(),OperationType.OP_FILE_RENAME,p);
		}
		else if ( operation == FileOperation.FO_COMPRESS ) {
			// Compress and extract do not start while the owner's state reports a running
			// operation. The runTask branches do not make that check.
			if ( !owner.getState().isRunningNow() )
				CompressPathResult.start(context,owner,info.listing);
		}
		else if ( operation == FileOperation.FO_EXTRACT ) {
			if ( !owner.getState().isRunningNow() )
				ExtractPathResult.start(context,owner,info.listing);
		}
		else if ( operation == FileOperation.FO_SHARE ) {
			final TypedPreferences p = new TypedPreferences();
			p.put("file_listing",info.listing);
			owner.getState().runTask(context.getDelegate(),OperationType.OP_FILE_SHARE,p);
		}
		else if ( operation == FileOperation.FO_INFO ) {
			final TypedPreferences p = new TypedPreferences();
			p.put("file_listing",info.listing);
			owner.getState().runTask(context.getDelegate(),OperationType.OP_FILE_INFO,p);
		}
		else if ( operation == FileOperation.FO_HIDE ) {
			final TypedPreferences p = new TypedPreferences();
			p.put("file_listing",info.listing);
			owner.getState().runTask(context.getDelegate(),OperationType.OP_FILE_HIDDEN,p);
		}
		// The drop is reported as handled even when its branch started nothing, such as a missing
		// session or a compress refused because an operation is running.
		return( true );
	}
}

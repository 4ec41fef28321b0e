package it.medieval.castle.gui.file_explorer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.thumbnail.ThumbEvent;
import it.medieval.castle.gui.thumbnail.Thumbnail;
import it.medieval.castle.gui.viewsettings.ViewMode;

/**
 * Shows one of the list and grid views at a time and forwards most calls to the view of the
 * current mode.
 */
public final class XFileView extends ViewAnimator implements View.OnLongClickListener, ExplorerView
	{
	/**
	 * Posts a thumbnail event to the given item view.
	 * 
	 * @param itemView
	 * @param job
	 * @param event
	 * @param thumb
	 */
	static final void postThumbEvent( final View itemView, final FileItem job, final ThumbEvent event, final Thumbnail thumb )
		{
		// A null view, job or event drops the event. Otherwise the update runs later from the
		// view's message queue.
		if ( itemView != null && job != null && event != null )
			itemView.post( new ViewUpdater( itemView, new PathKey( job ), event, job, thumb ) );
		}

	/** late-bind drag & touch listener */
	private DragCallback clickListener;

	/** all explorer views as embedded in the view flipper */
	private final XFileViewList listView;
	private final XFileViewGrid gridView;
	private final TextView emptyText;

	/** all views as a static array */
	private final ExplorerView[] views;

	/** a portable lock object */
	private final Object lock;

	/** current view mode */
	private final AtomicReference<ViewMode> viewMode;
	private final AtomicReference<ListAdapter> savedAdapter;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            context
	 * @param params
	 *            parameters (optional)
	 */
	public XFileView( Context context, final AttributeSet params )
		{
		super( context, params );

		( (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( R.layout.file_explorer_xp_view, this );

		// bind all views
		listView = (XFileViewList) findViewById( R.id.fmExplorerListView );
		gridView = (XFileViewGrid) findViewById( R.id.fmExplorerGridView );
		emptyText = (TextView) findViewById( R.id.fmExplorerEmptyMessage );

		// this view relies on the view mode having the same view index in the array
		views = new ExplorerView[]
			{
				listView, gridView
			};

		// allocate lock object
		lock = new Object();

		// configure appearance
		emptyText.setText( R.string.message_folder_empty, TextView.BufferType.SPANNABLE );
		emptyText.setOnLongClickListener( this );

		// bind empty view
		listView.setEmptyView( emptyText );
		gridView.setEmptyView( emptyText );

		// configure view mode
		viewMode = new AtomicReference<ViewMode>( ViewMode.VM_LIST );
		// The mode index picks both the entry in views and the animator child shown below, so the
		// layout's child order must match the array order.
		savedAdapter = new AtomicReference<ListAdapter>();

		// configure displayed child
		setDisplayedChild( viewMode.get().getIndex() );
		}

	@Override
	public final ItemView createItemView( final Context context, final ExplorerListAdapter adapter )
		{
		return ( currentView().createItemView( context, adapter ) );
		}

	/**
	 * Returns the view bound to the given mode.
	 * 
	 * @param mode
	 * @return view or NULL
	 */
	public final ExplorerView viewFor( final ViewMode mode )
		{
		if ( mode == null )
			return ( null );

		synchronized ( lock )
			{
			return ( views[ mode.getIndex() ] );
			}
		}

	/**
	 * Scrolls all views to the given position.
	 * 
	 * @param position
	 */
	public final void selectPosition( final int position )
		{
		// Moves every view, shown or not; setScrollPosition moves only the current one.
		for ( final ExplorerView explorerView : views )
			explorerView.setScrollPosition( position );
		}

	@Override
	public final void onThumbEvent( final FileItem job, final ThumbEvent event, final Thumbnail thumb )
		{
		currentView().onThumbEvent( job, event, thumb );
		}

	@Override
	public final void setDragEnabled( final DragCallback callback, final boolean isItem )
		{
		// Kept for onLongClick on the empty message; a null callback turns that off too.
		clickListener = callback;

		// late-bind both views
		for ( ExplorerView explorerView : views )
			explorerView.setDragEnabled( callback, isItem );
		}

	@Override
	public final boolean isSelectable( final Object element )
		{
		return ( currentView().isSelectable( element ) );
		}

	@Override
	public final boolean matchesFilter( final String filter )
		{
		try
			{
			// Expects a JSON array with exactly one string per view, in views order, as
			// getCurrentPath writes it. Returns true once the length matches, whatever each view
			// answers. Null, bad JSON or a wrong length returns false.
			if ( filter != null )
				{
				final JSONArray array = new JSONArray( filter );

				if ( array.length() == views.length )
					{
					for ( int i = 0; i < views.length; i++ )
						views[ i ].matchesFilter( array.getString( i ) );

					return ( true );
					}
				}
			}
		catch ( final Throwable t )
			{ /* silently ignore */
			}

		return ( false );
		}

	@Override
	public final void setScrollPosition( final int position )
		{
		currentView().setScrollPosition( position );
		}

	@Override
	public final void setOwnEnabled( final boolean enabled )
		{
		// don't call the overridden version of setEnabled()
		super.setEnabled( enabled );
		}

	@Override
	public final boolean setItemSpacing( final float zoomLevel )
		{
		return ( currentView().setItemSpacing( zoomLevel ) );
		}

	/**
	 * Switches the displayed view mode.
	 * 
	 * @param newMode
	 * @return TRUE if switched
	 */
	public final boolean setViewMode( final ViewMode newMode )
		{
		// Null or the current mode returns false without touching adapters.
		if ( newMode != null && newMode != viewMode.get() )
			synchronized ( lock )
				{
				// Read before switching so the newly shown view opens at the same item.
				final int pos = currentView().getFirstVisiblePosition();

				// clear all views' adapters before setting any
				for ( ExplorerView explorerView : views )
					explorerView.setAdapter( null );

				// set new view mode, as well as adapter
				final ListAdapter adapter = savedAdapter.get();

				// Runs only after every view's adapter is null, so only the shown view ever holds
				// the adapter. currentView() reads the mode, so both lines must come before the
				// adapter and position calls below.
				setDisplayedChild( newMode.getIndex() );
				viewMode.set( newMode );

				// set adapter and position on current view
				currentView().setAdapter( adapter );
				currentView().setScrollPosition( pos );
				return ( true );
				}

		return ( false );
		}

	@Override
	public final int getPriority()
		{
		return ( currentView().getPriority() );
		}

	@Override
	public final void resetScroll()
		{
		for ( ExplorerView explorerView : views )
			explorerView.resetScroll();
		}

	@Override
	public final ValueType getValueType()
		{
		return ( currentView().getValueType() );
		}

	@Override
	public final float getScrollOffset()
		{
		return ( currentView().getScrollOffset() );
		}

	@Override
	public final int getFirstVisiblePosition()
		{
		return ( currentView().getFirstVisiblePosition() );
		}

	@Override
	public final float getItemWidth()
		{
		return ( currentView().getItemWidth() );
		}

	@Override
	public final float getTextWidth()
		{
		return ( currentView().getTextWidth() );
		}

	@Override
	public final float getItemHeight()
		{
		return ( currentView().getItemHeight() );
		}

	@Override
	public final String getCurrentPath()
		{
		// Every view's state is collected, hidden ones included, so matchesFilter can restore all
		// of them.
		final JSONArray array = new JSONArray();

		for ( int i = 0; i < views.length; i++ )
			array.put( views[ i ].getCurrentPath() );

		return ( array.toString() );
		}

	@Override
	public final boolean onLongClick( final View view )
		{
		boolean result = false;

		// Returns false when no drag callback is set.
		if ( clickListener != null )
			{
			// Long-click on the empty message reports position -1. The cast holds because both
			// views extend AbsListView.
			clickListener.onItemPicked( (AbsListView) currentView(), -1 );
			result = true;
			}

		return ( result );
		}

	@Override
	public final void setAdapter( final ListAdapter adapter )
		{
		// save adapter into empty view for later retrieval
		emptyText.setTag( adapter );
		// setViewMode hands savedAdapter to the newly shown view; here only the current view
		// receives it.
		savedAdapter.set( adapter );

		// pass adapter to current view
		currentView().setAdapter( adapter );
		}

	@Override
	public final void setEnabled( final boolean enabled )
		{
		ViewEnabler.setViewEnabled( this, enabled );
		}

	/**
	 * Set on every view so the listener survives a mode switch.
	 */
	@Override
	public final void setOnItemClickListener( final AdapterView.OnItemClickListener listener )
		{
		// bind a generic item click listener, call it for ALL views
		for ( ExplorerView view : views )
			view.setOnItemClickListener( listener );
		}

	/**
	 * Returns the view of the current mode.
	 */
	private final ExplorerView currentView()
		{
		// Taken under the same lock setViewMode holds, so the view is not read while a switch is
		// in progress.
		synchronized ( lock )
			{
			return ( views[ viewMode.get().getIndex() ] );
			}
		}
	}

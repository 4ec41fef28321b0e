package it.medieval.castle.gui.file_explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.thumbnail.ThumbEvent;
import it.medieval.castle.gui.thumbnail.Thumbnail;

/**
 * Grid whose zoom maps to a column count. The count can only be derived after the first layout
 * that measures a width.
 */
public final class XFileViewGrid extends GridView implements ViewTreeObserver.OnGlobalLayoutListener, ExplorerView
	{
	/** late-bind callback for drag & touch events */
	private ListDragTouchListener zoomController;

	/** current column count */
	private int columnCount;

	/** item widths for each zoom step */
	private float[] scaleSteps;

	/** zoom limits */
	private float minZoom;
	private float maxZoom;
	private float baseColumns;

	/** layout readiness and current zoom value */
	private final AtomicBoolean ready;
	private final AtomicReference<Float> pendingZoomValue;
	/**
	 * Float.MIN_VALUE is the smallest positive float and marks that no width is pending.
	 */
	private float pendingZoom = Float.MIN_VALUE;
	private int pendingPosition = GridView.INVALID_POSITION;

	/**
	 * Constructor
	 * 
	 * @param context
	 *           context
	 */
	public XFileViewGrid( final Context context )
		{
		super( context );

		// start with automatic column count
		setNumColumns( AUTO_FIT );

		// clear modes
		pendingZoom = Float.MIN_VALUE;
		ready = new AtomicBoolean();
		pendingZoomValue = new AtomicReference<Float>();

		// start watching events
		getViewTreeObserver().addOnGlobalLayoutListener( this );
		}

	/**
	 * Constructor
	 * 
	 * @param context
	 *           context
	 * @param attrs
	 *           attributes
	 */
	public XFileViewGrid( final Context context, final AttributeSet attrs )
		{
		super( context, attrs );

		// start with automatic column count
		setNumColumns( AUTO_FIT );

		// clear modes
		pendingZoom = Float.MIN_VALUE;
		ready = new AtomicBoolean();
		pendingZoomValue = new AtomicReference<Float>();

		// start watching events
		getViewTreeObserver().addOnGlobalLayoutListener( this );
		}

	/**
	 * Constructor
	 * 
	 * @param context
	 *           context
	 * @param attrs
	 *           attributes
	 * @param defStyle
	 *           default style
	 */
	public XFileViewGrid( final Context context, final AttributeSet attrs, final int defStyle )
		{
		super( context, attrs, defStyle );

		// start with automatic column count
		setNumColumns( AUTO_FIT );

		// clear modes
		pendingZoom = Float.MIN_VALUE;
		ready = new AtomicBoolean();
		pendingZoomValue = new AtomicReference<Float>();

		// start watching events
		getViewTreeObserver().addOnGlobalLayoutListener( this );
		}

	@Override
	public final ItemView createItemView( final Context context, final ExplorerListAdapter adapter )
		{
		return ( new GridItemView( context, this, adapter.getOwner(), adapter.getActionHandler(), adapter.getCheckedChangeListener() ) );
		}

	@Override
	public final void onThumbEvent( final FileItem job, final ThumbEvent event, final Thumbnail thumb )
		{
		XFileView.postThumbEvent( this, job, event, thumb );
		}

	@Override
	public final void setDragEnabled( final DragCallback callback, final boolean isItem )
		{
		if ( callback == null )
			zoomController = ListDragTouchListener.restoreListeners( this, zoomController );
		else
			zoomController = new ListDragTouchListener( this, callback, isItem );
		}

	@Override
	public final boolean isSelectable( final Object element )
		{
		return ( element instanceof GridItemView );
		}

	@Override
	public final boolean matchesFilter( final String filter )
		{
		if ( filter != null )
			try
				{
				final float aval = Float.parseFloat( filter );

				// set zoom and exit
				snapZoom( aval );

				return ( true );
				}
			catch ( final Throwable t )
				{ /* ignore */
				}

		return ( false );
		}

	@Override
	public final void setScrollPosition( final int firstPosition )
		{
		// When the grid does not yet report the position, it is kept pending. The listener is
		// added only if none was pending, so it is never registered twice.
		setSelection( firstPosition );

		// if needed, save the pending position for later writing
		if ( firstPosition != super.getFirstVisiblePosition() )
			{
			final int position = pendingPosition;

			pendingPosition = firstPosition;

			if ( position == INVALID_POSITION )
				getViewTreeObserver().addOnGlobalLayoutListener( this );
			}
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
		// Before the first layout the raw value is only stored and false is returned.
		if ( !ready.get() )
			pendingZoomValue.set( Float.valueOf( zoomLevel ) );
		else
			{
			final float zoom;

			// cap result
			if ( zoomLevel < getScrollOffset() )
				zoom = getScrollOffset();
			else if ( zoomLevel > getItemWidth() )
				zoom = getItemWidth();
			else
				zoom = zoomLevel;

			// Columns = minZoom + maxZoom - round(zoom). With limits 1 to 9, zoom 1 gives 9
			// columns, 5 gives 5 and 9 gives 1. The clamped zoom stays in pendingZoomValue for
			// getItemHeight.
			if ( zoom != getItemHeight() )
				{
				// derive column count from zoom
				setNumColumns( (int) ( getScrollOffset() + ( getItemWidth() - Math.round( zoom ) ) ) );

				// store current zoom
				pendingZoomValue.set( Float.valueOf( zoom ) );

				return ( true );
				}
			}

		return ( false );
		}

	@Override
	public final int getPriority()
		{
		return ( getFirstVisiblePosition() );
		}

	@Override
	public final void resetScroll()
		{
		final int max = getChildCount();
		View child;

		for ( int i = 0; i < max; i++ )
			if ( ( ( child = getChildAt( i ) ) != null ) )
				child.setTag( null );
		}

	@Override
	public final ValueType getValueType()
		{
		return ( ValueType.ZT_INTEGER );
		}

	@Override
	public final float getScrollOffset()
		{
		// The limits read 0 until ready.
		return ( ready.get() ? minZoom : 0.00f );
		}

	@Override
	public final int getFirstVisiblePosition()
		{
		final int fvp;

		// return proper position, either native or locally computed
		if ( pendingPosition != INVALID_POSITION )
			fvp = pendingPosition;
		else
			fvp = super.getFirstVisiblePosition();

		return ( fvp );
		}

	@Override
	public final synchronized int getNumColumns()
		{
		return ( columnCount );
		}

	@Override
	public final float getItemWidth()
		{
		return ( ready.get() ? maxZoom : 0.00f );
		}

	@Override
	public final float getTextWidth()
		{
		return ( ready.get() ? baseColumns : 0.00f );
		}

	@Override
	public final float getItemHeight()
		{
		final Float zoom = pendingZoomValue.get();

		return ( zoom != null ? zoom.floatValue() : 0.00f );
		}

	@Override
	public final String getCurrentPath()
		{
		final float result;

		if ( !ready.get() )
			result = pendingZoom;
		else
			{
			// get count and validate
			final int max = getNumColumns();

			// Reverses snapZoom: with 9 steps and 5 columns, step 4 (180) is reported. AUTO_FIT or
			// no steps reports Float.MIN_VALUE.
			if ( max == AUTO_FIT || scaleSteps == null )
				result = Float.MIN_VALUE;
			else
				{
				final int last = scaleSteps.length - 1;
				int index = scaleSteps.length - max;

				// clamp index into range
				index = index < 0 ? 0 : index;
				index = index > last ? last : index;

				// pick matching step width
				result = scaleSteps[ index ];
				}
			}

		// report zoom width
		return ( String.valueOf( result ) );
		}

	@Override
	protected final void onDraw( final Canvas canvas )
		{
		// Nothing is drawn while the count is AUTO_FIT, i.e. until a zoom has set a concrete
		// count.
		if ( getNumColumns() != AUTO_FIT )
			super.onDraw( canvas );
		}

	/**
	 * Removes itself on every call; setScrollPosition adds it again when it records a pending
	 * position. If no tile fits (maxCols 0, e.g. zero width), nothing is configured and ready
	 * stays false.
	 */
	@Override
	public final void onGlobalLayout()
		{
		// the view is measured by now, unless it is hidden: then it keeps listening
		final int width = getMeasuredWidth();

		if ( width == 0 )
			return;

		// remove listener until needed again
		getViewTreeObserver().removeGlobalOnLayoutListener( this );
		final Float zoom;

		// do measurements
		synchronized ( ready )
			{
			if ( !ready.get() )
				{
				final float tileWidth = getResources().getDimension( R.dimen.listViewMinZoomWidth );
				final float tileDiff = getResources().getDimension( R.dimen.listViewMinZoomOffset );
				// Example: width 1000, tile 180, offset 20 gives maxCols = round(1000 / 200) = 5
				// and realCols = 9, so zoom runs from 1 to 9 with a default of 5.
				final int maxCols = Math.round( ( ( (float) width ) / ( tileWidth + tileDiff ) ) );
				final int realCols = ( maxCols << 1 ) - 1;
				final int last = realCols - 1;

				// check zoom
				if ( maxCols > 0 )
					{
					// configure zoom range
					minZoom = 1.00f;
					// Below, a raw value from setItemSpacing wins over a width from snapZoom, and
					// baseColumns is used when there is neither. pendingZoomValue is cleared
					// first, so getItemHeight reads 0 and that call always applies.
					maxZoom = (float) realCols;
					baseColumns = (float) maxCols;

					// configure step-by-step progressive widths
					scaleSteps = new float[ realCols ];

					// configure scale array
					for ( int i = 0; i < realCols; i++ )
						{
						// Step i is the tile width at 9 - i columns: step 0 = 1000 / 9 - 20 ≈
						// 91.1, step 4 = 200 - 20 = 180, step 8 = 1000 with no offset.
						scaleSteps[ i ] = ( ( (float) width ) / ( realCols - i ) ) - ( i < last ? tileDiff : 0 );
						}

					// signal we are finally ready
					ready.set( true );

					// load pending zoom and signal
					zoom = pendingZoomValue.getAndSet( null );

					// set actual evaluated zoom value
					if ( zoom == null )
						{
						// restore pending absolute position, if needed
						if ( pendingZoom != Float.MIN_VALUE )
							snapZoom( pendingZoom );
						else
							{
							// set default column count
							setItemSpacing( baseColumns );
							}
						}
					else
						setItemSpacing( zoom.floatValue() );
					}
				}
			}

		// apply pending scroll position
		if ( pendingPosition != INVALID_POSITION )
			{
			setSelection( pendingPosition );
			pendingPosition = INVALID_POSITION;
			}
		}

	@Override
	protected final void onLayout( final boolean changed, final int l, final int t, final int r, final int b )
		{
		super.onLayout( changed, l, t, r, b );

		// enable the fast scroller only for long lists
		setFastScrollEnabled( ( ( (float) getCount() ) / ( (float) getChildCount() ) ) > 25.0f );
		}

	@Override
	public final void setEnabled( final boolean enabled )
		{
		ViewEnabler.setViewEnabled( this, enabled );
		}

	@Override
	public final void setNumColumns( final int columns )
		{
		// The position is read before super.setNumColumns relayouts and restored only on a real
		// change. getFirstVisiblePosition prefers a pending position.
		final boolean isUpdate;

		// update the columns count
		synchronized ( this )
			{
			isUpdate = columnCount != columns;
			columnCount = columns;
			}

		// if changed, preserve scroll position
		final int position = isUpdate ? getFirstVisiblePosition() : INVALID_POSITION;

		// write value to grid view
		super.setNumColumns( columns );

		// signal update
		if ( isUpdate )
			setScrollPosition( position );
		}

	/**
	 * Snaps the given item width to the nearest zoom step.
	 * 
	 */
	private final void snapZoom( final float zoom )
		{
		// Before ready the width is only held. A width at or above the last step gives one column;
		// at or below the first it gives realCols columns. Otherwise the nearest step i, lower
		// index on ties, gives zoom i + 1: 175 picks step 4, zoom 5, 5 columns.
		if ( !ready.get() )
			pendingZoom = zoom;
		else if ( zoom >= scaleSteps[ scaleSteps.length - 1 ] )
			setItemSpacing( scaleSteps.length );
		else if ( zoom <= scaleSteps[ 0 ] )
			setItemSpacing( 1 );
		else
			{
			// find nearest position
			float diff = Float.MAX_VALUE;
			int index = 0;
			float tmp;

			for ( int i = 0; i < scaleSteps.length; i++ )
				if ( ( tmp = Math.abs( zoom - scaleSteps[ i ] ) ) < diff )
					{
					diff = tmp;
					index = i;
					}

			// set column count
			setItemSpacing( index + 1 );
			}
		}
	}

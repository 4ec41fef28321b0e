/*
 * A ListView whose item scale is one float zoom, held in an AtomicReference that starts at 1.0 and
 * is kept between 0.5 and 2.0 by setItemSpacing. getCurrentPath writes the zoom as a number
 * string, and matchesFilter parses such a string back through the same clamp, so a saved scale can
 * be restored. Drag and touch handling is swapped in or restored through ListDragTouchListener.
 * Enabling goes through ViewEnabler unless setOwnEnabled is used.
 */
package it.medieval.castle.gui.file_explorer;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.atomic.AtomicReference;

import it.medieval.castle.gui.dialog.ViewEnabler;

public final class TFileView extends ListView implements ExplorerListView
	{
	/** late-bind callback for drag & touch events */
	private ListDragTouchListener zoomController;

	/** current zoom scale */
	private final AtomicReference<Float> zoomScale = new AtomicReference<Float>( Float.valueOf( 1.0f ) );

	/**
	 * Constructor
	 * 
	 * @param context
	 *           context
	 */
	public TFileView( final Context context )
		{
		super( context );
		}

	/**
	 * Constructor
	 * 
	 * @param context
	 *           context
	 * @param attrs
	 *           attributes
	 */
	public TFileView( final Context context, final AttributeSet attrs )
		{
		super( context, attrs );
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
	public TFileView( final Context context, final AttributeSet attrs, final int defStyle )
		{
		super( context, attrs, defStyle );
		}

	@Override
	public final ItemView createItemView( final Context context, final ExplorerListAdapter adapter )
		{
		return new FileItemView( context, this, adapter.getOwner() );
		}

	@Override
	public final void setDragEnabled( final DragCallback callback, final boolean isItem )
		{
		// A null callback passes the current controller to restoreListeners and keeps whatever
		// comes back; any other callback replaces the controller with a new one bound to this
		// list.
		if ( callback == null )
			zoomController = ListDragTouchListener.restoreListeners( this, zoomController );
		else
			zoomController = new ListDragTouchListener( this, callback, isItem );
		}

	@Override
	public final boolean isSelectable( final Object element )
		{
		// from Jelly Bean on any item view is accepted, before it must match the current scale
		return ( element instanceof FileItemView && ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN || getItemHeight() == ( (FileItemView) element ).getScale() ) );
		}

	@Override
	public final boolean matchesFilter( final String filter )
		{
		if ( filter != null )
			try
				{
				// Unparsable text throws and ends in false; any parsed number returns true, even
				// when clamping leaves the zoom unchanged.
				final float aval = Float.parseFloat( filter );

				// set zoom and exit
				setItemSpacing( aval );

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
		super.setSelection( firstPosition );
		}

	@Override
	public final void setOwnEnabled( final boolean enabled )
		{
		// don't call the overridden version of setEnabled()
		super.setEnabled( enabled );
		}

	@Override
	public final boolean setItemSpacing( final float newVal )
		{
		// cap result
		final float aval = Math.max( Math.min( newVal, getItemWidth() ), getScrollOffset() );

		// trigger if needed
		if ( aval != getItemHeight() )
			{
			// Example: 2.7 clamps to 2.0 and 0.2 clamps to 0.5; a value is stored only when it
			// differs from the current zoom, and true reports that change.
			zoomScale.set( Float.valueOf( aval ) );

			return ( true );
			}

		return ( false );
		}

	@Override
	public final void resetScroll()
		{
		// Only the children currently attached to the list have their tags cleared.
		final int max = getChildCount();
		View child;

		for ( int i = 0; i < max; i++ )
			if ( ( ( child = getChildAt( i ) ) != null ) )
				child.setTag( null );
		}

	@Override
	public final ValueType getValueType()
		{
		return ( ValueType.ZT_SCALAR );
		}

	@Override
	public final float getScrollOffset()
		{
		return ( 0.50f );
		}

	@Override
	public final float getItemWidth()
		{
		return ( 2.00f );
		}

	@Override
	public final float getTextWidth()
		{
		return ( 1.00f );
		}

	@Override
	public final float getItemHeight()
		{
		return ( zoomScale.get().floatValue() );
		}

	@Override
	public final String getCurrentPath()
		{
		return ( String.valueOf( getItemHeight() ) );
		}

	@Override
	protected final void onLayout( final boolean changed, final int l, final int t, final int r, final int b )
		{
		// Example: 300 items over 10 child views gives 30, above 25, so the fast scroller is on;
		// 200 over 10 gives 20 and turns it off.
		super.onLayout( changed, l, t, r, b );

		// enable the fast scroller only for long lists
		setFastScrollEnabled( ( ( (float) getCount() ) / ( (float) getChildCount() ) ) > 25.0f );
		}

	@Override
	public final void setEnabled( final boolean enabled )
		{
		ViewEnabler.setViewEnabled( this, enabled );
		}
	}

package it.medieval.castle.gui.file_explorer;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Touch listener of an explorer list: pinch zoom goes to the callback's scale methods; with
 * isItem, a long press reports onItemPicked on release and a long press followed by a move
 * reports onItemDragged, both with the row under the finger (-1 for none).
 */
public final class ListDragTouchListener implements View.OnTouchListener, Runnable
	{
	private final AbsListView list;
	private final DragCallback callback;
	private final boolean isItem;
	private final ScaleGestureDetector scaleDetector;
	private final int touchSlop;

	private float downX, downY;
	private int position = -1;
	private boolean pressed, picked;

	public ListDragTouchListener( final AbsListView list, final DragCallback callback, final boolean isItem )
		{
		this.list = list;
		this.callback = callback;
		this.isItem = isItem;
		this.scaleDetector = new ScaleGestureDetector( list.getContext(), callback );
		this.touchSlop = ViewConfiguration.get( list.getContext() ).getScaledTouchSlop();
		list.setOnTouchListener( this );
		}

	/**
	 * Removes the listeners from the list; returns null.
	 */
	public static ListDragTouchListener restoreListeners( final AbsListView list, final ListDragTouchListener old )
		{
		if ( old != null )
			list.removeCallbacks( old );
		list.setOnTouchListener( null );
		return ( null );
		}

	private final boolean hasMoved( final MotionEvent event )
		{
		return ( Math.abs( event.getX() - downX ) > touchSlop || Math.abs( event.getY() - downY ) > touchSlop );
		}

	private final void cancelPress()
		{
		pressed = false;
		list.removeCallbacks( this );
		}

	@Override
	public final boolean onTouch( final View view, final MotionEvent event )
		{
		scaleDetector.onTouchEvent( event );

		if ( isItem )
			switch ( event.getActionMasked() )
				{
				case MotionEvent.ACTION_DOWN:
					downX = event.getX();
					downY = event.getY();
					position = list.pointToPosition( (int) downX, (int) downY );
					picked = false;
					pressed = true;
					list.postDelayed( this, ViewConfiguration.getLongPressTimeout() );
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					cancelPress();
					break;
				case MotionEvent.ACTION_MOVE:
					if ( picked )
						{
						if ( hasMoved( event ) )
							{
							picked = false;
							callback.onItemDragged( list, position );
							}
						return ( true );
						}
					if ( pressed && hasMoved( event ) )
						cancelPress();
					break;
				case MotionEvent.ACTION_UP:
					if ( picked )
						{
						picked = false;
						callback.onItemPicked( list, position );
						return ( true );
						}
					cancelPress();
					break;
				case MotionEvent.ACTION_CANCEL:
					picked = false;
					cancelPress();
					break;
				default:
					break;
				}

		return ( scaleDetector.isInProgress() );
		}

	/**
	 * The long press: from here on the list gets no more events of this gesture.
	 */
	@Override
	public final void run()
		{
		if ( pressed && !scaleDetector.isInProgress() )
			{
			pressed = false;
			picked = true;

			final MotionEvent cancel = MotionEvent.obtain( 0, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0 );

			list.onTouchEvent( cancel );
			cancel.recycle();
			}
		}
	}

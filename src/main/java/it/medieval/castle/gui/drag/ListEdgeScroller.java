/*
 * Scrolls a list while a drag hovers near its top or bottom edge. attach installs the scroller as
 * the list's scroll listener, so onScrollStateChanged keeps scrolling current. autoScroll runs for
 * each drag position, and detach stops motion and resets state.
 */
package it.medieval.castle.gui.drag;

import android.widget.AbsListView;

// drag list auto-scroller support
final class ListEdgeScroller implements AbsListView.OnScrollListener
{
	/**
	 * Holds the direction of the last scroll request: TRUE for down, FALSE for up and null for
	 * none.
	 */
	private Boolean lastDirection;
	private boolean scrolling;
	
	public final boolean attach(final AbsListView list) {
		if ( list != null ) {
			list.setOnScrollListener(this);
			lastDirection = null;
			scrolling = false;
			return( true );
		}
		return( false );
	}
	
	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public final void onScrollStateChanged(final AbsListView target, final int scrollState) {
		scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	}
	
	public final boolean autoScroll(final AbsListView target, final float posY) {
		final int height = target.getHeight();
		// The edge band is one eighth of the height. At 800 pixels, posY up to 100 scrolls up and
		// posY from 700 scrolls down.
		final int deltaX = height >> 3;
		if ( posY <= deltaX && target.canScrollVertically(-1) ) {
			// A new request is issued only when the list is idle or the direction reverses. This
			// keeps repeated positions in the same band from restarting the long scroll.
			if ( !scrolling || lastDirection == Boolean.TRUE ) {
				target.smoothScrollBy(-100000,50000);
				lastDirection = Boolean.FALSE;
			}
		}
		else if ( posY >= (height - deltaX) && target.canScrollVertically(1) ) {
			if ( !scrolling || lastDirection == Boolean.FALSE ) {
				target.smoothScrollBy(100000,50000);
				lastDirection = Boolean.TRUE;
			}
		}
		else { // centered
			target.smoothScrollBy(0,0);
			lastDirection = null;
		}
		return( !scrolling );
	}
	
	public final boolean detach(final AbsListView list) {
		if ( list != null ) {
			list.smoothScrollBy(0,0);
			lastDirection = null;
			scrolling = false;
			return( true );
		}
		return( false );
	}
}

/*
 * Turns the pages of a ViewPager when a drag moves within edgeSize pixels of its left or right
 * side.
 */
package it.medieval.castle.gui.drag;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;

import it.medieval.castle.R;

// drag pager auto-scroller support
public final class PagerEdgeScrollListener implements View.OnDragListener
{
	private final int edgeSize; // in pixels
	
	public PagerEdgeScrollListener(final Context context) {
		// The edge width comes from the normal icon size dimension.
		this.edgeSize = context.getResources().getDimensionPixelSize(R.dimen.iconSizeNormal);
	}
	
	@Override
	public final boolean onDrag(final View target, final DragEvent event) {
		if ( event.getAction() == DragEvent.ACTION_DRAG_LOCATION && target instanceof ViewPager ) {
			final ViewPager pager = (ViewPager)target;
			final int count = pager.a().a();
			int page = pager.b();
			final int max_size = pager.getWidth() - edgeSize;
			// Each location event inside an edge band steps page by one, kept between zero and
			// count minus one. Holding the drag at an edge therefore keeps stepping.
			if ( event.getX() <= edgeSize ) { // left edge?
				if ( page > 0 )
					pager.a(--page,true);
			}
			else if ( event.getX() >= max_size ) { // right edge?
				if ( page < count - 1 )
					pager.a(++page,true);
			}
		}
		// Returns false in every case, so the pager's own drag handling still runs.
		return( false );
	}
}

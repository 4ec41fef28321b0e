/*
 * Adapts a list of FrameLayouts to the base class aa: one override returns the list size, another
 * returns the frame at an index or null when out of range, another tests whether a view is the
 * given object, and the last defers to the base class.
 */
package it.medieval.castle.gui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.AbstractList;

/* package */ final class FrameLayoutPagerAdapter extends android.support.v4.view.aa 
{
    private final AbstractList items;      
    
    // Constructor
    //
    public FrameLayoutPagerAdapter(final AbstractList items)
    {
        super();
        
        this.items = items;
    }

	@Override
	public final int a()
	{
		return(this.items.size());
	}

	@Override
	public final Object a(final int index)
	{
		return((index >= 0) && (index < this.items.size()) ?
				(FrameLayout)this.items.get(index) : null);
	}

	@Override
	public final boolean a(final View view, final Object object)
	{
		return(view == object);
	}
	
	@Override 
	public final void a(final ViewGroup container, final int index, final Object object)
	{
	    super.a(container, index, object);
	}
}

package it.medieval.castle.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Space;

import java.util.Vector;

/**
 * Adapter for expandable list views.
 * 
 * The adapter can be filtered, using a filter of boolean. Checked/unchecked elements are include/excluded
 * from list respectively.
 */

public abstract class FilterableExpandableAdapter extends BaseExpandableListAdapter
{
/*- Private members. -------------------------------------------------------*/
	
	private final Vector visibleIndices = new Vector();
	/**
	 * labels never change after construction. visibleIndices holds, in ascending order, the source
	 * indices currently shown.
	 */
	private final String[] labels;
	
/*- Public constructors. ---------------------------------------------------*/
	
	public FilterableExpandableAdapter(final Context context, final int resId)
	{
		this.labels = context.getResources().getStringArray(resId);
	}

/*- Public methods. --------------------------------------------------------*/
	
	/**
	 * Map list index from UI to resource index.
	 */
	
	public final int toSourceIndex(int pos)
	{
		// Positions outside the visible range give -1. For example, with 4 labels and filter
		// {true,false,true}, visible is [0,2,3] and position 1 maps to 2.
		return((pos >= 0 && pos < this.visibleIndices.size()) ? 
			   (Integer)this.visibleIndices.get(pos) : -1);
	}
	
	/**
	 * Create a view for a group entry.
	 * 
	 * @param groupPosition Source group position.
	 * @param reuse Optional view to reuse, use null to ignore.
	 * @param parent Parent view (see specification how this should work).
	 * @return Your group view.
	 */
	
	public abstract View createGroupView(int groupPosition, final View reuse, final ViewGroup parent);
	
	/**
	 * Apply a filter to this adapter, and refresh UI.
	 * 
	 * The filter is composed of boolean values. For checked/unchecked elements they will be
	 * included/excluded by default, use this method to reflect the UI and apply the filter
	 * in one call, with also the call to reflect changes to UI.
	 * 
	 * @param filter Filter array, length should be the same as the number of labels.
	 */
	
	public final void applyFilter(final boolean[] filter)
	{
		this.applyFilterAndNotify(filter, true);
	}
	
	/**
	 * Update this adapter filtering out elements by state of boolean filter array.
	 * 
	 * @param filter The filter to use.
	 * @param refresh Whether the UI should be refreshed as well. 
	 */
	
	protected final void applyFilterAndNotify(final boolean[] filter, final boolean refresh)
	{
		this.visibleIndices.clear();
		
		// A null filter shows everything. Labels past the filter's end stay visible.
		for(int i = 0; i < this.labels.length; i++)
			if(filter == null || i >= filter.length || filter[i] == true)
				this.visibleIndices.add(i);
		
		if(refresh == true)
			this.notifyDataSetChanged();
	}

	/**
	 * Get child indices by source index, null when there are none.
	 * 
	 * @return The child indices or null.
	 */
	
	public int[] getChildIndices()
	{
		// Subclasses override this. The array is indexed by source index, not UI position.
		return(null);
	}

	/**
	 * Get label from position.
	 * 
	 * @param pos UI position of the element.
	 * @return Label at position, null on failure.
	 */
	
	public final String getLabel(int pos)
	{
		int idx = this.toSourceIndex(pos);
		return(idx == -1 ? null : this.labels[idx]);
	}
	
	/**
	 * Get labels list used by the adapter.
	 * 
	 * @return The labels list.
	 */
	
	public final String[] getLabels()
	{
		return(this.labels);
	}
	
	/**
	 * Find UI position of source index two.
	 * 
	 * @return Position of element, -1 on failure.
	 */
	
	public final int indexOfVisibleTwo()
	{
		// The value is boxed so indexOf matches by equals. In the example above this gives 1, and
		// -1 if source 2 is filtered out.
		return(this.visibleIndices.indexOf(Integer.valueOf(2)));
	}

	/**
	 * Get child index from groupPosition.
	 * 
	 * @param groupPosition UI group position.
	 * @return The child index.
	 */
	
	public final int getChildIndex(int groupPosition)
	{
		int[] idx = this.getChildIndices();
		if(idx != null)
		{
			int actualIndex = this.toSourceIndex(groupPosition);
			// A source index past the array's end counts as having no children.
			if(actualIndex >= 0 && actualIndex < idx.length)
				return(idx[actualIndex]);
		}
		
		// Has no children as default.
		
		return(-1);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroup(int)
	 */
	
	@Override
	public Object getGroup(int groupPosition)
	{
		return(this.getLabel(groupPosition));
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupCount()
	 */
	
	@Override
	public final int getGroupCount()
	{
		return(this.visibleIndices.size());
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupId(int)
	 */
	
	@Override
	public final long getGroupId(int groupPosition)
	{
		// The id equals the source index, not the UI position.
		return(this.toSourceIndex(groupPosition));
	}


	/* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
	 *
	 * Optimized to hide first group header when is the only visible group.
	 */
	
	@Override
	public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if(parent != null)
		{		    
			// With one group or none, an empty Space replaces the header. With a null parent,
			// convertView is returned unchanged.
			if(this.getGroupCount() <= 1)
				convertView = new Space(parent.getContext());
			else
				convertView = this.createGroupView(groupPosition, convertView, parent);
		}
		
		return(convertView);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#hasStableIds()
	 */
	
	@Override
	public final boolean hasStableIds()
	{
		return(true);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseExpandableListAdapter#isChildSelectable(int, int)
	 */
	
	@Override
	public final boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return(true);
	}
}

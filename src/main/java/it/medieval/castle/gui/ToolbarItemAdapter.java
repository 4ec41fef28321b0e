package it.medieval.castle.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;

import it.medieval.castle.R;

import java.util.Map;

final class ToolbarItemAdapter 
	extends ArrayAdapter
	implements com.mobeta.android.dslv.n {
	
	// Class members
	final ToolbarConfigDialog owner;
	
	// Class constructor
	public ToolbarItemAdapter(final ToolbarConfigDialog host, final Context context) {
		super(context, R.layout.config_toolbar_item, R.id.navigationbar_item_separator);
		this.owner = host;
	}
	
	// Serializes object into text
	public final String serialize(final Map defValue) {
		// Returns null when every item sits at its own ordinal with its default flag, including an
		// empty list. Otherwise it returns text such as "+1;-0;+2". defValue must hold a flag for
		// every option.
		String result = "";	// null is returned when it matches the default
		boolean defItem = true;
		
		// Appends the enum in order of appearance
		for (int i = 0; i < super.getCount(); i+= 1) {
			if (i > 0) {
				result += ';';
			}
			
			// Append the value of enabled
			final ToolbarItem x = (ToolbarItem)super.getItem(i);
			result += (x.enabled ? '+' : '-');
			result += Integer.toString(x.option.ordinal());
			
			// Default means every item at its ordinal position with its default flag
			defItem = ((x.option.ordinal() == i) && (x.enabled == ((Boolean)defValue.get(x.option)).booleanValue())) && defItem;
		}
		return (defItem ? null : result);
	}
	
	@Override
	public final void a(final int from, final int to) {
		// Swap the object
		final ToolbarItem  i = (ToolbarItem)super.getItem(from);
		
		// Remove and re-add to shift all clicks
		super.remove(i);
		super.insert(i, to);
		super.notifyDataSetChanged();
	}
	
	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final View originView;
		
		// Re-use the view wrapped by the drag sort element
		if (convertView instanceof com.mobeta.android.dslv.c_2) {
			// The row is wrapped by the drag sort list, so its first child is the view to recycle.
			originView = ((ViewGroup)convertView).getChildAt(0);
		} else {
			originView = null;
		}
		
		// Retrieve view and put into the drag sort element
		final View view = super.getView(position, originView, parent);
		if (view != null) {
			final ToolbarItem item = (ToolbarItem)super.getItem(position);
			final Switch sw = (Switch)view.findViewById(R.id.navigationbar_item_switch);
			final ImageView image = (ImageView)view.findViewById(R.id.navigationbar_item_icon);

			// Remove any listener and change the status
			view.setTag(item);
			sw.setTag(item);
			// Detached while the switch is set, so recycling a row does not fire onCheckedChanged
			// and overwrite an item's flag.
			sw.setOnCheckedChangeListener(null);
			try {
				// Unchangeable state for the clipboard button
				if (item.option == ActionBarButton.ABB_CLIP) {
					// The clipboard button is always on and its switch is hidden, so it can be
					// moved but never disabled.
					item.enabled = true;
					sw.setChecked(true);
					sw.setVisibility(View.INVISIBLE);
				} else {
					sw.setChecked(item.enabled);
					sw.setVisibility(View.VISIBLE);
				}
			} finally {
				// Restore the listener
				sw.setOnCheckedChangeListener(this.owner);
			}
			
			// Change appearance of the row based on enabled or disabled status
			ToolbarConfigDialog.setRowEnabled(view, item.enabled);
			
			// Change the image with another resource id
			image.setImageResource(((Integer)ToolbarConfigDialog.iconResIds.get(item.option)).intValue());
		}
		return view;
	}
}

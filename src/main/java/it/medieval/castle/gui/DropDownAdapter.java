/*
 * Backs a two-entry drop-down whose rows show a title and an icon taken from parallel arrays by
 * position. The second entry is enabled only while A_MasterPassword.instance is set and reports
 * NFC as enabled; every other position stays enabled. getView builds the same row as the drop-down
 * list, then strips its padding.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.gui.dialog.ViewEnabler;

final class DropDownAdapter
	extends BaseAdapter
{
	/*******************
	 * Static data:
	 *******************/

    private final static int
		titleIds[] =
		{
			R.string.detect_title,
			R.string.program_reset
		};
    /**
     * Indexed in step with titleIds, so both arrays must keep the same length and order.
     */
    private final static int
		iconIds[] =
		{
			R.drawable.ic_menu_nfc,
			R.drawable.ic_menu_clear_find
		};
	
    private final LayoutInflater inflater;

    /*******************
     * Constructor:
     *******************/
    
	public DropDownAdapter(final Context context)
	{
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public final boolean areAllItemsEnabled()
	{
		// Returning false makes the list ask isEnabled for each row instead of treating all rows
		// as enabled.
		return false;
	}
	
	@Override
	public final int getCount()
	{
		return titleIds.length;
	}
	
	@Override
	public final View getDropDownView(
		final int position,
		final View convertView,
		final ViewGroup parent)
	{
		final int iconId;
        final int titleId;
		
		// Out-of-range positions return convertView untouched, which may be null.
		if (position >= 0 && position < titleIds.length)
		{
	        final View result;
	        final boolean enabled;
	        final TextView titleView;
	        final ImageView iconView;
	        
	        // Load new resources:
	        if (convertView == null) result = inflater
	            .inflate(R.layout.text_spinner_item_dropdown, null);
	        else
	            result = convertView;
	
	        // The row is disabled if the list or the item itself is disabled:
	        enabled = (parent.isEnabled() && isEnabled(position));
	        ViewEnabler.setViewEnabled(result, enabled);
	        
	        titleView = (TextView) result.findViewById(android.R.id.title);
	        iconView  = (ImageView) result.findViewById(android.R.id.icon);
	        iconId    = iconIds[position];
	        titleId   = titleIds[position];
	        iconView.setImageResource(iconId);
	        titleView.setText(titleId);
	        return result;
		}

		return convertView;
	}
	
	@Override
	public final Object getItem(final int position)
	{
		if (position >= 0 && position < titleIds.length)
		{
			// The item is the title's string resource id, boxed as an Integer.
			return titleIds[position];
		}
		
		return null;
	}
	
	@Override
	public final long getItemId(final int position)
	{
		return position;
	}
	
	@Override
	public final View getView(
		final int position,
		final View convertView,
		final ViewGroup parent)
	{
		final View result = getDropDownView(position, convertView, parent);
		
		// Padding is cleared on the same row built for the drop-down list, so this view shows it
		// flush.
		result.setPadding(0, 0, 0, 0);
		return result;
	}
	
	@Override
	public final boolean isEnabled(final int position)
	{
		switch (position)
		{
			case 1:
				// Position 1 is the second entry; it needs a live instance with NFC enabled.
				return (A_MasterPassword.instance != null &&
	    			A_MasterPassword.instance.isNfcEnabled());
		}
		
		return true;
	}
}

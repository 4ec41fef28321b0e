package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.medieval.castle.gui.widget.ThumbView;

/**
 * Thumb item layout holder.
 */

public final class ThumbRowHolder
{
/*- Private members. -------------------------------------------------------*/
	
	private final View       view;
	private final ThumbView  thumb;
	private final TextView   text;
	private final ToggleButton toggle;

/*- Private constructors. ---------------------------------------------------*/
	
	/**
	 * Instance the class.
	 * 
	 * @param view View layout.
	 * @param thumb Thumb view.
	 * @param text Text view.
	 * @param toggle Toggle button to toggle.
	 */
	
	private ThumbRowHolder(final View view, final ThumbView thumb, final TextView text, 
						   final ToggleButton toggle)
	{
		this.view   = view;
		this.thumb  = thumb;
		this.text   = text;
		this.toggle = toggle;
	}

/*- Public static methods. -------------------------------------------------*/
	
	/**
	 * Create a layout of thumb item to be used by callers.
	 * 
	 * @param context An instance of Context class.
	 * @param string A string resource, a CharSequence, or null to not set text.
	 * @param data Point to the thumb image resource path, or null to not set the thumb.
	 * @return A ThumbRowHolder instance or null on failure.
	 */
	
	public static final ThumbRowHolder create(final Context context, final Object string, final Object data)
	{
		// Always shows the toggle.
		return(context == null ? null : ThumbRowHolder.build(LayoutInflater.from(context), string, data, true));
	}
	
	/**
	 * Create a layout of thumb item to be used by callers.
	 * 
	 * @param inflater An instance of LayoutInflater class.
	 * @param string A string resource, a CharSequence, or null to not set text.
	 * @param data Point to the thumb image resource path, or null to not set the thumb.
	 * @param show true to make toggle visible, false otherwise.
	 * @return A ThumbRowHolder instance or null on failure.
	 */
	
	public static final ThumbRowHolder createFrom(final LayoutInflater inflater, final Object string, final Object data, final boolean show)
	{
		return(ThumbRowHolder.build(inflater, string, data, show));
	}

/*- Private static methods. ------------------------------------------------*/
	
	/**
	 * Inflate the row layout and bind text and thumb.
	 * 
	 * @param string String to set or null to not set text.
	 * @param data Point to the thumb image resource path, or null to not set the thumb.
	 * @param show true to show toggle button, false otherwise.
	 * @return A ThumbRowHolder instance or null on failure.
	 */
	
	private static ThumbRowHolder build(final LayoutInflater inflater, final Object string, final Object data, final boolean show)
	{
		if(inflater != null)
		{
			// With no parent, the root's layout attributes from XML are not applied until the view
			// is added somewhere.
			final View view = inflater.inflate(R.layout.thumb_row_widget, null);
			if(view != null)
			{
				final ThumbView  thumb  = (ThumbView)view.findViewById(R.id.id_thumb_view);
				final TextView   text   = (TextView)view.findViewById(R.id.id_thumb_label);
				final ToggleButton toggle = (ToggleButton)view.findViewById(R.id.id_thumb_toggle);
				
				// All three views are required, otherwise null is returned.
				if(thumb != null && text != null && toggle != null)
				{
					// data is passed as given, including null.
					thumb.setThumb(data);
					
					// An Integer is treated as a string resource id and a CharSequence as literal
					// text. Other types leave the text unchanged.
					if(string instanceof Integer)
						text.setText((Integer)string);
					
					if(string instanceof CharSequence)
						text.setText((CharSequence)string);
					
					// false leaves the toggle's visibility as the layout set it. It is never
					// hidden here.
					if(show == true)
						toggle.setVisibility(View.VISIBLE);
					
					return(new ThumbRowHolder(view, thumb, text, toggle));
				}
			}
		}
		
		return(null);
	}

/*- Public methods. --------------------------------------------------------*/
	
	public final View getView()
	{
		return(this.view);
	}
	
	public final ThumbView getThumb()
	{
		return(this.thumb);
	}
	
	public final TextView getText()
	{
		return(this.text);
	}

	public final ToggleButton getToggle() 
	{
		return(this.toggle);
	}
}

package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.medieval.castle.gui.widget.LimitedLinearLayout;
import it.medieval.castle.gui.widget.ThumbView;

/**
 * Thumb item layout holder.
 */

public final class ThumbItemHolder
{
/*- Public members. --------------------------------------------------------*/
	
	public final FrameLayout         root;
	public final LimitedLinearLayout container;
	public final FrameLayout         frame;
	
	public final ThumbView           thumb;
	public final TextView            label;
	
	public final Button              firstButton;
	public final Button              secondButton;
	public final Button              thirdButton;

/*- Private constructors. ---------------------------------------------------*/
	
	/**
	 * Instance the class.
	 * 
	 * @param root Root layout.
	 * @param container Layout used to pad.
	 * @param frame Frame layout.
	 */
	
	private ThumbItemHolder(final FrameLayout root, final LimitedLinearLayout container, final FrameLayout frame)
	{
		this.root      = root;
		this.container = container;
		this.frame     = frame;
		
		// Any of these views is null if the layout lacks its id.
		this.thumb = (ThumbView)root.findViewById(R.id.id_thumb_view);
		this.label = (TextView)root.findViewById(R.id.id_thumb_label);
		
		this.firstButton  = (Button)root.findViewById(R.id.id_thumb_first);
		this.secondButton = (Button)root.findViewById(R.id.id_thumb_second);
		this.thirdButton  = (Button)root.findViewById(R.id.id_thumb_third);
	}

/*- Public static methods. -------------------------------------------------*/
	
	/**
	 * Create a layout of thumb item to be used by callers.
	 * 
	 * @param context An instance of Context class.
	 * @param parent Parent view to inflate layout.
	 * @return A ThumbItemHolder instance or null on failure.
	 */
	
	public static final ThumbItemHolder inflate2(final Context context, final ViewGroup parent)
	{
		// A null context gives null. Inflation errors are not caught.
		if(context == null)
			return(null);
		
		// attachToRoot is false, so parent only supplies layout parameters and the caller adds the
		// view.
		final FrameLayout root = (FrameLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
								 inflate(R.layout.thumb_widget, parent, false);
		
		final LimitedLinearLayout container = (LimitedLinearLayout)root.findViewById(R.id.id_thumb_layout);
		final FrameLayout         frame     = (FrameLayout)root.findViewById(R.id.id_thumb_frame);
		
		return(new ThumbItemHolder(root, container, frame));
	}
}

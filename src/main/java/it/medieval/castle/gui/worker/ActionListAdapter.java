/*
 * Adapts a TreeMap of ActionItem rows to a list. Each row shows the item's label, description and
 * progress, plus an action button when the payload is a LabeledIntent. getEntry uses the position
 * as the map key, so each position from 0 to getCount()-1 must be present as an Integer key. The
 * adapter is its own click listener for the buttons: the intent stored in the button tag is
 * launched on the UI thread.
 */
package it.medieval.castle.gui.worker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.UiUtils;

import java.util.TreeMap;

public final class ActionListAdapter extends BaseAdapter implements View.OnClickListener
{
	// Returns the item at the specified index.
	private final ActionItem getEntry( final int index )
	{
		// A missing key gives null, and getView then returns the view without binding it.
		return (ActionItem) this.items.get( index );
	}

	// -------------------------------------------------------------------------
	// Interface Adapter
	// -------------------------------------------------------------------------

	// @see Adapter.getCount( )
	@Override
	public final int getCount( )
	{
		return this.items.size( );
	}

	// @see Adapter.getItem( int )
	@Override
	public final Object getItem( final int position )
	{
		return getEntry( position );
	}

	// @see Adapter.getItemId( int )
	@Override
	public final long getItemId( final int position )
	{
		// The position doubles as the row id, so ids change whenever rows shift.
		return position;
	}

	// @see Adapter.getView( )
	@Override
	public final View getView( final int position, final View recycled, final ViewGroup parent )
	{
		final TextView titleView, descView;
		final ImageButton button;
		final ActionItem item;
		final View view;
		final ProgressBar progressView;
		boolean alternate;

		// A recycled row is reused as is, so every branch below must reset what an earlier item
		// set.
		view = ( recycled == null ? this.inflater.inflate( this.layoutResId, parent, false ) : recycled );

		if ( view != null )
		{
			item = getEntry( position );

			if ( ( item != null ) && ( view != null ) )
			{
				progressView = (ProgressBar) view.findViewById( R.id.task_log_progress_visual );
				button = (ImageButton) view.findViewById( R.id.task_log_action_button );
				titleView = (TextView) view.findViewById( R.id.task_log_title_text );
				descView = (TextView) view.findViewById( R.id.task_log_info_text );

				if ( titleView != null )
					titleView.setText( item.resolveLabel( view.getResources( ) ) );

				if ( descView != null )
				{
					final CharSequence desc;

					desc = item.getDescription( );
					descView.setText( desc );
					// A description starting with the warning sign U+26A0 switches the row to the
					// reddish background.
					alternate = ( ( desc != null ) && ( desc.length( ) > 0 ) && ( desc.charAt( 0 ) == '\u26A0' ) );
				}
				else
				{
					alternate = false;
				}

				if ( progressView != null )
					item.updateProgress( progressView );

				if ( button != null )
				{
					// The intent is stored in the button tag so onClick can start it without
					// knowing the row.
					if ( item.payload instanceof LabeledIntent )
					{
						button.setImageResource( ( (LabeledIntent) item.payload ).getIconResource( ) );
						button.setOnClickListener( this );
						button.setVisibility( View.VISIBLE );
						// A focusable button inside a list row would take focus and stop the row
						// itself from being clicked.
						button.setFocusable( false );
						button.setTag( item.payload );
					}
					else
					{
						// Hiding the button also covers recycled rows that showed one for an
						// earlier item.
						button.setVisibility( View.GONE );
					}
				}

				if ( alternate )
				{
					// Warning rows alternate 0x40FF0000 on odd positions and 0x40FF6060 on even
					// ones. Other rows get translucent gray on odd positions and no background on
					// even ones.
					if ( ( position & 1 ) == 1 )
						view.setBackgroundColor( 0x40FF0000 );
					else
						view.setBackgroundColor( 0x40FF6060 );
				}
				else if ( ( position & 1 ) == 1 )
				{
					view.setBackgroundColor( 0x20808080 );
				}
				else
				{
					// The background is cleared on even rows so a recycled odd or warning row does
					// not keep its color.
					view.setBackgroundDrawable( null );
				}

				view.setTag( item );
			}
		}

		return view;
	}

	// -------------------------------------------------------------------------
	// Interface OnClickListener
	// -------------------------------------------------------------------------

	// @see OnClickListener.onClick(View)
	@Override
	public final void onClick( final View view )
	{
		final Object tag;
		final LabeledIntent li;

		if ( ( view != null ) && ( ( tag = view.getTag( ) ) instanceof LabeledIntent ) )
		{
			li = (LabeledIntent) tag;

			try
			{
				// The LabeledIntent is copied into a plain Intent. A launch failure becomes a
				// toast titled with the intent's action.
				UiUtils.startActivityOnUi( this.inflater.getContext( ), new Intent( li ) );
			}
			catch ( Throwable ex )
			{
				Toasts.showToast( this.inflater.getContext( ), li.getAction( ), ThrowableMessages.describe( ex ), R.drawable.ic_error );
			}
		}
	}

	// ----> ADAPTER DATA <----
	public final TreeMap items;

	// ----> PRIVATE DATA <----
	private final LayoutInflater inflater;
	private final int layoutResId;

	// -------------------------------------------------------------------------
	// ActionListAdapter
	// -------------------------------------------------------------------------

	public ActionListAdapter( final Context context, final int layoutResId )
	{
		this.items = new TreeMap( );
		this.inflater = LayoutInflater.from( context );
		this.layoutResId = layoutResId;
	}
}

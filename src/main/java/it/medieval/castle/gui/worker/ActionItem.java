package it.medieval.castle.gui.worker;

import android.content.pm.LabeledIntent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;

/**
 * One row of an action list. The key gives its identity, the label is a string resource id or a
 * literal string, and the payload is a LabeledIntent, a description string or a long[] progress
 * pair.
 */
public final class ActionItem
{
	public final String key;
	public final Object label;
	public final Object payload;

	// Returns the description for the item.
	public final CharSequence getDescription( )
	{
		// Any other payload falls back to TabbedListFragment.title.
		return ( this.payload instanceof LabeledIntent ? ( (LabeledIntent) this.payload ).getNonLocalizedLabel( ) : ( this.payload instanceof String ? (String) this.payload : TabbedListFragment.title ) );
	}

	// Returns the resolved label for the item.
	public final CharSequence resolveLabel( final Resources resources )
	{
		return ( ( this.label instanceof Integer ) ? resources.getText( (Integer) this.label ) : ( this.label instanceof String ? (String) this.label : TabbedListFragment.title ) );
	}

	// Updates the progress of a progress bar based on the current data.
	public final void updateProgress( final ProgressBar progress )
	{
		final long p[ ];
		final long total;

		if ( this.payload instanceof long[ ] )
		{
			// p[0] is the amount done and p[1] the total; a negative total shows an indeterminate
			// bar. Both are shifted right by two before the int cast, which keeps the ratio: 1000
			// of 4000 becomes 250 of 1000.
			p = (long[ ]) this.payload;
			total = p[ 1 ];

			if ( total >= 0 )
			{
				progress.setIndeterminate( false );
				progress.setMax( (int) ( total >> 2 ) );
				progress.setProgress( (int) ( p[ 0 ] >> 2 ) );
			}
			else
			{
				progress.setIndeterminate( true );
			}

			progress.setVisibility( View.VISIBLE );
		}
		else
		{
			progress.setVisibility( View.GONE );
		}
	}

	// Returns whether two objects are the same or not (this implies comparisons with Strings).
	@Override
	public final boolean equals( final Object o )
	{
		// An item equals another item or a String with the same key.
		if ( o == this )
			return true;
		else if ( o == null )
			return false;
		else if ( o instanceof String )
			return this.key.equals( o );
		else if ( o instanceof ActionItem )
			return this.key.equals( ( (ActionItem) o ).key );
		else
			return false;
	}

	// Returns a string with the key for this action item.
	@Override
	public final String toString( )
	{
		return this.key;
	}

	public ActionItem( final String key, final Object label, final Object payload )
	{
		this.key = key;
		this.label = label;
		this.payload = payload;
	}

}

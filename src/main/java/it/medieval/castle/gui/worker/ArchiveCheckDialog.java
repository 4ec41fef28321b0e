/*
 * Asks the user whether to compute checksums for an archive or to test it. The caption comes from
 * three counters passed at creation. newInstance adds the counters and a test flag to the common
 * TabbedListFragment arguments, and onActivityCreated reads them back to build the message and
 * buttons. The positive button triggers the "calculate_checksum" page action, the neutral one
 * "test_archive", and any other button calls validate.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

public final class ArchiveCheckDialog extends TabbedListFragment
{
	// Returns a new instance of this class.
	public static final ArchiveCheckDialog newInstance( final UUID tid, final Page page, final TypedPreferences metadata, final int[ ] counters, final boolean canTest )
	{
		final ArchiveCheckDialog dialog;
		final Bundle args;

		dialog = new ArchiveCheckDialog( );
		args = TabbedListFragment.createArguments( tid, page, metadata );

		// The counters are read as file count, files to recalculate and files to drop, in that
		// order.
		args.putSerializable( "arg_counters", counters );
		args.putBoolean( "arg_testarch", canTest );

		dialog.setArguments( args );
		return dialog;
	}

	// -------------------------------------------------------------------------
	// Interfaccia TabbedListFragment
	// -------------------------------------------------------------------------

	// {@inheritDoc}
	@Override
	protected final void onButtonClick( final DialogButton buttonTag )
	{
		// The superclass handles the click first, then the button picks the action.
		super.onButtonClick( buttonTag );

		switch ( buttonTag )
		{
			case BTN_POSITIVE:
				checkPageAction( "calculate_checksum" );
				break;

			case BTN_NEUTRAL:
				checkPageAction( "test_archive" );
				break;

			default:
				validate( );
				break;
		}
	}

	// {@inheritDoc}
	@Override
	protected final int getItemLayout( )
	{
		return R.layout.dialog_checksum_reference;
	}

	// -------------------------------------------------------------------------
	// Fragment
	// -------------------------------------------------------------------------

	// {@inheritDoc}
	@Override
	public final void onActivityCreated( final Bundle savedInstance )
	{
		final int counters[ ];
		final int fileCount, addCount, removeCount;
		final StringBuilder caption;

		super.onActivityCreated( savedInstance );

		caption = new StringBuilder( this.resources.getString( R.string.caption_csum_index ) );
		counters = (int[ ]) getArguments( ).getSerializable( "arg_counters" );

		// A null array or one of any length other than 3 leaves the caption as the bare base text.
		if ( ( counters != null ) && ( counters.length == 3 ) )
		{
			fileCount = counters[ 0 ];
			addCount = counters[ 1 ];
			removeCount = counters[ 2 ];

			// Needs more than one file and both counts positive. For example {5, 2, 1} appends ">
			// ", the file count, ": ", the recalc count, " + " and the drop count.
			if ( ( fileCount > 1 ) && ( addCount > 0 ) && ( removeCount > 0 ) )
			{
				caption.append( "> " );
				caption.append( this.resources.getQuantityString( R.plurals.formatter_file_count, fileCount, fileCount ) );
				caption.append( ": " );
				caption.append( this.resources.getQuantityString( R.plurals.formatter_file_recalc_count, addCount, addCount ) );
				caption.append( " + " );
				caption.append( this.resources.getQuantityString( R.plurals.formatter_file_drop_count, removeCount, removeCount ) );
			}
			else if ( ( fileCount > 0 ) && ( ( addCount > 0 ) ^ ( removeCount > 0 ) ) )
			{
				caption.append( "> " );

				if ( removeCount <= 0 )
					caption.append( this.resources.getQuantityString( R.plurals.formatter_file_recalc_count, addCount, addCount ) );
				else
					caption.append( this.resources.getQuantityString( R.plurals.formatter_file_drop_count, removeCount, removeCount ) );
			}
		}

		// The neutral button gets text only when testing is allowed.
		if ( getArguments( ).getBoolean( "arg_testarch", false ) )
			setButtonText( DialogButton.BTN_NEUTRAL, R.string.caption_archive_test );

		setButtonText( DialogButton.BTN_POSITIVE, R.string.caption_checksum );
		setButtonText( DialogButton.BTN_NEGATIVE, R.string.caption_cancel );
		showProgress( R.drawable.ic_mime_zip );
		setMessage( caption.toString( ) );
	}

	// -------------------------------------------------------------------------
	// ArchiveCheckDialog
	// -------------------------------------------------------------------------

	public ArchiveCheckDialog( )
	{
	}
}

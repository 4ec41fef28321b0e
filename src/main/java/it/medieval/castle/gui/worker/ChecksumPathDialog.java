/*
 * Asks where to write checksum data, then starts a checksum-writing task. The positive button
 * opens a path picker. onActivityResult takes the chosen path and URI, collects the ActionItem
 * rows from the SelectionMap cached for this task id, and runs OP_WRITE_CSUM on the page state
 * with them as metadata. Other buttons fall back to the superclass handling and validate.
 */
package it.medieval.castle.gui.worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.A_AmbientSelectPath;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ChecksumPathDialog extends TabbedListFragment
{
	// Returns a new instance of this class.
	public static final ChecksumPathDialog newInstance( final UUID tid, final Page page, final TypedPreferences metadata )
	{
		final ChecksumPathDialog dialog;

		dialog = new ChecksumPathDialog( );
		dialog.setArguments( TabbedListFragment.createArguments( tid, page, metadata ) );
		return dialog;
	}

	// -------------------------------------------------------------------------
	// Interfaccia TabbedListFragment
	// -------------------------------------------------------------------------

	// {@inheritDoc}
	@Override
	protected final void onButtonClick( final DialogButton buttonTag )
	{
		if ( buttonTag == DialogButton.BTN_POSITIVE )
		{
			// The positive button skips super and validate, so the dialog stays open while the
			// picker runs. 12816 is the request code checked in onActivityResult.
			startActivityForResult( A_AmbientSelectPath.createIntent( getActivity( ), getPage( ) ), 12816 );
		}
		else
		{
			super.onButtonClick( buttonTag );
			validate( );
		}
	}

	// {@inheritDoc}
	@Override
	protected final void hideLoadingView( )
	{
		super.hideLoadingView( );
		// The positive button is enabled again once the loading view is hidden.
		setButtonEnabled( DialogButton.BTN_POSITIVE, true );
	}

	// {@inheritDoc}
	@Override
	protected final int getItemLayout( )
	{
		return R.layout.dialog_checksum_failed;
	}

	// -------------------------------------------------------------------------
	// Fragment
	// -------------------------------------------------------------------------

	// {@inheritDoc}
	@Override
	public final void onActivityCreated( final Bundle savedInstance )
	{
		super.onActivityCreated( savedInstance );

		setButtonText( DialogButton.BTN_POSITIVE, R.string.caption_continue );
		setButtonText( DialogButton.BTN_NEGATIVE, R.string.caption_cancel );
		// The positive button starts disabled while the page state reports a running task.
		setButtonEnabled( DialogButton.BTN_POSITIVE, !getPage( ).getState( ).isRunningNow( ) );
		setMessageRes( R.string.caption_checksum );
		showProgress( R.drawable.ic_action_question );
	}

	// {@inheritDoc}
	@SuppressWarnings( "unchecked" )
	@Override
	public final void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		final SelectionMap subItems;
		final HashMap items;
		final BasePage activeTask;
		final Page page;
		final A_Ambient ambient;
		final TypedPreferences metadata;
		Map.Entry<String, ActionListAdapter> adapterItem;
		final String diskPath, contentUri;
		ActionListAdapter adapter;

		if ( ( requestCode != 12816 ) || ( resultCode != Activity.RESULT_OK ) || ( data == null ) )
			return;

		// Fetches the selected output path.
		diskPath = ( data.hasExtra( "file_path" ) ? data.getStringExtra( "file_path" ) : null );
		contentUri = ( data.hasExtra( "file_uri" ) ? data.getStringExtra( "file_uri" ) : null );

		// Both the path and the URI extras are needed. If either is missing the result is ignored.
		if ( ( diskPath == null ) || ( contentUri == null ) )
			return;

		// Retrieves selection list info.
		subItems = (SelectionMap) TabbedListFragment.stateCache.get( getTaskId( ) );

		if ( ( subItems == null ) || subItems.isEmpty( ) )
			return;

		// Fetches the list of items to process.
		items = new HashMap( );

		for ( Map.Entry e : subItems.entrySet( ) )
		{
			adapterItem = (Map.Entry<String, ActionListAdapter>) e;
			adapter = adapterItem.getValue( );

			// Null keys, null adapters and empty adapters are left out of the checksum data.
			if ( ( adapterItem.getKey( ) == null ) || ( adapter == null ) || adapter.items.isEmpty( ) )
				continue;

			// Each key maps to its adapter's items as an ActionItem array, in the TreeMap's key
			// order.
			items.put( adapterItem.getKey( ), adapter.items.values( ).toArray( new ActionItem[ 0 ] ) );
		}

		// Starts task execution.
		if ( ( ( page = getPage( ) ) != null ) && ( ( activeTask = page.getState( ) ) != null ) )
		{
			// If the page, its state or its ambient is missing, nothing runs and nothing is
			// reported.
			if ( ( ambient = activeTask.getAmbient( ) ) != null )
			{
				metadata = new TypedPreferences( );
				metadata.put( "file_uri", contentUri );
				metadata.put( "file_path", diskPath );
				metadata.put( "checksum_data", items );
				activeTask.runTask( ambient.getDelegate( ), OperationType.OP_WRITE_CSUM, metadata );
			}
		}
	}

	// -------------------------------------------------------------------------
	// ChecksumPathDialog
	// -------------------------------------------------------------------------

	public ChecksumPathDialog( )
	{
	}
}

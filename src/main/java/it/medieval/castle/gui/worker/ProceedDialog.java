/*
 * A confirmation dialog built on BaseActionDialog. It adds only a question icon and a proceed
 * message, so any button click ends in validate.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

public final class ProceedDialog extends BaseActionDialog
{
	// Returns a new instance of this class.
	public static final ProceedDialog newInstance( final UUID tid, final Page page, final TypedPreferences metadata )
	{
		final ProceedDialog dialog;

		dialog = new ProceedDialog( );
		dialog.setArguments( TabbedListFragment.createArguments( tid, page, metadata ) );
		return dialog;
	}

	// -------------------------------------------------------------------------
	// Fragment
	// -------------------------------------------------------------------------

	// {@inheritDoc}
	@Override
	public final void onActivityCreated( final Bundle savedInstance )
	{
		super.onActivityCreated( savedInstance );

		// The icon and message are set after the base setup, which has already set the cancel text
		// and hidden the tabs.
		showProgress( R.drawable.ic_action_question );
		setMessageRes( R.string.caption_e_proceed );
	}

	// -------------------------------------------------------------------------
	// ProceedDialog
	// -------------------------------------------------------------------------

	public ProceedDialog( )
	{
	}
}

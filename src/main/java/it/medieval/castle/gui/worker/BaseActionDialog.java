/*
 * Base for simple confirmation dialogs on TabbedListFragment. Every button runs the superclass
 * handling and then validate. Subclasses add their icon and message after calling
 * onActivityCreated here, which sets the cancel text and hides the tab strip.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.View;

import it.medieval.castle.R;

public abstract class BaseActionDialog extends TabbedListFragment
{
	// -------------------------------------------------------------------------
	// Interfaccia TabbedListFragment
	// -------------------------------------------------------------------------

	// {@inheritDoc}
	@Override
	protected final void onButtonClick( final DialogButton buttonTag )
	{
		super.onButtonClick( buttonTag );
		validate( );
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
	public void onActivityCreated( final Bundle savedInstance )
	{
		super.onActivityCreated( savedInstance );

		setButtonText( DialogButton.BTN_NEGATIVE, R.string.caption_cancel );
		// getView is called after super.onActivityCreated, which is expected to have built the
		// fragment's view.
		getView( ).findViewById( android.R.id.tabs ).setVisibility( View.GONE );
	}
}

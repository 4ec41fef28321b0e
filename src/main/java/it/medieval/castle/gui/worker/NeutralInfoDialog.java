/*
 * Confirmation dialog that sets its own icon and message. It answers the neutral button with a
 * separate MessageDialog, while every other button goes to ConfirmTransferFragment's
 * onButtonClick.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;

import java.util.UUID;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.TypedPreferences;

/******************************************************************************
**
**	Confirmation dialog with an explanation on the neutral button
**
******************************************************************************/
public final class NeutralInfoDialog
			extends ConfirmTransferFragment
{	//--------------------------
	/**
	 * Create dialog
	 */
	public static final NeutralInfoDialog
	newInstance(final UUID uuid, final Page ambient, final TypedPreferences args)
	{	NeutralInfoDialog dialog = new NeutralInfoDialog();
		dialog.setArguments(createArguments(uuid, ambient, args));
		return dialog;
	}

	//--------------------------
	@Override
	protected final void onButtonClick(final DialogButton button)
	{
		// The neutral button never reaches super.onButtonClick, so any base handling of it is
		// replaced by the message dialog. The dialog's first resource id is the same one set as
		// this dialog's message.
		if (button == DialogButton.BTN_NEUTRAL)
		{	MessageDialog.showDialog(getActivity(),
			2131296780, 2131297070, 2130837703, null);
		}   else super.onButtonClick(button);
	}

	//--------------------------
	@Override
	public final void onActivityCreated(final Bundle state)
	{	super.onActivityCreated(state);
		showProgress(2130837606);
		setMessageRes(2131296780);
	}
}

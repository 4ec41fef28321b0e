/*
 * Transfer status dialog with a fixed icon, message and negative button label, mapping two states
 * to their own texts. The negative button calls validate and nothing else reacts.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;

import java.util.UUID;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

/******************************************************************************
**
**	Status dialog with two state texts
**
******************************************************************************/
public final class OptionPairIconDialog
			extends TransferStatusFragment
{	//--------------------------
	/**
	 * Create dialog
	 */
	public static final OptionPairIconDialog
	newInstance(final UUID uuid, final Page ambient, final TypedPreferences args)
	{	OptionPairIconDialog dialog = new OptionPairIconDialog();
		dialog.setArguments(createArguments(uuid, ambient, args));
		return dialog;
	}

	//--------------------------
	@Override
	protected final void onButtonClick(final DialogButton button)
	{
		// No call to super.onButtonClick is made, so buttons other than the negative one do
		// nothing.
		if (button == DialogButton.BTN_NEGATIVE) validate();
	}

	//--------------------------
	@Override
	protected final int stateTextRes(final int state)
	{	final int res;
		switch (state)
		{
			// Only 0 and 1 map to texts; every other state value falls to the default of 0.
			case 0: res = 2131296343; break;
			case 1: res = 2131296344; break;
			default: res = 0; break;
		}
		return res;
	}

	//--------------------------
	@Override
	public final void onActivityCreated(final Bundle state)
	{	super.onActivityCreated(state);
		showProgress(2130837504);
		setMessageRes(2131296341);
		setButtonText(DialogButton.BTN_NEGATIVE, 2131296504);
	}
}

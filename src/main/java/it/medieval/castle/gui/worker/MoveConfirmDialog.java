/*
 * Transfer status dialog whose texts and progress icon depend on the "arg_is_move" flag.
 * newInstance stores that flag in the arguments and onActivityCreated reads it back. The negative
 * button calls validate.
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;

import java.util.UUID;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

/******************************************************************************
**
**	Status dialog for a move or a copy
**
******************************************************************************/
public final class MoveConfirmDialog
			extends TransferStatusFragment
{	//--------------------------
	/**
	 * Stays false until onActivityCreated reads the argument, so a call to stateTextRes before
	 * then yields the copy text.
	 */
	private boolean move;

	//--------------------------
	/**
	 * Create dialog
	 */
	public static final MoveConfirmDialog
	newInstance(final UUID uuid, final Page ambient,
	    final TypedPreferences args, final boolean isMove)
	{	MoveConfirmDialog dialog = new MoveConfirmDialog();
		Bundle b = createArguments(uuid, ambient, args);
		b.putBoolean("arg_is_move", isMove);
		dialog.setArguments(b);
		return dialog;
	}

	//--------------------------
	@Override
	protected final void onButtonClick(final DialogButton button)
	{
		if (button == DialogButton.BTN_NEGATIVE) validate();
	}

	//--------------------------
	@Override
	protected final int stateTextRes(final int state)
	{	int res;
		switch (state)
		{
			// Only state 0 has a text, chosen by move; every other state maps to 0.
			case 0: res = (move
						  ? 2131296891
						  : 2131296890);
						  break;
			default: res = 0; break;
		}
		return res;
	}

	//--------------------------
	@Override
	public final void onActivityCreated(final Bundle state)
	{	super.onActivityCreated(state);
		// A missing argument defaults to false, which gives the copy variant of the icon and
		// texts.
		move = getArguments().getBoolean("arg_is_move", false);
		setButtonText(DialogButton.BTN_NEGATIVE, 2131296504);
		showProgress(move ? 2130837543
		                  : 2130837538);
		setMessageRes(move ? 2131296891
		                   : 2131296890);
	}
}

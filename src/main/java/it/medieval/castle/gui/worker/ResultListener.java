package it.medieval.castle.gui.worker;

import it.medieval.castle.gui.dialog.TypedPreferences;

/******************************************************************************
**
**	Result listener
**
******************************************************************************/
public interface ResultListener
{	void onResult(final TypedPreferences result);
}

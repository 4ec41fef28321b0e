package it.medieval.castle.gui.file_explorer;

import it.medieval.castle.gui.dialog.EnabledControl;

/**
 * A row of an explorer list; ViewEnabler changes its own enabled flag through setOwnEnabled.
 */
public interface ItemView extends EnabledControl
	{
	void bind( Object item, Boolean showExt, boolean showCheckbox, Boolean checked );
	}

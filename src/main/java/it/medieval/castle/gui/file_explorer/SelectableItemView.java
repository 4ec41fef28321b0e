package it.medieval.castle.gui.file_explorer;

import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.thumbnail.Thumbnail;

/**
 * A row that shows a thumbnail loaded in the background. Its setEnabled goes through ViewEnabler,
 * which turns it on or off through setBusy.
 */
public interface SelectableItemView extends ItemView, EnabledControl
	{
	ThumbManager getOptions();

	/** shows the loaded thumbnail */
	void setCallback( Thumbnail thumbnail );

	/** shows or hides the loading spinner */
	void setSelectable( boolean loading );
	}

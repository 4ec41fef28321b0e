package it.medieval.castle.gui.file_explorer;

import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.thumbnail.Thumbnail;

/**
 * A row that shows a thumbnail loaded in the background.
 */
public interface SelectableItemView extends ItemView
	{
	ThumbManager getOptions();

	/** shows the loaded thumbnail */
	void setCallback( Thumbnail thumbnail );

	/** shows or hides the loading spinner */
	void setSelectable( boolean loading );
	}

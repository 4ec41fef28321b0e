package it.medieval.castle.gui.file_explorer;

import android.widget.CompoundButton;
import android.widget.ListAdapter;

import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;

/**
 * Adapter of an explorer list: gives its rows the thumbnail loader, the thumbnail manager and
 * the check listener.
 */
public interface ExplorerListAdapter extends ListAdapter
	{
	ItemThumbnails getOwner();

	ThumbManager getActionHandler();

	CompoundButton.OnCheckedChangeListener getCheckedChangeListener();

	void notifyDataSetChanged();
	}

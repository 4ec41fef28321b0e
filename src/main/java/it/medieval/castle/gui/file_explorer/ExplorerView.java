package it.medieval.castle.gui.file_explorer;

import android.widget.AdapterView;
import android.widget.ListAdapter;

import it.medieval.castle.gui.thumbnail.ThumbListener;

/**
 * A file list view (list or grid) that also receives thumbnail events.
 */
public interface ExplorerView extends ExplorerListView, ThumbListener
	{
	int getFirstVisiblePosition();

	void setAdapter( ListAdapter adapter );

	void setOnItemClickListener( AdapterView.OnItemClickListener listener );
	}

/*
 * Runnable that applies a thumbnail event to an item view. When it runs, it looks for the view, or
 * a descendant, that carries the given path tag. Nothing is updated if no such view is found or if
 * the match is not a SelectableItemView.
 */
package it.medieval.castle.gui.file_explorer;

import android.view.View;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.thumbnail.ThumbEvent;
import it.medieval.castle.gui.thumbnail.Thumbnail;

final class ViewUpdater implements Runnable
{
	private final FileItem item;
	private final Thumbnail icon;
	private final ThumbEvent mode;
	private final View view;
	private final PathKey tag;

	ViewUpdater(View view, PathKey vTag, ThumbEvent mode, FileItem item, Thumbnail icon)
	{
		this.view = view;
		this.tag = vTag;
		this.mode = mode;
		this.item = item;
		this.icon = icon;
	}

	@Override
	public final void run()
	{
		View invalid;

		// Check if the view is still valid
		if ((invalid = view.findViewWithTag(tag)) instanceof SelectableItemView)
		{
			SelectableItemView view = (SelectableItemView)invalid;

			// Set selectable state if needed
			view.setSelectable(mode == ThumbEvent.TE_START);

			// Set thumbnail
			view.setCallback(icon);
		}
	}
}

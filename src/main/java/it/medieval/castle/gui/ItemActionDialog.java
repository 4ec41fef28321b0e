/*
 * Offers copy or move for a pending transfer without a selection: it passes no zoom, so the list
 * keeps its default spacing, and no selection set, so the adapter's enabled state is off. The
 * listing sent to the task is the transfer's own.
 */
package it.medieval.castle.gui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.Page;

import java.util.HashSet;

public final class ItemActionDialog extends FileOperationDialog {
	
	public static final ItemActionDialog newInstance(Page firstFolder, FileItem fileItem, Page secondFolder, ServiceChannel storage, ItemList listing) {
		final Bundle args = createArguments(null, firstFolder, fileItem, secondFolder, storage, listing);
		final ItemActionDialog d = new ItemActionDialog();
		d.setArguments(args);
		return d;
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getTitleResId()
	 */
	@Override
	protected final int getTitleResId() {
		return (R.string.pending_transfers_dialog_title);
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getIconDrawable()
	 */
	@Override
	protected final Drawable getIconDrawable() {
		return (getResources().getDrawable(R.drawable.icon_dialog_options));
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getSelectedItems()
	 */
	@Override
	protected final HashSet getSelectedItems() {
		// null makes FileOperationDialog call setEnabledState(false) on the adapter.
		return null; // NO OP
	}

	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getFileListing()
	 */
	@Override
	protected final ItemList getFileListing() {
		// Read from the registry at click time; the transfer stays registered until onDismiss
		// removes it.
		return getCurrentTransfer().listing;
	}
	
}

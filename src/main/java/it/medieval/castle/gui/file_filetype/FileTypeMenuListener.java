/*
 * Handles a pick in the hot-category popup, where position 0 means none and position n means
 * HotCategory.values()[n-1].
 */
package it.medieval.castle.gui.file_filetype;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.HotCategory;

final class FileTypeMenuListener implements AdapterView.OnItemClickListener {
	final A_FileType owner;
	private final ListPopupWindow popup;

	FileTypeMenuListener(A_FileType owner, ListPopupWindow popup) {
		super();
		this.owner = owner;
		this.popup = popup;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Category target, conflict;
		HotCategory htype;

		htype = (position > 0) ? HotCategory.values()[position - 1] : null;
		conflict = (htype != null) ? A_FileType.catalog.root.findByHot(htype) : null;

		target = owner.notifyBindFailed();
		// Sets the hot value on the current category unless it is the root or already holds it.
		// The category that held it before loses it, then the hot index is rebuilt and the views
		// refresh. The popup is dismissed in every case.
		if ((target != null) && !target.isRoot() && !target.equals(conflict) && target.setHot(htype)) {
			if (conflict != null)
				conflict.setHot(null);
			A_FileType.catalog.root.rebuildHotIndex();
			owner.showFileType(htype, false);
			owner.entryAdapter.notifyDataSetChanged();
		}

		popup.dismiss();
	}
}

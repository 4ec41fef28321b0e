/*
 * On confirmation, removes the given keywords from the current category, or all of its keywords
 * when the array is null or empty. It then rebuilds the keyword index and shows the entry again,
 * passing null as the checked list.
 */
package it.medieval.castle.gui.file_filetype;

import android.content.DialogInterface;

import it.medieval.castle.category.store.Category;

final class SelectionConfirmListener implements DialogInterface.OnClickListener {
	final A_FileType owner;
	private final String[] arr;

	SelectionConfirmListener(A_FileType owner, String[] arr) {
		super();
		this.owner = owner;
		this.arr = arr;
	}

	@Override
	public final void onClick(DialogInterface dlg, int which) {
		Category target;

		if (A_FileType.instance != null) {
			target = A_FileType.instance.notifyBindFailed();
			if (target != null) {
				if ((arr != null) && (arr.length > 0))
					target.removeKeywords(arr);
				else
					target.clearKeywords();
				A_FileType.catalog.root.rebuildKeywordIndex();
				A_FileType.instance.showEntry(target, null);
			}
		}
	}
}

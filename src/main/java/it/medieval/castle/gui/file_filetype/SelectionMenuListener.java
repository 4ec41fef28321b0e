/*
 * Applies a selection-menu pick to the owner's extension grid. Position 0 checks every item, 1
 * unchecks every item and 2 inverts each one; any other position changes nothing. The menu is
 * dismissed in every case.
 */
package it.medieval.castle.gui.file_filetype;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

final class SelectionMenuListener implements AdapterView.OnItemClickListener {
	final A_FileType owner;
	private final ListPopupWindow menu;

	SelectionMenuListener(A_FileType owner, ListPopupWindow menu) {
		super();
		this.owner = owner;
		this.menu = menu;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case 0:
				for (int i = 0; i < owner.extensionGrid.getCount(); i++)
					owner.extensionGrid.setItemChecked(i, true);
				break;

			case 1:
				for (int i = 0; i < owner.extensionGrid.getCount(); i++)
					owner.extensionGrid.setItemChecked(i, false);
				break;

			case 2:
				boolean b;
				// Each state is read before it is written, so checked, unchecked becomes
				// unchecked, checked.
				for (int i = 0; i < owner.extensionGrid.getCount(); i++) {
					b = owner.extensionGrid.isItemChecked(i);
					owner.extensionGrid.setItemChecked(i, !b);
				}
				break;
		}

		menu.dismiss();
	}
}

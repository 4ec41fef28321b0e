/*
 * Lists every page of an Ambient; each row shows the page's workspace, its name and its state
 * icon. A row is disabled, greyed and tinted with the owner's icon for the matched position when
 * the page matches an entry of the owning PageChooserDialog's pageIds; other rows stay enabled.
 * The row tag holds the Page only for enabled rows, and PageChooserDialog.onItemClick reads that
 * tag to switch page.
 */
package it.medieval.castle.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.dialog.ViewEnabler;

final class PageAdapter extends ArrayAdapter<Page> {
	
	public PageAdapter (PageChooserDialog owner, Context context, Ambient collection) {
		
		super (context, R.layout.side_page_dlg, R.id.side_page_lbl_page, collection.getAllPages ());
		
		this.owner = owner;
	}
	// ==================================================================================================================
	@Override
	public View getView (int index, View recycled, ViewGroup parent) {
		
		View				row;
		Workspace			work;
		Page				page, busy;
		TextView			workText, pageText;
		ImageView			pageIcon, tintIcon;
		
		
		// Mh
		page = getItem (index);
		work = page.getWorkspace ();
		// The base adapter inflates or reuses the row. Every state set below is assigned in both
		// branches, so a recycled row carries nothing over.
		row = super.getView (index, recycled, parent);
		pageIcon = (ImageView) row.findViewById (R.id.side_page_lbl_pico);
		tintIcon = (ImageView) row.findViewById (R.id.side_page_lbl_pico1);
		workText = (TextView) row.findViewById (R.id.side_page_lbl_work);
		pageText = (TextView) row.findViewById (R.id.side_page_lbl_page);
		
		// Text
		workText.setText (work.toString ());
		pageText.setText (page.toString ());
		pageIcon.setImageResource (page.getState ().getIconResId ());
		
		// Ok
		busy = page;
		// index is reused as the matched position in the owner's pageIds, with -1 meaning no
		// match; that position also picks the entry of iconIds used as the tint.
		index = -1;
		if (page != null) {
			for (int i = 0; i < this.owner.pageIds.length; i++) {
				if (page.equals (this.owner.pageIds[i])) {
					index = i;
					break;
				}
			}
		}
		
		if (index != -1) {
			ViewEnabler.setImageEnabled (pageIcon, false);
			tintIcon.setImageResource (this.owner.iconIds[index]);
			row.setEnabled (false);
			busy = null;
		}
		else {
			ViewEnabler.setImageEnabled (pageIcon, true);
			tintIcon.setImageDrawable (null);
			row.setEnabled (true);
		}
		
		// A null tag marks a row that cannot be chosen.
		row.setTag (busy);
		
		return (row);
	}
	// ==================================================================================================================
	private final PageChooserDialog		owner;
}

/*
 * Lists the workspaces returned by the Ambient's copyWorkspaces for WorkChooserDialog. The row
 * whose workspace equals the owner's workId is disabled, marked with the windows icon and tagged
 * null. Every other row is enabled and tagged with its Workspace, which
 * WorkChooserDialog.onItemClick reads to switch.
 */
package it.medieval.castle.gui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Workspace;

final class WorkAdapter extends ArrayAdapter<Workspace> {
	
	public WorkAdapter (WorkChooserDialog owner, Context context, Ambient collection) {
		
		super (context, 2130903089, R.id.side_page_lbl_page, collection.copyWorkspaces ());
		
		this.owner = owner;
	}
	// ==================================================================================================================
	@Override
	public View getView (int index, View recycled, ViewGroup parent) {
		
		View				row;
		ImageView			tintIcon;
		Workspace			busy, work;
		
		
		// Mh
		work = getItem (index);
		row = super.getView (index, recycled, parent);
		
		// Mk
		tintIcon = (ImageView) row.findViewById (R.id.side_page_lbl_pico1);
		
		// Ok
		busy = work;
		// workId comes from the a_work argument. When it is null nothing matches, so every row
		// stays enabled.
		if ((work != null) && (work.equals (this.owner.workId))) {
			
			tintIcon.setImageResource (R.drawable.ic_windows);
			row.setEnabled (false);
			busy = null;
		}
		else {
			tintIcon.setImageDrawable (null);
			row.setEnabled (true);
		}
		
		row.setTag (busy);
		
		return (row);
	}
	// ==================================================================================================================
	private final WorkChooserDialog			owner;
}

/*
 * Shows the Ambient's pages so the user can jump to one, and offers a positive button that leaves
 * the flat layout. ArgsDialogFragment restores the Ambient and pageIds before onCreateDialog runs.
 * PageAdapter reads this dialog's pageIds and iconIds to disable and tint rows. Picking an enabled
 * row sets the current page on the A_AmbientAbFlat found for the Ambient and closes the dialog.
 */
package it.medieval.castle.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;

public final class PageChooserDialog extends ArgsDialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * The index is stored under a_cur and picks the title icon. The entries become pageIds, whose
	 * rows PageAdapter disables.
	 */
	public  static final PageChooserDialog newInstance (int index, Ambient collection, Page[] entries) {
		
		Bundle				b;
		PageChooserDialog	df;
		
		
		df = new PageChooserDialog ();
		b = createArgs (collection, null, entries);
		b.putInt ("a_cur", index);
		df.setArguments (b);
		
		return (df);
	}
	// ==================================================================================================================
	@Override
	public void onClick (DialogInterface dialog, int which) {
		
		A_Ambient			coll;
		
		
		// The steps run in a fixed order: finish and detach the flat activity, save mode 1, then
		// start the tabs activity from it. Nothing happens if the activity found is not a flat
		// one.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			coll = A_Ambient.findByKey (this.collection);
			if (coll instanceof A_AmbientAbFlat) {
				coll.finishAndDetach ();
				
				LoaderBaseActivity.saveMode (coll, 1);
				
				coll.startActivity (new Intent (coll, A_AmbientAbTabsMain.class));
			}
		}
	}
	// ==================================================================================================================
	@Override
	public Dialog onCreateDialog (Bundle args) {
		
		View					layout;
		LayoutInflater			inflater;
		AlertDialog.Builder		builder;
		A_AmbientAbFlat			coll;
		
		
		// Fwd
		args = getArguments ();
		// A missing key gives -1, which leaves the title without an icon.
		this.currentIndex = (args == null) ? (-1) : (args.getInt ("a_cur", -1));
		
		// Mk
		coll = (A_AmbientAbFlat) A_Ambient.findByKey (this.collection);
		coll.notifyFinishing ();
		
		// Exactly two icon ids, for positions 0 and 1. PageAdapter indexes them with a row's
		// matched position.
		this.iconIds = new int[2];
		for (int i = 0; i < 2; i++) {
			this.iconIds[i] = coll.getIconRes (i);
		}
		
		// Mh
		inflater = (LayoutInflater) getActivity ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate (R.layout.dialog_list, null);
		
		// Fill
		this.listView = (ListView) layout.findViewById (R.id.dialog_list_gen);
		this.adapter = new PageAdapter (this, getActivity (), this.collection);
		this.listView.setOnItemClickListener (this);
		this.listView.setAdapter (this.adapter);
		
		// Sh
		builder = new AlertDialog.Builder (getActivity (), getTheme ());
		// Example: currentIndex 1 uses iconIds[1], while -1 or 2 set no icon.
		if ((this.currentIndex >= 0) && (this.currentIndex < this.iconIds.length)) {
			builder.setIcon (this.iconIds[this.currentIndex]);
		}
		builder.setNegativeButton (R.string.btn_cancel, null);
		builder.setPositiveButton (2131297242, this);
		builder.setTitle (R.string.msg_goto_page);
		builder.setView (layout);
		
		return (builder.create ());
	}
	// ==================================================================================================================
	@Override
	public void onItemClick (AdapterView parent, View v, int index, long id) {
		
		Page				busy;
		A_Ambient			coll;
		
		
		// Disabled rows, and rows whose tag is null, are ignored.
		if ((v != null) && v.isEnabled ()) {

			busy = (Page) v.getTag ();
			if (busy != null) {
				coll = A_Ambient.findByKey (this.collection);
				if (coll instanceof A_AmbientAbFlat) {
					((A_AmbientAbFlat) coll).setCurrentPage (busy);
					dismiss ();
				}
			}
		}
	}
	// ==================================================================================================================
	private int					currentIndex;
	/**
	 * Package-private so that PageAdapter can read it.
	 */
	int							iconIds[];
	private ListView			listView;
	private PageAdapter			adapter;
}

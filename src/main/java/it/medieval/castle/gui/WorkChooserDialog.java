/*
 * Lets the user switch to another workspace or change the layout. ArgsDialogFragment restores the
 * Ambient and workId, and WorkAdapter lists the workspaces with the current one disabled. Tapping
 * an enabled row sets that workspace on the A_AmbientAbTabs found for the Ambient and closes the
 * dialog. The positive button finishes and detaches that activity, saves mode 2 and starts
 * A_AmbientAbFlatMain.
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
import it.medieval.castle.gui.ambient.Workspace;

public final class WorkChooserDialog extends ArgsDialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * The workspace is stored only as its UUID and becomes workId; the pages become pageIds.
	 */
	public  static final WorkChooserDialog newInstance (Ambient collection, Workspace work, Page[] pages) {
		
		Bundle				b;
		WorkChooserDialog	df;
		
		
		df = new WorkChooserDialog ();
		b = createArgs (collection, work, pages);
		df.setArguments (b);
		
		return (df);
	}
	// ===========================================================================================================
	@Override
	public void onClick (DialogInterface dialog, int which) {
		
		A_Ambient		coll;
		
		
		if (which == DialogInterface.BUTTON_POSITIVE) {
			coll = A_Ambient.findByKey (this.collection);
			if (coll instanceof A_AmbientAbTabs) {
				coll.finishAndDetach ();
				
				// Mode 2 is saved after finishAndDetach and before the flat activity starts.
				// Nothing happens if the activity found is not a tabs one.
				LoaderBaseActivity.saveMode (coll, 2);
				coll.startActivity (new Intent (coll, A_AmbientAbFlatMain.class));
			}
		}
	}
	// ===========================================================================================================
	@Override
	public Dialog onCreateDialog (Bundle args) {

		View					layout;
		LayoutInflater			inflater;
		AlertDialog.Builder		builder;
		
		// Mh
		inflater = (LayoutInflater) getActivity ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate (R.layout.dialog_list, null);
		
		// Fill
		this.listView = (ListView) layout.findViewById (R.id.dialog_list_gen);
		// The adapter reads workId from this dialog, so it must be built after onCreate has
		// restored the arguments.
		this.adapter = new WorkAdapter (this, getActivity (), this.collection);
		this.listView.setOnItemClickListener (this);
		this.listView.setAdapter (this.adapter);
		
		// Sh
		builder = new AlertDialog.Builder (getActivity (), getTheme ());
		builder.setNegativeButton (R.string.btn_cancel, null);
		builder.setPositiveButton (2131297241, this);
		builder.setTitle (R.string.msg_goto_work);
		builder.setIcon (R.drawable.ic_windows);
		builder.setView (layout);
		
		return (builder.create ());
	}
	// ==================================================================================================================
	@Override
	public void onItemClick (AdapterView parent, View v, int index, long id) {
		
		Workspace		busy;
		A_Ambient		coll;
		
		
		// Only enabled rows with a Workspace tag switch workspace; the current workspace's row has
		// a null tag.
		if ((v != null) && v.isEnabled ()) {

			busy = (Workspace) v.getTag ();
			if (busy != null) {
				coll = A_Ambient.findByKey (this.collection);
				if (coll instanceof A_AmbientAbTabs) {
					((A_AmbientAbTabs) coll).setWorkspace (busy);
					dismiss ();
				}
			}
		}
	}
	// ==================================================================================================================
	private ListView						listView;
	private WorkAdapter						adapter;
}

/*
 * Confirms deletion of the selected preset. It finds the registered SearchDialog, removes the
 * preset at currentIndex, moves the selection back one unless it was first, then rebuilds the
 * adapter and views.
 */
package it.medieval.castle.gui.search;

import android.content.DialogInterface;

import it.medieval.castle.search.SearchOptions;

final class RemoveParamsListener implements DialogInterface.OnClickListener {
	
	final SearchDialog dialog;
	
	RemoveParamsListener(final SearchDialog target) {
		super();
		dialog = target;
	}
	
	@Override
	public final void onClick(final DialogInterface d, final int which) {
		
		final SearchDialog f;
		
		f = (SearchDialog)SearchDialog.instances.get(dialog.requestId);
		if (f != null) {
			f.paramsList.remove(f.currentIndex);
			// E.g. removing index 2 of three presets selects index 1; removing index 0 keeps index
			// 0, which now holds the next preset.
			if (f.currentIndex > 0) 
				--f.currentIndex;
			f.currentParams = (SearchOptions)f.paramsList.get(f.currentIndex);
			f.paramsAdapter = new LevelAdapter(f.getActivity(), f.paramsList, f.currentIndex);
			f.populateViews();
		}
	}
}

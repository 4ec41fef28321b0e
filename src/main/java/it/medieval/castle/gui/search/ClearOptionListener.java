/*
 * Handles the No answer to the regex-count confirmation: it looks up the registered SearchDialog
 * by its request id and unchecks that dialog's regexCheck box.
 */
package it.medieval.castle.gui.search;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class ClearOptionListener implements DialogInterface.OnClickListener {
	
	final SearchDialog dialog;
	
	private final int requestId;
	
	ClearOptionListener(final SearchDialog target, final int current) {
		super();
		dialog = target;
		requestId = current;
	}
	
	@Override
	public final void onClick(final DialogInterface di, final int which) {
		
		final SearchDialog f;
		final CheckBox c;
		
		f = (SearchDialog)SearchDialog.instances.get(requestId);
		c = f.regexCheck;
		if (c != null) 
			c.setChecked(false);
	}
}

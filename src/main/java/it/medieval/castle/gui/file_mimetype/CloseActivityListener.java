/*
 * Confirms leaving without saving: a positive click finishes whatever activity A_MimeType.instance
 * holds, and does nothing when that is null.
 */
package it.medieval.castle.gui.file_mimetype;

import android.content.DialogInterface;

final class CloseActivityListener implements DialogInterface.OnClickListener {
	final A_MimeType owner;
	
	CloseActivityListener(final A_MimeType activity) {
		owner = activity;
	}
	
	@Override
	@SuppressWarnings({"synthetic-access"})
	public final void onClick(final DialogInterface dialog, final int which) {
		if (A_MimeType.instance != null)
			A_MimeType.instance.finish();
	}
}

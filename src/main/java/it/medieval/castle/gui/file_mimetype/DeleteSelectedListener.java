/*
 * On confirmation, removes every collected key from the shared static map, reloads the list
 * adapter and closes an open action mode. It does nothing once the activity's static state has
 * been cleared.
 */
package it.medieval.castle.gui.file_mimetype;

import android.content.DialogInterface;

import java.util.ArrayList;

final class DeleteSelectedListener implements DialogInterface.OnClickListener {
	final A_MimeType owner;
	private final ArrayList<String> selectedKeys;
	
	DeleteSelectedListener(final A_MimeType activity, final ArrayList<String> keys) {
		owner = activity;
		selectedKeys = keys;
	}
	
	@Override
	@SuppressWarnings("synthetic-access")
	public final void onClick(final DialogInterface dialog, final int which) {
		if ((A_MimeType.instance != null) && (A_MimeType.mimeTypes != null)) {
			for (final String key : selectedKeys)
				A_MimeType.mimeTypes.remove(key);
			
			A_MimeType.instance.adapter.reload();
			
			if (A_MimeType.instance.actionMode != null)
				A_MimeType.instance.actionMode.finish();
		}
	}
}

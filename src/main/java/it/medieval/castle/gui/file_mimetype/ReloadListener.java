/*
 * Replaces the shared map's contents with what MimeTypeCache.loadDefaults produces, then reloads
 * the list.
 */
package it.medieval.castle.gui.file_mimetype;

import android.content.DialogInterface;

import it.medieval.castle.R;
import it.medieval.castle.mime.MimeTypeCache;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

import java.util.TreeMap;

final class ReloadListener implements DialogInterface.OnClickListener {
	final A_MimeType owner;
	
	ReloadListener(final A_MimeType activity) {
		owner = activity;
	}
	
	@Override
	@SuppressWarnings("synthetic-access")
	public final void onClick(final DialogInterface dialog, final int which) {
		if ((A_MimeType.instance != null) && (A_MimeType.mimeTypes != null)) {
			try {
				// Defaults go into a temporary map first, so a failure leaves the working copy
				// untouched and shows an error toast. On success the shared map is refilled in
				// place and the list scrolls to the top.
				final TreeMap<String, String> tempMap = new TreeMap<String, String>();
				MimeTypeCache.loadDefaults(owner, tempMap);
				A_MimeType.mimeTypes.clear();
				A_MimeType.mimeTypes.putAll(tempMap);
				A_MimeType.instance.adapter.reload();
				
				// move the list to top
				A_MimeType.instance.listView.setSelection(0);
			}
			catch (Throwable t) {
				Toasts.showToast(owner, R.string.dialog_discard, ThrowableMessages.describe(t), R.drawable.toast_error);
			}
		}
	}
}

/*
 * Chooses the server class for a FileItem: SeekableFileServer when both tested flag bits are set,
 * CachingFileServer otherwise. The extension suffix comes from the "cfg_url_fext" preference, read
 * with the context stored by setAppContext. setAppContext keeps the application context rather
 * than the one passed in.
 */
package it.medieval.castle.gui.httpd;

import android.content.Context;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.Preferences;

import java.io.IOException;

public final class FileServerFactory {
	private static Context appContext;
	
	private static final synchronized Context getAppContext() {
		return appContext;
	}
	
	public static final FileServer create(final FileItem item) throws IOException {
		FileServer ret = null;
		boolean ext;
		
		// A null item yields null rather than an exception.
		if (item != null) {
			ext = Preferences.getBoolean(getAppContext(), "cfg_url_fext", false);
			ret = ((item.hasFlagBit(61444) && item.hasFlagBit(61443)) ? new SeekableFileServer(item, ext) : new CachingFileServer(item, ext));
		}
		
		return ret;
	}
	
	public static final synchronized void setAppContext(final Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}
}

/*
 * Folder picker built on the picker base. It shows a local file page set to pick paths and, on
 * done, returns the directory currently being browsed. createIntent can pass a local source page's
 * current directory as file_uri; onCreate checks it and hands it to the first refresh task. The
 * done button is disabled while a task runs, when the directory has no local file, or when write
 * checking is on and the directory is not writable.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.ExplorerNavigation;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public final class A_AmbientSelectPath extends A_AmbientSelect {
	private static UUID UUID_ID;
	/**
	 * Options shared by every instance and built once; null if building the JSON fails.
	 */
	private static String optionsJson;
	static {
		UUID temp;
		try {
			temp = UUID.fromString("9f31e1cb-335b-4fe5-b62d-ff4a718e78c5");
		} catch (Throwable th) {
			temp = UUID.randomUUID();
		}
		UUID_ID = temp;
		
		String temp2;
		try {
			final JSONObject json = new JSONObject();
			json.put("opt_file_local_media", false);
			json.put("opt_file_pick_path", true);
			temp2 = json.toString();
		} catch (Throwable th) {
			temp2 = null;
		}
		optionsJson = temp2;
	}
	
	//#########################################################################
	//# Local fields
	
	private boolean checkWrite;
	private LoadablePage page;
	private BrowserSession session;
	/**
	 * Taken from the session in onCreate; isResultReady and onPrepareOptionsMenu read the current
	 * directory from it.
	 */
	private ExplorerNavigation navigation;
	//#########################################################################
	
	
	
	//#########################################################################
	//# Public keys
	public static final Intent createIntent(final Activity activity, final Page source) {
		final Intent intent = new Intent(activity, A_AmbientSelectPath.class);
		// Only a local file page can seed the start, and its state is taken to be a LoadablePage.
		if ((source != null) && (source.getType() == PageType.PT_FILE_LOCAL)) {
			final LoadablePage page = (LoadablePage)source.getState();
			final BrowserSession session = page.getCurrentResult();
			final FileItem file = session.navigation.getCurrentDir();
			
			// Actually store data
			if ((file != null) && file.hasFlagBit(61440)) {
				if (!file.hasArchive() && (file.getExtra(57350) != Boolean.TRUE)) {
					intent.putExtra("file_uri", file.getKeyString());
				}
			}
		}
		return intent;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Local methods
	
	@Override
	protected final boolean isResultReady() {
		final boolean result;
		// Any set navigation gives RESULT_OK, even when the current directory has no local file;
		// in that case the result intent has no extras.
		if (this.navigation != null) {
			final Intent intent = new Intent();
			final FileItem item = this.navigation.getCurrentDir();
			
			// Set data if available
			if ((item != null) && item.hasLocalFile()) {
				final File file = item.getLocalFile();
				intent.putExtra("file_uri", item.getKeyString());
				intent.putExtra("file_type", item.getType());
				intent.putExtra("file_path", file.getAbsolutePath());
			}

			// Set positive result
			this.setResult(RESULT_OK, intent);
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	@Override
	public final synchronized Page getCurrentItem() {
		final Ambient ambient = this.getAmbient();
		final Workspace ws = ambient.getFirst();
		Page item;
		// Same reuse-or-create pattern as the file picker, with the shared path options.
		item = ws.getPage(UUID_ID);
		if (item == null) {
			try {
				item = ws.addPage(
					UUID_ID,
					this.getResources().getString(R.string.page_picker_path),
					PageType.PT_FILE_LOCAL,
					optionsJson);
			} catch (Throwable th) {}
		}
		return item;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Initialization/Cleanup
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Write checking is on unless the intent carries write_check set to false; a missing extra
		// or a null intent both give true.
		final Intent intent = this.getIntent();
		
		// Check for stored checks
		this.checkWrite = (intent != null) && intent.hasExtra("write_check")
			? intent.getBooleanExtra("write_check", true)
			: true;
		
		// Get current item handler
		final Page item = this.getCurrentItem();
		if (item != null) {
			this.page = (LoadablePage)item.getState();
			this.session = this.page.getCurrentResult();
			this.navigation = this.session.navigation;
			
			// Add fragments now
			this.addFragmentsNow(item);
			
			// Run initial task
			if (savedInstanceState == null) {
				final TypedPreferences prefs;
				prefs = new TypedPreferences();
				
				// Try to restore from given input
				if ((intent != null) && intent.hasExtra("file_uri")) {
					final String uri = intent.getStringExtra("file_uri");
					final boolean uriValid = hasPathItem(this.session, uri);
					prefs.put("initial", uriValid || isAbsBookHome(this.session));
					if (uriValid) {
						prefs.put("file_uri", uri);
					}
				} else {
					prefs.put("initial", isAbsBookHome(this.session));
				}
				
				// Execute initialization task on local page
				this.page.runTask(
					this.getDelegate(),
					OperationType.OP_FILE_REFRESH,
					prefs);
			}
		}
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Local methods
	
	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		boolean enable;
		
		// First check initialization
		enable = true;
		// enable starts true, and the item is left untouched until onCreate has set page. Example:
		// idle task, checkWrite on, directory not writable gives enable false, so the item is
		// disabled. Thrown errors are swallowed.
		if (this.page != null) {
			try {
				// First query the current file structure
				final FileItem item = this.navigation.getCurrentDir();
			
				// Check if the task is running
				enable = !this.page.isRunningNow();
	
				// Allow only writable items if requested
				enable &= !this.checkWrite || item.isWritable();
				
				// Enable the button only if something was selected
				if (this.optionsMenuItem != null) {
					this.optionsMenuItem.setEnabled(enable && item.hasLocalFile());
				}
			} catch (Throwable th) {}
		}
		
		// Return super
		return super.onPrepareOptionsMenu(menu);
	}
	//#########################################################################
}

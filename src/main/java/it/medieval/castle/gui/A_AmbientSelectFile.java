/*
 * File picker built on the picker base. It creates a local file page with JSON options (an
 * optional filter, no media, file picking on) and starts a refresh task that can open and select a
 * requested path. It records each item reported through handleItem. The chosen URI, local path and
 * type are kept in fields, saved and restored with the instance state, and they decide whether the
 * done button is enabled. Once a valid local file has been chosen, isResultReady returns file_uri,
 * file_path and file_type with RESULT_OK.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

import java.util.UUID;

import org.json.JSONObject;

public final class A_AmbientSelectFile extends A_AmbientSelect implements ItemHandler {
	/**
	 * Fixed id of the picker page in its workspace; if the literal fails to parse, a random id is
	 * used instead, which stays stable for the life of the process.
	 */
	private static UUID UUID_ID;
	static {
		UUID temp;
		try {
			temp = UUID.fromString("659336c7-aa61-47a9-9307-2ddfa0d3804e");
		} catch (Throwable th) {
			temp = UUID.randomUUID();
		}
		UUID_ID = temp;
	}
	
	//#########################################################################
	//# Local fields
	
	private LoadablePage page;
	private BrowserSession session;
	/**
	 * Selection state written only by handleItem and the restored instance state: all set together
	 * for a valid item, all cleared otherwise.
	 */
	private String filterJson, uri, path;
	private ItemType type;
	private boolean valid;
	//#########################################################################
	
	
	
	//#########################################################################
	//# Public keys
	public static final Intent createIntent(final Activity activity, final String filter, final String target) {
		// Both extras are optional; a null target or filter leaves that extra out, and onCreate
		// then starts with no requested path or no filter.
		final Intent intent = new Intent(activity, A_AmbientSelectFile.class);
		if (target != null) {
			intent.putExtra("file_path", target);
		}
		if (filter != null) {
			intent.putExtra("file_filter", filter);
		}
		return intent;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Local methods
	
	@Override
	protected final boolean isResultReady() {
		final boolean result;
		// If any value is missing, no result is set and false is returned, so the base keeps the
		// activity open.
		if (this.valid && (this.type != null) && (this.path != null) && (this.uri != null)) {
			final Intent intent = new Intent();
			intent.putExtra("file_uri", this.uri);
			intent.putExtra("file_path", this.path);
			intent.putExtra("file_type", this.type);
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
		// Reuses the page when the cached workspace already holds it; otherwise it adds a page
		// built with filterJson, which therefore has to be set first. If adding throws, null is
		// returned.
		item = ws.getPage(UUID_ID);
		if (item == null) {
			try {
				item = ws.addPage(
					UUID_ID,
					this.getResources().getString(R.string.page_picker_file),
					PageType.PT_FILE_LOCAL,
					this.filterJson);
			} catch (Throwable th) {}
		}
		return item;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Initialization/Cleanup
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		final Intent intent = this.getIntent();
		
		// Create json options
		try {
			// Built before super.onCreate, so any later getCurrentItem sees it; for filter "*.txt"
			// it holds opt_file_pick_filter "*.txt", opt_file_local_media false and
			// opt_file_pick_file true. If building throws, it stays null.
			final JSONObject json = new JSONObject();
			if ((intent != null) && intent.hasExtra("file_filter")) {
				json.put("opt_file_pick_filter", intent.getStringExtra("file_filter"));
			}
			json.put("opt_file_local_media", false);
			json.put("opt_file_pick_file", true);
			this.filterJson = json.toString();
		} catch (Throwable th) {
			this.filterJson = null;
		}
		
		// Bypass
		super.onCreate(savedInstanceState);
		
		// Load state
		if (savedInstanceState != null) {
			// Restores the selection so the done button keeps its state across recreation.
			this.uri = savedInstanceState.getString("state_uri");
			this.path = savedInstanceState.getString("state_path");
			this.valid = savedInstanceState.getBoolean("state_valid", false);
			this.type = (ItemType)savedInstanceState.getSerializable("state_type");
		}
		
		// Get current item handler
		final Page item = this.getCurrentItem();
		if (item != null) {
			// The page state is taken to be a LoadablePage, and its current result supplies the
			// session whose tab resolves paths.
			this.page = (LoadablePage)item.getState();
			this.session = this.page.getCurrentResult();
			
			// Add fragments now
			this.addFragmentsNow(item);
			
			// Run initial task
			if (savedInstanceState == null) {
				// Resolve the requested path
				String path;
				// The requested path is resolved through the session tab before being checked.
				if ((intent != null) && intent.hasExtra("file_path")) {
					path = intent.getStringExtra("file_path");
					path = this.session.tab.resolvePath(path);
				} else {
					path = null;
				}
				
				// Check result
				final boolean targetValid;
				targetValid = hasPathItem(this.session, path);
				
				// Initialize preferences
				final TypedPreferences prefs;
				prefs = new TypedPreferences();
				// Example: with no file_path extra, path is null and targetValid is false, so
				// initial depends only on isAbsBookHome; a valid target also sets file_uri and
				// select_item so the refresh opens and selects it.
				prefs.put("initial", targetValid || isAbsBookHome(this.session));
				if (targetValid) {
					prefs.put("file_uri", path);
					prefs.put("select_item", true);
				}
				
				// Execute initialization task on local page
				this.page.runTask(
					this.getDelegate(),
					OperationType.OP_FILE_REFRESH,
					prefs);
			}
		}
	}
	
	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("state_uri", this.uri);
		outState.putString("state_path", this.path);
		outState.putBoolean("state_valid", this.valid);
		outState.putSerializable("state_type", this.type);
	}
	//#########################################################################

	
	
	//#########################################################################
	//# Local methods
	
	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		// First check initialization
		if (this.page != null) {
			// Done is enabled only while no task is running and a valid file is chosen; errors
			// from the page are swallowed, which leaves the item unchanged.
			try {
				// Check if the task is running
				final boolean running = this.page.isRunningNow();
				
				// Enable the button only if something was selected
				if (this.optionsMenuItem != null) {
					this.optionsMenuItem.setEnabled(!running && this.valid);
				}
			} catch (Throwable th) {}
		}
		
		// Without a menu this is only a state refresh
		return (menu != null) ? super.onPrepareOptionsMenu(menu) : true;
	}
	
	@Override
    public final void handleItem(final FileItem item) {
		// Only items with a local file count as a selection; anything else, including null, clears
		// all four fields. The null menu makes the following call refresh only the done item.
		if ((item != null) && item.hasLocalFile()) {
			this.uri = item.getKeyString();
			this.type = item.getType();
			this.path = item.getLocalFile().getAbsolutePath();
			this.valid = true;
		} else {
			this.uri = null;
			this.type = null;
			this.path = null;
			this.valid = false;
		}
		this.onPrepareOptionsMenu(null);
    }
	//#########################################################################
}

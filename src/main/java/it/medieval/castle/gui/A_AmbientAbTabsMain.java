/*
 * Main tabbed activity. It plugs the static ConnectionNotifier dispatcher and group into the base
 * tab machinery. It owns a ConnectionNotifier instance that is registered in onCreate,
 * unregistered in onBeforeFinish, and told about every finished batch operation. Back-key
 * behaviour depends on the cfg_longback preference, which is read at creation and read again
 * whenever notifyFragments carries flag bit 1. Finishing saves devices (only if Bluetooth was
 * initialized) and servers, then stops listening; just before the finish it clears archive
 * indexes, starts the thumbnail cleaner and cleans the file cache asynchronously.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.archive2.ArchiveIndex;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.thumbnail.ThumbCache;
import it.medieval.castle.gui.worker.OperationType;

public final class A_AmbientAbTabsMain extends A_AmbientAbTabs {
	private OptionsMenu optionsMenuHelper;
	/**
	 * Created before super.onCreate runs and registered only after it returns; unregistered again
	 * in onBeforeFinish.
	 */
	private ConnectionNotifier tabsController;
	/**
	 * Cached copy of cfg_longback (default false); when true, a long back press finishes the
	 * activity instead of asking for confirmation.
	 */
	private boolean longBack;
	
	//#########################################################################
	//# Public entry points
	
	@Override
	public final AmbientDelegate getDelegate() {
		// Both the delegate and the ambient are static fields of ConnectionNotifier, so every
		// instance of this activity shares them, unlike the picker activities, which keep one
		// ambient per launching Intent.
		return ConnectionNotifier.mainDispatcher;
	}

	@Override
	public final Ambient getAmbient() {
		return ConnectionNotifier.mainGroup;
	}
	
	@Override
    public final void onBatchEnd(final Page[] items, final OperationType type, final TypedPreferences opts) {
		// The base class handles the batch first; the controller then receives only the pages and
		// the operation type, not the options.
		super.onBatchEnd(items, type, opts);
		
		// Forward the finished operation
		this.tabsController.onOperationFinished(items, type);
	}
	
	@Override
	public final int getSecondaryContainerId(final Page item) {
		return R.id.ambient_tabs_secondary_container;
	}
	
	@Override
	public final int getFragmentContainerId(final Page item) {
		return R.id.ambient_tabs_main_container;
	}
	
	@Override
	protected final void removeAllFragments() {
		// After the base removes the fragments, the shared notifier state is reset and the
		// clipboard emptied, so nothing tied to the removed pages is kept.
		super.removeAllFragments();
		
		// We are resetting
		ConnectionNotifier.reset();
		
		// Clear the clipboard
		ClipboardStore.getInstance().clear();
	}
	
	@Override
	public final void notifyFragments(
		final int flags,
		final String extra,
		final Boolean visible) {
		// Notify
		super.notifyFragments(flags, extra, visible);
		
		// Update configuration on preference changes
		if ((flags & 1) != 0) {
			// Only bit 0 of flags is tested: flags 3 reloads the preference, flags 2 leaves
			// longBack unchanged.
			this.longBack = Preferences.getBoolean(this, "cfg_longback", false);
		}
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Pressing back
	
	@Override
	protected final boolean isLongPressBackEnabled() {
		return this.longBack;
	}
	
	@Override
	protected final boolean shouldInterceptBack(final boolean longPress) {
		// Change behaviour on long press
		final boolean result;
		// Short presses, and long presses while cfg_longback is off, keep the base behaviour; a
		// long press with it on finishes with cleanup at once and reports the press as
		// intercepted.
		if (!longPress || !this.longBack) {
			result= super.shouldInterceptBack(longPress);
		} else {
			this.finishWithCleanup();
			result = true;
		}
		
		// Return result
		return result;
	}
	
	@Override
	protected final boolean onBackKeyHandled(final boolean longPress) {
		final boolean result;
		// Same condition as shouldInterceptBack: the quit confirmation appears for a short press
		// or when long-press quit is off, and the actual quit is left to AmbientTabsClickListener
		// on the positive button.
		if (!longPress || !this.longBack) {
			// Create dialog buttons
			final DialogButtons buttons = new DialogButtons();
			buttons.setNegativeButton(R.string.lang_cancel);
			buttons.setPositiveButton(R.string.lang_quit, new AmbientTabsClickListener(this));
			
			// Show dialog
			MessageDialog.showDialog(
				this,
				R.string.dlg_quit_title,
				R.string.dlg_quit_msg,
				R.drawable.ic_dialog_alert,
				buttons);
			
			// Handled
			result = true;
		} else {
			// Do not handle it
			result = false;
		}
		
		// Return result
		return result;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Initialization
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		this.tabsController = new ConnectionNotifier(this, 1);
		this.optionsMenuHelper = new OptionsMenu(this);
		super.onCreate(savedInstanceState);
		this.tabsController.register();
		this.setContentView(R.layout.ambient_tabs_main);
		// The licence check runs at start; where it can't be bound the ad view is set up.
		this.bindLicense(R.id.ad_view);
		
		// Set listening state
		if (savedInstanceState == null) {
			// Listening is switched on only on a fresh start; after recreation from saved state it
			// is left as the earlier instance set it.
			this.tabsController.setListening(true);
		}
		
		// Load configuration
		this.longBack = Preferences.getBoolean(this, "cfg_longback", false);
		
		// Set title bar
		final ActionBar bar = this.getActionBar();
		// The title is hidden, so the bar shows only the home button and any other items.
		this.animateHomeButton();
		bar.setDisplayShowTitleEnabled(false);
		
		// Load server registry
		ServerRegistry.load(this);
		
		ConnectionNotifier.initialize(this);

		// Apply theme
		this.applyTheme(R.id.ambient_tabs_root);
	}
	
	@Override
	protected final void onFinishing() {
		// Devices are saved only when Bluetooth was initialized, while servers are always saved;
		// listening stops before the base class finishes.
		if (BluetoothManager.isInitialized()) {
			DeviceCache.save(this);
		}
		ServerRegistry.save(this);
		this.tabsController.setListening(false);
		super.onFinishing();
	}
	
	@Override
	protected final void onBeforeFinish() {
		// Cleanup order: archive indexes, thumbnail cleaner, controller unregistration,
		// asynchronous file-cache cleanup, then the base class.
		ArchiveIndex.clearAll();
		ThumbCache.getInstance().startCleaner();
		this.tabsController.unregister();
		FileCache.cleanAsync();
		super.onBeforeFinish();
	}
	
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		this.optionsMenuHelper.populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
		this.optionsMenuHelper.updateState();
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		// Home opens the work chooser for the current workspace and pages, after
		// enableHomeButtonLater; other items go to the menu helper first and reach the base class
		// only if the helper declines them.
		if (item.getItemId() == android.R.id.home) {
			this.enableHomeButtonLater();
			WorkChooserDialog.newInstance(this.getAmbient(), this.getCurrentWorkspace(), this.getItems()).showDialog(this.getFragmentManager());
			result = true;
		} else if (this.optionsMenuHelper.handleSelection(item)) {
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	//#########################################################################
}

/*
 * Bluetooth send activity. For each launching Intent it builds an ambient with one Bluetooth
 * workspace holding a single send page; the page's parameter is the intent's EXTRA_UID string. The
 * ambient is cached in a static table keyed by that intent. onCreate claims the Bluetooth manager
 * under the ambient's hash code and loads saved devices; onFinishing releases the manager and
 * drops the cache entry. The home button opens the page menu with hints switched off while it
 * opens.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.PageType;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.dialog.HintDialogFragment;

import java.util.Hashtable;
import java.util.UUID;

public final class A_AmbientSendBT extends A_Ambient {
	/**
	 * Maps each launching Intent to its Ambient; as a Hashtable, every individual get, put and
	 * remove is synchronized.
	 */
	private static final Hashtable uuidCache;
	private static final UUID BLUETOOTH_UUID;
	
	
	static {
		// Create table
		uuidCache = new Hashtable();
		
		// Generate bluetooth id
		UUID temp;
		try {
			temp = UUID.fromString("b0fcbd1a-4579-4b01-a01a-48beee5550e2");
		} catch (Throwable th) {
			temp = UUID.randomUUID();
		}
		BLUETOOTH_UUID = temp;
	}
	
	//#########################################################################
	//# Local fields
	
	private Page page;
	//#########################################################################
	
	
	
	//#########################################################################
	//# Initialization
	
	private final void handleBackPress(final boolean init) {
		try {
			// The ambient's hash code is the owner key: init claims the manager only if that key
			// is not already in use, and release frees it only if it is. Any Exception, including
			// one from a null ambient, is swallowed.
			final int hashCode = this.getAmbient().hashCode();
			if (init) {
				// Initialize
				if (!BluetoothManager.isInUse(hashCode)) {
					BluetoothManager.init(this, hashCode);
				}
				// The saved devices, loaded once as the main screens load them
				DeviceCache.load(this, BluetoothManager.getDriver());
			} else {
				// Release
				if (BluetoothManager.isInUse(hashCode)) {
					BluetoothManager.release(this, hashCode);
				}
			}
		} catch (Exception exc) {}
	}
	//#########################################################################

	
	
	//#########################################################################
	//# Public entry points
	
	@Override
	public final AmbientDelegate getDelegate() {
		// Returns null when there is no intent or no cached ambient; unlike getAmbient, it never
		// creates one.
		final Intent intent = this.getIntent();
		if (intent == null) {
			return null;
		} else {
			final Ambient ambient = (Ambient)uuidCache.get(intent);
			return ambient == null ? null : new AmbientDelegate(ambient);
		}
	}

	@Override
	public final Ambient getAmbient() {
		final Intent intent = this.getIntent();
		if (intent == null) {
			return null;
		} else {
			Ambient result;
			
			// Try to retrieve the cached ambient
			result = (Ambient)uuidCache.get(intent);
			
			// Set page and parameter
			if (result == null) {
				// The ambient is named after the intent's string form; a failure leaves result
				// null and nothing cached.
				try {
					// Recreate
					result = new Ambient(intent.toString());
					(result.add("Bluetooth")).addPage(BLUETOOTH_UUID, "Send", PageType.PT_SEND_BLUETOOTH, intent.getStringExtra(Intent.EXTRA_UID));
					uuidCache.put(intent, result);
				} catch (Throwable th) {}
			}
			
			// Set page
			if (result != null) {
				// Every call also sets page to the first page, so getCurrentItem and getItems stay
				// null until getAmbient has run, as it does through handleBackPress in onCreate.
				this.page = (Page)result.getAllPages().get(0);
			}
			
			// Done
			return result;
		}
	}
	
	@Override
	public final Page getCurrentItem() {
		return this.page;
	}
	
	@Override
    public final Page[] getItems() {
		// Null, not an empty array, when there is no page.
		return this.page == null ? null : new Page[] { this.page };
	}
	
	@Override
	public final int getFragmentContainerId(final Page item) {
		return R.id.ambient_sendbt_main_container;
	}
	
	@Override
	public final int getSecondaryContainerId(final Page item) {
		return R.id.ambient_sendbt_secondary_container;
	}
	
	@Override
	public final DragPointer getDragPointer() {
		return null;
	}
	
	@Override
	public final DragFeedback getDragFeedback() {
		return null;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Cleanup management
	
	@Override
	protected final void onFinishing() {
		// Bluetooth is released before the cache entry is removed: removing it first would make
		// getAmbient build a new ambient with a different hash code, and the release would not
		// match the init.
		super.onFinishing();
		this.handleBackPress(false);
		final Intent intent = this.getIntent();
		if (intent != null) {
			uuidCache.remove(intent);
		}
	}
	//#########################################################################



	//#########################################################################
	//# Initialization
	
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate and before the layout is set; through getAmbient it also
		// creates the ambient and sets page.
		this.handleBackPress(true);
		this.setContentView(R.layout.ambient_sendbt);

		// Set title bar
		final ActionBar bar = this.getActionBar();
		this.animateHomeButton();
		bar.setTitle(R.string.page_bt_file);
		bar.setSubtitle(R.string.page_bt_directory);
		
		// Apply theme
		this.applyTheme(R.id.ambient_sendbt_root);
	}
	
	@Override
	protected final void onPostCreate(final Bundle savedInstanceState) {
		// Fragments are added here, after onCreate has set page through getAmbient.
		super.onPostCreate(savedInstanceState);
		
		// Add fragments now
		this.addFragmentsNow(this.page);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		if (item.getItemId() == android.R.id.home) {
			this.enableHomeButtonLater();
			// The value returned by setHintsEnabled(false) is restored in the finally block, even
			// if showing the menu throws.
			final boolean hintsEnabled = HintDialogFragment.setHintsEnabled(false);
			try {
				this.showPageMenu(this.findViewById(android.R.id.home), this.page, false);
			} finally {
				HintDialogFragment.setHintsEnabled(hintsEnabled);
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	//#########################################################################
}

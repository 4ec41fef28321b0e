/*
 * Builds the activity's options menu and routes its selections. populateMenu creates four
 * top-level items and a Bluetooth submenu holding a rename entry, and keeps references to them.
 * handleSelection matches the chosen item against those references, and updateState toggles the
 * rename entry. populateMenu must run first; until it does, the item fields stay null and no
 * selection matches.
 */
package it.medieval.castle.gui;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.dialog.InputDialogBuilder;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;
import it.medieval.castle.gui.worker.TaskFragmentType;

public final class OptionsMenu {

	// Private members
	private MenuItem  mainItem;
	private SubMenu   subMenu;
	private MenuItem  dialogItem;
	private MenuItem  waitItem;
	private MenuItem  exitItem;
	/**
	 * Host activity that receives the settings, wait and exit requests and serves as the context
	 * for the rename dialog.
	 */
	final A_Ambient activity;
	
	// Class constructor
	public OptionsMenu(final A_Ambient parent) {
		this.activity = parent;
	}
	
	// Update state
	public final boolean updateState() {
		if (this.dialogItem != null) {
			// Rename is available only while BluetoothManager reports it is initialized; before
			// populateMenu runs, dialogItem is null and nothing changes.
			this.dialogItem.setEnabled(BluetoothManager.isInitialized());
		}
		return true;
	}
	
	// Populates the menu
	public final boolean populateMenu(final Menu menu) {
		// All entries share group 61440, take ids 61441 to 61444 and orders 61440 to 61443, so
		// they appear in the sequence they are added.
		mainItem   = menu.add(61440, 61441, 61440, R.string.options_menu_settings);
		subMenu	   = menu.addSubMenu(61440, 61442, 61441, R.string.options_menu_blueth);
		waitItem   = menu.add(61440, 61443, 61442, R.string.options_menu_supports);
		exitItem   = menu.add(61440, 61444, 61443, R.string.options_menu_exits);
		mainItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		waitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		exitItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		mainItem.setIcon(R.drawable.ic_menu_settings);
		subMenu.setIcon(R.drawable.ic_menu_bluetooth);
		waitItem.setIcon(R.drawable.ic_menu_credit);
		exitItem.setIcon(R.drawable.ic_menu_exit);
		subMenu.setHeaderTitle(R.string.options_menu_blueth);
		subMenu.setHeaderIcon(R.drawable.ic_menu_bluetooth); 
		dialogItem = subMenu.add(R.string.options_menu_rename);
		dialogItem.setIcon(R.drawable.ic_menu_rename);
		return true;
	}

	// Handles any menu option
	public final boolean handleSelection(final MenuItem item) {
		boolean handled;
		
		// Items are identified by reference to the objects stored in populateMenu, not by id.
		if (item == dialogItem) {
			// Retrieve the current name of the device
			String current;
			
			try { 
				current = BluetoothManager.getDriver().getName();
			} catch (final Throwable ignored) { 
				// Any failure while reading the adapter name leaves the dialog text null instead
				// of aborting the action.
				current = null;
			}
			
			// Creates the listener and then displays a text input dialog
			final RenameListener listener = new RenameListener(this);
			final InputDialogBuilder builder = new InputDialogBuilder(this.activity);

			
			// Create the text input dialog
			builder.setIcon(R.drawable.ic_menu_bluetooth_dark);
			builder.setTitle(R.string.options_menu_rename);
			builder.setPositiveButton(R.string.generic_ok);
			builder.setNegativeButton(R.string.generic_cancel);
			builder.setListener(listener); 				// Text input listener
			builder.setCancelable(false);
			builder.setText(current);					// Use current
			builder.show(null, 0);
			handled = true;
		} else if (item == mainItem) {
			// Open the settings
			this.activity.openSettings();
			handled = true;
		} else if (item == waitItem) {
			// Starts a wait operation on the current page
			final TypedPreferences params = new TypedPreferences();
			final BasePage current = this.activity.getCurrentItem().getState();
			
			// Initialize the task dialog options
			params.put("wait_delay", Long.valueOf(2 * 60 * 1000L));
			params.put("wait_type", TaskFragmentType.TFT_NOFRAGMENT);
			// The result depends on whether the current page accepts the wait task, so this branch
			// can report the selection as unhandled.
			handled = current.runTask(this.activity.getDelegate(), OperationType.OP_WAIT, params); 
		} else if (item == exitItem){
			this.activity.onBackKeyHandled(false);
			handled = true;
		} else {
			// Unknown items return false so the caller can pass them on to other handlers.
			handled = false;
		}
		return handled;
	}
}

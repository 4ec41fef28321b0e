/*
 * Edits a working copy of the extension-to-MIME-type map, kept in static fields that the edit
 * dialog and the confirmation listeners read and change directly. On a fresh start the copy is
 * filled from MimeTypeCache, and two hashes are taken: fileHash of the map loadDefaults fills, and
 * lastSavedHash of the copy as loaded. Later choices compare the copy's current hashCode with
 * these. Back asks before leaving unsaved changes, discard skips its prompt when the copy already
 * matches the defaults, and save deletes the file, writes it, or does nothing. The list shows
 * entries through MimetypeAdapter, with a sort toggle in the action bar and a multi-select mode
 * for edit and delete.
 */
package it.medieval.castle.gui.file_mimetype;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import it.medieval.castle.R;
import it.medieval.castle.mime.MimeTypeCache;
import it.medieval.castle.gui.A_ThemeActivity;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class A_MimeType extends A_ThemeActivity implements ActionBar.OnNavigationListener, AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {
	/**
	 * Shared working map. It is null before onCreate and again after a finishing onStop, and every
	 * user of it checks for null first.
	 */
	protected static TreeMap<String, String> mimeTypes = null;
	/**
	 * Hash of the map loadDefaults fills. When the current hash equals it, the copy is treated as
	 * matching the defaults.
	 */
	protected static int fileHash = 0;
	/**
	 * Hash of the copy when the activity started. It is set only on a fresh start, so discarding
	 * to defaults still counts as a change against it.
	 */
	protected static int lastSavedHash = 0;
	/**
	 * The running activity, through which dialogs and listeners reach adapter, listView and
	 * actionMode.
	 */
	protected static A_MimeType instance = null;
	ActionMode actionMode;
	protected MimetypeAdapter adapter;
	/**
	 * The activity main {@link ListView}. 
	 */
	protected ListView listView;
	private MenuItem addItem;
	private MenuItem reloadItem;
	private MenuItem saveItem;
	private MenuItem editItem;
	private MenuItem deleteItem;
	
	@Override
	public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
		if (item != null) {
			// Items are matched by both reference and id. Edit uses the first checked position
			// found and closes the action mode once its dialog is shown.
			if ((item == editItem) && (item.getItemId() == 33)) {
				final SparseBooleanArray selectedItems = listView.getCheckedItemPositions();
				final int index = selectedItems.indexOfValue(true);
				
				if (index != -1) {
					final Map.Entry<String, String> entry = adapter.getEntry(selectedItems.keyAt(index));
					
					if (entry != null) {
						final MimeTypeEditDialog dialogFragment = MimeTypeEditDialog.newInstanceWithTypes(entry.getKey(), entry.getValue());
						
						dialogFragment.showDialog(getFragmentManager());
						
						mode.finish();
					}
				}
				
				return true;
			}
			else if ((item == deleteItem) && (item.getItemId() == 34)) {
				final SparseBooleanArray selectedItems = listView.getCheckedItemPositions();
				// Keys rather than positions are collected, because the confirmation listener
				// removes entries from the map by key. With nothing checked, no prompt appears.
				final ArrayList<String> selectedKeys = new ArrayList<String>();
				
				for (int i = 0; i < selectedItems.size(); i++)
					if (selectedItems.valueAt(i)) {
						final Map.Entry<String, String> entry = adapter.getEntry(selectedItems.keyAt(i));
						
						if (entry != null)
							selectedKeys.add(entry.getKey());
					}
				
				if (!selectedKeys.isEmpty()) {
					final DialogButtons buttons = new DialogButtons();
					
					buttons.setNegativeButton(R.string.dialog_no);
					buttons.setPositiveButton(R.string.dialog_yes, new DeleteSelectedListener(this, selectedKeys));
					
					MessageDialog.showDialog(this, R.string.dialog_delete, R.string.activity_mimetypes_confirm, R.drawable.dialog_confirm, buttons);
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final void onBackPressed() {
		final DialogButtons buttons = new DialogButtons();
		
		buttons.setNegativeButton(R.string.dialog_no);
		buttons.setPositiveButton(R.string.dialog_yes, new CloseActivityListener(this));
		
		// The prompt appears only when the copy's hash differs from the startup hash; otherwise
		// the activity closes at once.
		if ((instance != null) && (mimeTypes != null) && (lastSavedHash != mimeTypes.hashCode()))
			MessageDialog.showDialog(this, R.string.dialog_warning, R.string.activity_mimetypes_quitting, R.drawable.dialog_confirm, buttons);
		else
			finish();
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		instance = this;
		
		super.onCreate(savedInstanceState);
		
		int firstVisibleIndex = 0;
		boolean isListUnsorted = true;
		ArrayList<Integer> checkedItems = null;
		
		// A fresh start rebuilds the static map. A recreation reuses the existing static map and
		// takes only view state from the bundle.
		if (savedInstanceState == null) {
			mimeTypes = new TreeMap<String, String>();
			MimeTypeCache.copyInto(mimeTypes);
			
			try {
				final TreeMap<String, String> tempMap = new TreeMap<String, String>();
				MimeTypeCache.loadDefaults(this, tempMap);
				// If loadDefaults throws, fileHash keeps its previous value.
				fileHash = tempMap.hashCode();
			}
			catch (Throwable t) { }
			
			// initialized once here at startup, not after file reloading
			lastSavedHash = mimeTypes.hashCode();
		}
		else {
			firstVisibleIndex = savedInstanceState.getInt("arg_list", 0);
			isListUnsorted = savedInstanceState.getBoolean("arg_mode", true);
			checkedItems = (ArrayList<Integer>)savedInstanceState.getSerializable("arg_isel");
		}
		
		final ActionBar actionBar = getActionBar();
		
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		final ArrayAdapter<CharSequence> actionModeAdapter = ArrayAdapter.createFromResource(this, R.array.activity_mimetypes_sort, android.R.layout.simple_spinner_dropdown_item);
		
		actionBar.setListNavigationCallbacks(actionModeAdapter, this);
		
		adapter = new MimetypeAdapter(this, mimeTypes, isListUnsorted);
		
		setContentView(listView = new ListView(this));
		
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);
		listView.setAdapter(adapter);
		
		// Navigation item 0 means unsorted and 1 means sorted, matching onNavigationItemSelected,
		// which may run at once and reads the list.
		actionBar.setSelectedNavigationItem(isListUnsorted ? 0 : 1);
		// Order matters here: the choice mode and listener are set before restoreCheckedItems,
		// because setItemChecked in modal mode starts the action mode through that listener.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		
		if (firstVisibleIndex > 0)
			listView.setSelection(firstVisibleIndex);
		
		listView.setMultiChoiceModeListener(this);
		
		restoreCheckedItems(listView, checkedItems);
	}
	
	@Override
	public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
		editItem = menu.add(0, 33, 0, R.string.dialog_modify);
		editItem.setIcon(android.R.drawable.ic_menu_edit);
		
		deleteItem = menu.add(0, 34, 0, R.string.dialog_delete);
		deleteItem.setIcon(android.R.drawable.ic_menu_delete);
		
		actionMode = mode;
		
		return true;
	}
	
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		addItem = menu.add(0, 17, 0, R.string.dialog_add);
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		addItem.setIcon(R.drawable.actionbar_add);
		
		reloadItem = menu.add(0, 18, 0, R.string.dialog_discard);
		reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		reloadItem.setIcon(R.drawable.actionbar_reload);
		
		saveItem = menu.add(0, 19, 0, R.string.callback_save);
		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		saveItem.setIcon(R.drawable.actionbar_ok);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final void onDestroyActionMode(final ActionMode mode) {
		actionMode = null;
	}
	
	@Override
	public final void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
		// Edit is offered only when exactly one item is checked. The title shows the count, so 3
		// checked items pick the plural text for three.
		final int count = listView.getCheckedItemCount();
		
		if (editItem != null)
			editItem.setVisible(count == 1);
		
		mode.setTitle(getResources().getQuantityString(R.plurals.dialog_item, count, count));
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
		final Map.Entry<String, String> entry = adapter.getEntry(pos);
		
		if (entry != null)
			MessageDialog.showDialog(this, getResources().getString(R.string.activity_mimetypes_item) + " " + entry.getKey(), entry.getValue(), R.drawable.actionbar_info, null);
	}
	
	@Override
	public final boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		// The top visible entry is remembered first so the list can scroll back to it after
		// reordering. If setUnsorted returns false, the selection is reported as not handled.
		final Map.Entry<String, String> entry = adapter.getEntry(listView.getFirstVisiblePosition());
		
		if (adapter.setUnsorted(itemPosition == 0)) {
			adapter.notifyDataSetChanged();
			
			if (entry != null) {
				final String key = entry.getKey();
				final String value = entry.getValue();
				final int selectedIndex = adapter.indexOfEntry(key, value);
				
				if (selectedIndex != -1)
					listView.setSelection(selectedIndex);
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		if (item != null) {
			if ((item == addItem) && (item.getItemId() == 17)) {
				MimeTypeEditDialog.newInstance()
					.showDialog(getFragmentManager());
				
				return true;
			}
			else if ((item == reloadItem) && (item.getItemId() == 18)) {
				// Discard prompts only when the copy differs from the defaults' hash. When they
				// already match, the click is consumed without a prompt.
				final DialogButtons buttons = new DialogButtons();
				
				buttons.setNegativeButton(R.string.dialog_no);
				buttons.setPositiveButton(R.string.dialog_yes, new ReloadListener(this));
				
				// avoid useless popups
				if ((instance == null) || (mimeTypes == null) || (fileHash == mimeTypes.hashCode()))
					return true;
				
				MessageDialog.showDialog(this, R.string.dialog_discard, R.string.activity_mimetypes_discard, R.drawable.dialog_confirm, buttons);
				
				return true;
			}
			else if ((item == saveItem) && (item.getItemId() == 19)) {
				boolean removed = false;
				
				// If the copy is unchanged since startup, save just closes. If it equals the
				// defaults' hash, the file is deleted instead of written. Otherwise the map is
				// written, and a throw or a false result shows an error and keeps the activity
				// open.
				if ((instance != null) && (mimeTypes != null)) {
					// avoid useless trying
					final int hashCode = mimeTypes.hashCode();
					
					if (hashCode != lastSavedHash) {
						if (hashCode == fileHash) {
							MimeTypeCache.deleteFile(this);
							
							removed = true;
						}
						else {
							try {
								if (MimeTypeCache.saveToFile(this, mimeTypes) == false)
									throw new Exception("Save method returned false.");
							}
							catch (Throwable t) {
								Toasts.showToast(this, R.string.callback_save, R.string.activity_mimetypes_error, ThrowableMessages.describe(t), R.drawable.toast_error);
								
								return true;
							}
						}
						
						Toasts.showToast(this, R.string.callback_save, R.string.activity_mimetypes_saved, removed ? R.drawable.toast_info : R.drawable.toast_ok);
						
						// The cache is reloaded after a delete or a write, so it reflects the new
						// file state.
						MimeTypeCache.reload(this);
					}
				}
				
				finish();
				
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
		return true;
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Sort mode, scroll position and every checked position are kept. indexOfValue(true) would
		// return only the first checked one.
		outState.putBoolean("arg_mode", adapter.isUnsorted());
		outState.putInt("arg_list", listView.getFirstVisiblePosition());
		
		final SparseBooleanArray selectedItems = listView.getCheckedItemPositions();
		final ArrayList<Integer> checkedItems;
		
		// don't use "indexOfValue(true)" here
		if (selectedItems != null) {
			checkedItems = new ArrayList<Integer>();
			
			for (int i = 0; i < selectedItems.size(); i++)
				if (selectedItems.valueAt(i) == true)
					checkedItems.add(selectedItems.keyAt(i));
		}
		else
			checkedItems = null;
		
		outState.putSerializable("arg_isel", checkedItems);
	}
	
	@Override
	protected final void onStop() {
		super.onStop();
		
		// Static state is cleared only when the activity is really finishing, so a recreation
		// keeps the edited map.
		if (isFinishing()) {
			mimeTypes = null;
			lastSavedHash = 0;
			fileHash = 0;
			instance = null;
		}
	}
	
	private static final void restoreCheckedItems(final ListView list, final ArrayList<Integer> checkedItems) {
		if ((list != null) && (checkedItems != null))
			for (final Integer position: checkedItems)
				if (position != null)
					list.setItemChecked(position, true);
	}
}

/*
 * Shows a three-tab dialog where the user reorders the entries of the file-operation toolbar, the
 * action bar and the navigation bar and switches them on or off. Each tab's list is backed by a
 * ToolbarItemAdapter. Its rows come from a semicolon-separated selection string, parsed by
 * parseSelection and completed against the defaults by buildSelection. Switch toggles and drag
 * moves change the adapters directly, so serializing them captures the edits. The positive button
 * stores the three strings, the neutral button resets the visible tab, and saved instance state
 * carries unsaved edits across re-creation.
 */
package it.medieval.castle.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TabHost;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import it.medieval.castle.R;
import it.medieval.castle.gui.file_explorer.widget.ToolBar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ToolbarConfigDialog 
	extends SafeDialogFragment 
	implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Maps each bar enum constant to the string resource used as its row title;
	 * ToolbarItem.toString reads it.
	 */
	static final Map titleResIds;
	/**
	 * Maps each bar enum constant to the drawable shown in its row; the adapter looks up every
	 * displayed option here.
	 */
	static final Map iconResIds;
	Resources		 resources;
	private Dialog   dialog;
	private Button   neutralButton;
	private TabHost  tabHost;
	private DragSortListView toolbarList;
	private ToolbarItemAdapter toolbarAdapter;
	private DragSortListView actionBarList;
	private ToolbarItemAdapter actionBarAdapter;
	private DragSortListView navigationList;
	private ToolbarItemAdapter navigationAdapter;
	/**
	 * Theme background color resolved in onCreate and handed to each drag-sort controller.
	 */
	private int backgroundColor;

	// Initialize outside constructor
	static {
		// Adds title resource ids
		titleResIds = new HashMap();
		// The navigation-bar and action-bar constants for sort, book and home reuse the same
		// titles and icons.
		titleResIds.put(NavBarButton.NBB_SORT, Integer.valueOf(R.string.navigationbutton_sort));
		titleResIds.put(NavBarButton.NBB_BOOK, Integer.valueOf(R.string.navigationbutton_book));
		titleResIds.put(NavBarButton.NBB_HOME, Integer.valueOf(R.string.navigationbutton_home));
		titleResIds.put(ActionBarButton.ABB_SORT, Integer.valueOf(R.string.navigationbutton_sort));
		titleResIds.put(ActionBarButton.ABB_BOOK, Integer.valueOf(R.string.navigationbutton_book));
		titleResIds.put(ActionBarButton.ABB_HOME, Integer.valueOf(R.string.navigationbutton_home));
		titleResIds.put(ActionBarButton.ABB_CLIP, Integer.valueOf(R.string.actionbutton_clipboard));
		titleResIds.put(ActionBarButton.ABB_DISK, Integer.valueOf(R.string.actionbutton_rwdisk));
		titleResIds.put(ActionBarButton.ABB_FIND, Integer.valueOf(R.string.actionbutton_findfile));
		titleResIds.put(ActionBarButton.ABB_VIEW, Integer.valueOf(R.string.actionbutton_changeview));
		titleResIds.put(ActionBarButton.ABB_BACK, Integer.valueOf(R.string.actionbutton_back));
		ToolBar.addLabels(titleResIds);
		
		// Add icon resources id
		iconResIds = new HashMap();
		iconResIds.put(NavBarButton.NBB_SORT, Integer.valueOf(R.drawable.ic_navigation_sort_dark));
		iconResIds.put(NavBarButton.NBB_BOOK, Integer.valueOf(R.drawable.ic_navigation_book_dark));
		iconResIds.put(NavBarButton.NBB_HOME, Integer.valueOf(R.drawable.ic_navigation_home_dark));
		iconResIds.put(ActionBarButton.ABB_SORT, Integer.valueOf(R.drawable.ic_navigation_sort_dark));
		iconResIds.put(ActionBarButton.ABB_BOOK, Integer.valueOf(R.drawable.ic_navigation_book_dark));
		iconResIds.put(ActionBarButton.ABB_HOME, Integer.valueOf(R.drawable.ic_navigation_home_dark));
		iconResIds.put(ActionBarButton.ABB_CLIP, Integer.valueOf(R.drawable.ic_action_clip_dark));
		iconResIds.put(ActionBarButton.ABB_DISK, Integer.valueOf(R.drawable.ic_action_disk_dark));
		iconResIds.put(ActionBarButton.ABB_FIND, Integer.valueOf(R.drawable.ic_action_find_dark));
		iconResIds.put(ActionBarButton.ABB_VIEW, Integer.valueOf(R.drawable.ic_action_mode_dark));
		iconResIds.put(ActionBarButton.ABB_BACK, Integer.valueOf(R.drawable.ic_action_back_dark));
		ToolBar.addIcons(iconResIds);
	}
	
	// Creates the adapter
	private final ToolbarItemAdapter createAdapter(final Context context, final Enum[] options, final String selection, final Map enabledMap) {
		ToolbarItemAdapter adapter;
		Map			       selected;
		
		// Creates the adapter and add all other elements
		if (context != null && options != null) {
			if ((adapter = new ToolbarItemAdapter(this, context)) != null) {
				if ((selected = ToolbarConfigDialog.buildSelection(options, selection, enabledMap)) != null) {
					for (final Iterator iter = selected.entrySet().iterator(); iter.hasNext();) {
						final Map.Entry entry = (Map.Entry)iter.next();
						final Enum	option = (Enum)entry.getKey();
						// Unboxing needs a non-null flag for every entry, so enabledMap must hold
						// a value for each option it may supply.
						final boolean enabled = ((Boolean)entry.getValue()).booleanValue();
						
						adapter.add(new ToolbarItem(this, option, enabled));
					}
				}
			}
		} else {
			adapter = null;
		}
		return adapter;
	}
	
	// Parses a toolbar selection string
	private static final LinkedHashMap parseSelection(final Enum[] options, final String selection) {
		LinkedHashMap map;
		
		// Fill the map only if there are option and selection
		if (selection != null && options != null && !selection.isEmpty() && options.length > 0) {
			if ((map = new LinkedHashMap()) != null) {
				// Each element is a sign followed by an ordinal. For example, "+2;-0;+1" yields
				// ordinal 2 enabled, then 0 disabled, then 1 enabled, in that order.
				final String[] elements = selection.split(";");
				for (int i = 0; i < elements.length; i += 1) {
					// Elements shorter than two characters cannot hold both a sign and an index,
					// so they are skipped.
					if (elements[i].length() < 2) continue;
					final boolean enabled;
					
					if (elements[i].charAt(0) == '+') {
						enabled = true;
					} else if (elements[i].charAt(0) == '-') {
						enabled = false;
					} else continue;
					
					try {
						final int idx = Integer.parseInt(elements[i].substring(1));
						// Out-of-range indices are ignored, so ordinals with no matching option
						// are dropped.
						if (idx < 0 || idx >= options.length) continue;
						final Enum option = options[idx];
						if (option == null) continue;
						// A repeated ordinal overwrites the flag but keeps its first position,
						// because LinkedHashMap keeps insertion order when an existing key is put
						// again.
						map.put(option, enabled);
					} catch (final Throwable ignored) { 
						continue;
					}
				}
			}
		} else {
			map = null;
		}
		return map;
	}

	// Build the selection where an enum is enabled or not
	public static final LinkedHashMap buildSelection(final Enum[] options, final String selection, final Map enabledMap) {
		final LinkedHashMap list = parseSelection(options, selection);
		// A parsed map is used only when it covers every option. With three options, "+0;-1"
		// parses to 2 entries, so the whole string is discarded and the defaults are rebuilt. Null
		// options return the parsed result, which is null.
		if (options == null || (list != null && list.size() == options.length)) return list;
		final LinkedHashMap linked = new LinkedHashMap();
		
		// Rebuilds the whole list from the default flags
		for (int i = 0; i < options.length; i+= 1) {
			final Enum    key = options[i];
			final Boolean val = (Boolean)enabledMap.get(key);
			linked.put(key, val);
		}
		return linked;
	}
	
	// Setup toolbar dragsort
	private final void setupDragSort(final DragSortListView list) {
		final DragSortController controller;
		
		if ((controller = new DragSortController(list)) != null) {
			controller.a();
			controller.a(R.id.navigationbar_item_handle);
			controller.setBackgroundColor(this.backgroundColor);
			controller.a(true);
			// The same controller serves as both the float-view manager and the touch listener of
			// the list.
			list.setFloatViewManager(controller);
			list.setOnTouchListener(controller);
			list.c();
		}
	}
	
	// Change row opacity based on enabled/disabled status
	static void setRowEnabled(final View view, final boolean enabled) {
		if (view != null) {
			final View label = view.findViewById(R.id.navigationbar_item_separator);
			final View icon = view.findViewById(R.id.navigationbar_item_icon);
			if (label != null) {
				// Disabled rows dim their label and icon to half opacity; the switch keeps full
				// opacity so it can be turned back on.
				label.setAlpha(enabled ? 1F : 0.5F);
			}
			if (icon != null) {
				icon.setAlpha(enabled ? 1F : 0.5F);
			}
		}
	}
	
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// The switch's tag is the row's ToolbarItem, set when the adapter binds the row; other
		// buttons are ignored.
		if (buttonView.getTag() instanceof ToolbarItem) {
			((ToolbarItem)buttonView.getTag()).enabled = isChecked;
			// Assumes the switch's direct parent is the row view that holds the label and icon.
			setRowEnabled((View)buttonView.getParent(), isChecked);
		}
	}
	
	@Override
	public final void onClick(final DialogInterface dlg, final int which) {
		// Saves the configuration
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Only the positive button saves. Each bar goes to its own preference key, and
			// serialize returns null for a bar that matches its default order and flags.
			Preferences.setString(this.getActivity(), "cfg_bartool", toolbarAdapter.serialize(FileOperation.defaultEnabledMap()));
			Preferences.setString(this.getActivity(), "cfg_baraction", actionBarAdapter.serialize(ActionBarButton.defaultFlags()));
			Preferences.setString(this.getActivity(), "cfg_barnavigation", navigationAdapter.serialize(NavBarButton.defaultFlags()));
		}
	}
	
	@Override
	public final void onClick(final View view) {
		// Neutral clicks arrive here because onResume replaced that button's own click listener,
		// so the dialog stays open after a reset.
		if (view == this.neutralButton) {
			// Resets the selected tab to the default values
			switch (tabHost.getCurrentTab()) {
			case 0:
				// A null selection makes buildSelection rebuild the rows from the default order
				// and flags. Assigning the new adapter to the field makes later saves serialize
				// it.
				this.toolbarList.setAdapter(this.toolbarAdapter = createAdapter(this.getActivity(), FileOperation.defaultOperations(), null, FileOperation.defaultEnabledMap()));
				break;
			case 1:
				this.actionBarList.setAdapter(this.actionBarAdapter = createAdapter(this.getActivity(), ActionBarButton.values(), null, ActionBarButton.defaultFlags()));
				break;
			case 2:
				this.navigationList.setAdapter(this.navigationAdapter = createAdapter(this.getActivity(), NavBarButton.values(), null, NavBarButton.defaultFlags()));
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Retrieves resources and color resource
		this.resources = this.getActivity().getResources();
		final TypedValue value = new TypedValue();
		
		// With resolveRefs set to true, an attribute that points to another resource is followed
		// to its final value, which ends up in data.
		this.getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
		this.backgroundColor = value.data;
	}
	
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder builder;
		
		// Load view from XML
		this.tabHost = (TabHost)LayoutInflater.from(this.getActivity()).inflate(R.layout.config_toolbar, null);
		this.toolbarList = (DragSortListView)this.tabHost.findViewById(R.id.dlg_config_toolbar_toolbar);
		this.actionBarList = (DragSortListView)this.tabHost.findViewById(R.id.dlg_config_toolbar_actionbar);
		this.navigationList = (DragSortListView)this.tabHost.findViewById(R.id.dlg_config_toolbar_navigationbar);
		
		// Populate adapter and setup tabs
		this.tabHost.setup();
		final TabHost.TabSpec ts0 = this.tabHost.newTabSpec("tab_toolbar");
		final TabHost.TabSpec ts1 = this.tabHost.newTabSpec("tab_actionbar");
		final TabHost.TabSpec ts2 = this.tabHost.newTabSpec("tab_navigationbar");		
		ts0.setContent(R.id.dlg_config_toolbar_toolbar);								
		ts1.setContent(R.id.dlg_config_toolbar_actionbar);
		ts2.setContent(R.id.dlg_config_toolbar_navigationbar);		
		ts0.setIndicator(this.resources.getString(R.string.tab_toolbar));
		ts1.setIndicator(this.resources.getString(R.string.tab_actionbar));
		ts2.setIndicator(this.resources.getString(R.string.tab_navigationbar));
		this.tabHost.addTab(ts0);
		this.tabHost.addTab(ts1);
		this.tabHost.addTab(ts2);
		
		// Check if there is a different configuration to apply to current view
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("arg_tab")) {
				// Restores the tab that was open before re-creation.
				final int tabIndex = savedInstanceState.getInt("arg_tab"); 
				this.tabHost.setCurrentTab(tabIndex);
			}
		}
		
		// Retrieves toolbar elements
		final String toolbarValue = (savedInstanceState != null && savedInstanceState.containsKey("arg_tool") ? savedInstanceState.getString("arg_tool") : Preferences.getString(this.getActivity(), "cfg_bartool", Preferences.barToolDefault));
		this.toolbarAdapter = createAdapter(this.getActivity(), FileOperation.defaultOperations(), toolbarValue, FileOperation.defaultEnabledMap());
		this.toolbarList.setAdapter(this.toolbarAdapter);
		setupDragSort(this.toolbarList);

		// Retrieves action bar elements
		final String actionValue = (savedInstanceState != null && savedInstanceState.containsKey("arg_action") ? savedInstanceState.getString("arg_action") : Preferences.getString(this.getActivity(), "cfg_baraction", Preferences.barActionDefault));
		this.actionBarAdapter = createAdapter(this.getActivity(), ActionBarButton.values(), actionValue, ActionBarButton.defaultFlags());
		this.actionBarList.setAdapter(this.actionBarAdapter);
		setupDragSort(this.actionBarList);

		// Retrieves navigation bar elements
		final String navValue = (savedInstanceState != null && savedInstanceState.containsKey("arg_navigation") ? savedInstanceState.getString("arg_navigation") : Preferences.getString(this.getActivity(), "cfg_barnavigation", Preferences.barNavigationDefault));
		this.navigationAdapter = createAdapter(this.getActivity(), NavBarButton.values(), navValue, NavBarButton.defaultFlags());
		this.navigationList.setAdapter(this.navigationAdapter);
		setupDragSort(this.navigationList);
		
		// Creates the builder and the dialog
		builder = new AlertDialog.Builder(this.getActivity(), this.getTheme());
		// Close has no listener, so it dismisses the dialog without saving.
		builder.setNegativeButton(R.string.generic_close, null); 
		builder.setNeutralButton(R.string.generic_default, this);
		builder.setPositiveButton(R.string.generic_reset, this);
		builder.setTitle(R.string.dlg_bar_title);
		builder.setIcon(R.drawable.ic_config);
		builder.setView(this.tabHost);
		this.dialog = builder.create();
		this.dialog.setCanceledOnTouchOutside(false);
		return this.dialog;
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		// Initialize the neutral button
		if (this.neutralButton == null) {
			// button3 is the AlertDialog neutral button. It is looked up here because the buttons
			// exist only once the dialog is shown, and the cached field stops the lookup from
			// repeating.
			this.neutralButton = (Button)this.dialog.findViewById(android.R.id.button3);
			if (this.neutralButton != null) {
				this.neutralButton.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// Saves the current configuration into the state
		bundle.putInt("arg_tab", this.tabHost.getCurrentTab());
		// Stores each bar's current order and flags. A bar left at its defaults serializes to null
		// and is restored as defaults.
		bundle.putString("arg_tool", this.toolbarAdapter.serialize(FileOperation.defaultEnabledMap()));
		bundle.putString("arg_action", this.actionBarAdapter.serialize(ActionBarButton.defaultFlags()));
		bundle.putString("arg_navigation", this.navigationAdapter.serialize(NavBarButton.defaultFlags()));
	}
}

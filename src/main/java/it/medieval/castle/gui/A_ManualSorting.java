package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.gui.file_explorer.ZoomScaleListener;
import it.medieval.castle.gui.file_explorer.widget.ZoomController;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;

/**
 * Screen for reordering files by drag and drop and applying or saving the manual sort profile.
 * Loader 0 loads the profile, loader 1 applies it and loader 2 saves it. The activity only
 * finishes with RESULT_OK when the apply or save loader completes.
 */
public final class A_ManualSorting extends A_ThemeActivity implements

	LoaderManager.LoaderCallbacks<LoadResult>, 
	DialogInterface.OnClickListener, 
	View.OnClickListener, 
	ViewTreeObserver.OnGlobalLayoutListener,
	CompoundButton.OnCheckedChangeListener
	
{
	private ServiceChannel cuid;
	private String resultUnc;
	private LoadResult loadedData;
	private ThumbManager sortController;
	private FileSelectionAdapter listAdapter;
	private Switch sortSwitch;
	private MenuItem switchItem;
	private Boolean sortingEnabled;
	private ProgressDialog progressDialog;
	private DragSortListView listView;
	private DragSortController dragController;
	private Button reloadButton;
	private Button menuButton;
	private Button closeButton;
	private ZoomController zoomController;

	// show a progress dialog while the apply loader (id 1) runs
	
	private final void notifyBindFailed () {
		
		Resources resources = getResources ();
		
		// Indeterminate and not cancelable. Only onLoadFinished dismisses it.
		this.progressDialog = ProgressDialog.show (
			
			this,
			
			resources.getText (R.string.a_manual_split_profile_bind_failed),
			resources.getText (2131296337),
			true,
			false
		);
	}
	
	// apply enabled state to the views considering a supplied value

	private void applyEnabledState (final boolean enabled) {
	
		ViewEnabler.setViewEnabled (this.findViewById (R.id.listView), enabled);
		ViewEnabler.setViewEnabled (this.findViewById (R.id.lst_zoom), enabled);
		
		// The action bar icon mirrors the enabled state shown by the list and zoom views.
		this.getActionBar ().setIcon (enabled ? R.drawable.ic_mng_enabled : R.drawable.ic_mng_disabled);
	}

	// show a progress dialog while the save loader (id 2) runs

	private final void detectThemeIndex () {
		
		Resources resources = this.getResources ();

		this.progressDialog = ProgressDialog.show (
			
			this,
			
			resources.getText (R.string.a_manual_split_profile_storing),
			resources.getText (2131296339),
			true,
			false
		);
	}

	@Override
	public final void onCheckedChanged (final CompoundButton compoundButton, final boolean isChecked) {
		
		// update local state
		
		this.applyEnabledState (isChecked);
	}
	
	@Override
	public final void onClick (final DialogInterface dialog, final int which) {
		
		// Any other button leaves everything unchanged.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			
			// start the save loader immediately when the positive button was pressed
			
			this.getLoaderManager ().initLoader (2, null, this).forceLoad ();
			
			// notify that a saving operation has started
			
			this.detectThemeIndex ();
		}
	}
	
	@Override
	public final void onClick (final View view) {
		
		// ask for confirmation before saving
		
		if (view == this.menuButton) {

			// Saving is only offered after the profile has loaded, since the save loader cannot be
			// created without loadedData.
			if (this.loadedData != null) {

				final DialogButtons buttons = new DialogButtons ();

				buttons.setNegativeButton (R.string.a_manual_split_dialog_apply_positive_button);
				buttons.setPositiveButton (R.string.a_manual_split_dialog_apply_negative_button, this);

				// show confirmation dialog

				MessageDialog.showDialog (

					this,

					R.string.a_manual_split_profile_storing,
					R.string.a_manual_split_dialog_apply_message,

					R.drawable.ic_msg_choices,

					buttons
				);
			}
		}
		
		// start the apply loader
		
		if (view == this.reloadButton) {
			
			// The same guard applies here, because onCreateLoader returns no apply loader while
			// loadedData is null.
			if (this.loadedData != null) {
				
				// start loading immediately and notify to users
				
				this.getLoaderManager ().initLoader (1, null, this).forceLoad ();
				this.notifyBindFailed ();
			}
		}
		
		// check to close
		
		if (view == this.closeButton)
			this.finish ();
	}

	@Override
	protected final void onCreate (final Bundle savedInstanceState) {

		// call super and set content view

		super.onCreate (savedInstanceState);

		this.setContentView (R.layout.a_manual_sorting_main);

		// declare a new variable to receive theme background color
		
		final TypedValue themeBackgroundColor = new TypedValue ();
		
		// resolve background color from current theme
		
		this.getTheme ().resolveAttribute (android.R.attr.colorBackground, themeBackgroundColor, true);
		
		// resolve the list view
		
		this.listView = (DragSortListView) this.findViewById (R.id.listView);
		this.zoomController = (ZoomController) this.findViewById (R.id.lst_zoom);
		
		// create switch
		
		this.sortSwitch = new Switch (this);
		
		// resolve buttons
		
		this.reloadButton = (Button) this.findViewById (R.id.lst_reload);
		this.menuButton = (Button) this.findViewById (R.id.lst_menu);
		this.closeButton = (Button) this.findViewById (R.id.lst_close);
		
		// set button texts
		
		this.reloadButton.setText (R.string.b_reload_text);
		this.menuButton.setText (R.string.m_menu_text);
		this.closeButton.setText (R.string.b_close_text);
		
		// make buttons visible
		
		this.reloadButton.setVisibility (View.VISIBLE);
		this.menuButton.setVisibility (View.VISIBLE);
		this.closeButton.setVisibility (View.VISIBLE);
		
		// register buttons click listener
		
		this.reloadButton.setOnClickListener (this);
		this.menuButton.setOnClickListener (this);
		this.closeButton.setOnClickListener (this);

		// initialize drag-sort controller
		
		this.dragController = new DragSortController (this.listView);
		
		this.dragController.a ();
		this.dragController.a (R.id.dr_i);
		this.dragController.setBackgroundColor (themeBackgroundColor.data);
		this.dragController.a (true);

		// initialize drag sort block
		
		this.listView.setFloatViewManager (this.dragController);
		this.listView.setOnTouchListener (this.dragController);
		this.listView.c ();
		
		// zoom supplied by the caller, -1 when none

		float userZoom = -1.0f;
		
		// read the intent extras
		
		final Intent userIntent = this.getIntent ();

		// If the intent, channel or session is missing, no adapter is set and no profile is
		// loaded. The profile load needs both cuid and resultUnc.
		if (userIntent != null) {
			
			// retrieve user zoom
			
			userZoom = userIntent.getFloatExtra ("i_zoom", -1.0f);
			
			// retrieve channel identifier
			
			this.cuid = (ServiceChannel) userIntent.getSerializableExtra ("i_cuid");

			if (this.cuid != null) {

				// resolve session

				final BrowserSession session = BrowserSession.findSession (this.cuid);

				if (session != null) {

					// attach the thumbnail manager to the list view

					if ((this.sortController = session.resources) != null)
						this.sortController.addListener (this.listView);

					// initialize result unc from current user unc
					
					FileItem userItem = session.navigation.getCurrentDir ();

					if (userItem != null)
						this.resultUnc = userItem.getLocation (Boolean.valueOf (false));

					this.cuid.getUuid ();

					// setup list adapter

					this.listAdapter = new DragSortAdapter (

							this,
							this.listView,
							new ItemThumbnails (this),
							this.sortController,
							userIntent.hasExtra ("i_sext") ? Boolean.valueOf (userIntent.getBooleanExtra ("i_sext", false)) : null
					);

					// declare a new zoom listener instance

					final ZoomScaleListener zoomListener = new ZoomScaleListener (
							
							this.listView,
							this.zoomController,
							this.listAdapter
					);

					// add the listener to the list view

					this.listView.setDragEnabled (zoomListener, false);

					// bind the zoom controller to the list view and the adapter

					this.zoomController.bind (this.listView, this.listAdapter);

					// bind adapter to the list view

					this.listView.setAdapter (this.listAdapter);
				}
			}
		}
		
		// check to use saved state
		
		if (savedInstanceState != null) {
			
			// restore zoom controller state and restore last checked state
			
			this.zoomController.restoreState (savedInstanceState, "s_zoom");
			
			// Defaults to true when the key is absent. It is written from the switch in
			// onSaveInstanceState.
			this.sortingEnabled = savedInstanceState.getBoolean ("w_last", true);
			
			// restore last list position
			
			this.listView.matchesFilter (savedInstanceState.getString ("l_zoom"));
		}

		// no saved state retrieved, determine everything
		
		else {
			
			// use the supplied zoom if it's valid
			
			if (userZoom != -1.0f)
				this.listView.setItemSpacing (userZoom);
		}
		
		// initialize acquiring loader
	
		final LoaderManager loaderManager = this.getLoaderManager ();

		// bind the profile loader if server-uid and unc are known
		
		if (this.cuid != null && this.resultUnc != null) {
			
			// create new arguments bundle
			
			final Bundle arguments = new Bundle ();

			// add server-uid and unc of the container folder to load profile for
			
			arguments.putSerializable ("a_cuid", this.cuid);
			arguments.putSerializable ("a_tunc", this.resultUnc);
			
			// bind to loader passing the container folder path as argument
			
			final ProfileLoader loader = (ProfileLoader) loaderManager.initLoader (0, arguments, this);
			
			// check valid loader
			
			if (loader != null) {
				
				// check to notify loading
				
				if (loader.isDone () == false) {
					
					// Null means the profile state is not yet known. While it is null,
					// onPrepareOptionsMenu hides the switch and disables all three buttons,
					// including close.
					this.sortingEnabled = null;

					Resources resources = this.getResources ();
					
					this.progressDialog = ProgressDialog.show (
						
						this,
						
						resources.getText (R.string.a_manual_split_profile_loading),
						resources.getText (2131296335),
						true,
						false
					);
				}
				
				// check to force loading
				
				if (loader.isStarted () == false)
					loader.forceLoad ();
			}
		}
		
		// reconnect to running loaders after a configuration change
		
		if (loaderManager.getLoader (1) != null)
			loaderManager.initLoader (1, null, this);

		if (loaderManager.getLoader (2) != null)
			loaderManager.initLoader (2, null, this);
		
		// show progress for running loaders after the first layout

		this.listView.getViewTreeObserver ().addOnGlobalLayoutListener (this);
	}

	@Override
	public final Loader <LoadResult> onCreateLoader (
		
		final int id,
		final Bundle arguments
	) {
		if (id == 0 && arguments != null) {

			// retrieve unc and valid unc

			final String tunc = arguments.containsKey ("a_tunc") ? arguments.getString ("a_tunc") : null;

			// retrieve server unique identifier

			final ServiceChannel cuid = arguments.containsKey ("a_cuid") ?
				(ServiceChannel) arguments.getSerializable ("a_cuid") : null;

			if (cuid != null && tunc != null)
				return new ProfileLoader (this, cuid, tunc);
		}
		
		else if (id == 1 && arguments == null && this.loadedData != null && this.sortSwitch != null)
			return new ApplyLoader (this, this.loadedData, this.sortSwitch.isChecked ());
		
		else if (id == 2 && arguments == null && this.loadedData != null)
			return new SaveLoader (this, this.loadedData);
		
		// Reached for unknown ids or when required data is missing. Loaders 1 and 2 exist only
		// once profile data has been stored in loadedData.
		return null;
	}
	
	@Override
	public final boolean onCreateOptionsMenu (final Menu menu) {

		// add sort switch menu item to the action bar
		
		this.switchItem = menu.add (Menu.NONE, Menu.NONE, Menu.NONE, R.string.a_manual_split_dialog_apply_positive_button);
		
		// The switch is created in onCreate, before the menu, so onSaveInstanceState can read it
		// even if the menu was never built.
		this.switchItem.setActionView (this.sortSwitch);
		this.switchItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu (menu);
	}
	
	@Override
	protected final void onDestroy () {

		// detach the thumbnail manager from the list view

		if (this.sortController != null)
			this.sortController.removeListener (this.listView);

		// dismiss any progress dialog still showing; onGlobalLayout shows it again after recreation

		if (this.progressDialog != null && this.progressDialog.isShowing ())
			this.progressDialog.dismiss ();

		// call super's method
		
		super.onDestroy ();
	}
	
	@Override
	public final void onGlobalLayout () {

		// no longer need this listener

		this.listView.getViewTreeObserver ().removeGlobalOnLayoutListener (this);

		// retrieve loaders
		
		final LoaderManager loaderManager = this.getLoaderManager ();
		
		final Loader <?> loader1 = loaderManager.getLoader (1);

		if (loader1 != null && loader1.isStarted ())
			this.notifyBindFailed ();
		
		final Loader <?> loader2 = loaderManager.getLoader (2);
		
		if (loader2 != null && loader2.isStarted ())
			this.detectThemeIndex ();
	}
	
	@Override
	public final void onLoadFinished (
		
		final Loader <LoadResult> loader,
		final LoadResult result
	) {
		// check for finishing load apply / save

		if (loader instanceof ApplyLoader || loader instanceof SaveLoader) {

			// dismiss loading dialog

			if (this.progressDialog != null)
				this.progressDialog.dismiss ();

			// create result intent

			final Intent intent = new Intent ();

			// This can be null when the session had no current item.
			intent.putExtra ("r_unc", this.resultUnc);

			// notify parent and terminate activity

			this.setResult (RESULT_OK, intent);

			this.finish ();
		}
		
		// check for finished profile load
		
		if (loader instanceof ProfileLoader) {
			
			// check valid result
			
			if (result != null) {
				
				// update very first activity state
				
				if (this.sortingEnabled == null) {
					
					// Only taken from the profile when nothing was restored from saved state, so a
					// user's unsaved switch choice survives rotation.
					this.sortingEnabled = result.profile.enabled;
					
					// Re-runs onPrepareOptionsMenu so the switch appears and the buttons become
					// enabled now that the state is known.
					this.invalidateOptionsMenu ();
				}
				
				// apply enabled state
				
				this.applyEnabledState (this.sortingEnabled);
				
				// apply to switch
				
				this.sortSwitch.setChecked (this.sortingEnabled);
				
				// update data

				this.listAdapter.setItems (null, result.data);
				
				// setItems is always called, but the adapter is only refreshed when data is
				// present.
				if (result.data != null)
					this.listAdapter.notifyDataSetChanged ();
			}
			
			// memorize the loaded data
			
			this.loadedData = result;
			
			// dismiss loading dialog
			
			if (this.progressDialog != null)
				this.progressDialog.dismiss ();

			// register checked state change listener to the sorter switch
			
			this.sortSwitch.setOnCheckedChangeListener (this);
		}
		
		// post the result loader's follow-up to the UI thread

		if (loader instanceof ResultLoader)
			this.runOnUiThread (new LoaderErrorRunnable (this, loader));
	}

	@Override
	public final void onLoaderReset (final Loader <LoadResult> loader) {
		
	}
	
	@Override
	public final boolean onPrepareOptionsMenu (final Menu menu) {

		// update menu items
		
		if (this.switchItem != null) {
			
			this.switchItem.setVisible (this.sortingEnabled != null);
		}
		
		this.reloadButton.setEnabled (this.sortingEnabled != null);
		this.menuButton.setEnabled (this.sortingEnabled != null);
		this.closeButton.setEnabled (this.sortingEnabled != null);
		
		return super.onPrepareOptionsMenu (menu);
	}
	
	@Override
	public final void onSaveInstanceState (final Bundle outState) {
		
		// save last zoom level
		
		this.zoomController.saveState (outState, "s_zoom");
		
		// save current list position
		
		outState.putString ("l_zoom", this.listView.getCurrentPath ());
		
		// save last sorting mode
		
		outState.putBoolean ("w_last", this.sortSwitch.isChecked ());
		
		// call super's method
		
		super.onSaveInstanceState (outState);
	}
}

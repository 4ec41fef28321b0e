/*
 * Main activity of the flat layout. It builds two panels, hosted by a pager and/or a split view
 * (either may be absent), binds slots 0 and 1 to left and right container ids, and dims the panel
 * that is not selected. Selection arrives from the pager, from panel callbacks and from the page
 * chooser, and all paths end in selectPage, which the base class keeps in step with the action
 * button. It also stores the split position, handles the long-press back option, and on finishing
 * saves device and server state and starts cache cleanup.
 */
package it.medieval.castle.gui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.archive2.ArchiveIndex;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.devices.DeviceCache;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.drag.PagerEdgeScrollListener;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.thumbnail.ThumbCache;
import it.medieval.castle.gui.widget.IntCallback;
import it.medieval.castle.gui.widget.RootLayout;
import it.medieval.castle.gui.widget.SplitView;
import it.medieval.castle.gui.worker.OperationType;

import java.util.Vector;

//
public final class A_AmbientAbFlatMain extends A_AmbientAbFlat implements android.support.v4.view.bo,IntCallback
{
	//
	private ImageView background;
	
	//
	private String splitKey;
	/**
	 * Mirror of the cfg_longback preference, refreshed in notifyFragments.
	 */
	private boolean longBackEnabled;
	
	//
	private ConnectionNotifier menuManager;
	private OptionsMenu optionsHelper;
	
	//
	private ViewPager viewPager;
	private SplitView splitView;
		
	// Panels of the two pages
	private final Vector rootLayouts = new Vector();
	
	//
	@Override
	protected final void onCreate(Bundle outState)
	{
		// Both helpers are built before super.onCreate, so they already exist when base-class
		// creation runs.
		menuManager = new ConnectionNotifier(this,2);
		optionsHelper = new OptionsMenu(this);
		super.onCreate(outState);
		
		// Register and create our GUI
		menuManager.register();
		setContentView(2130903040);
		// The licence check runs at start; where it can't be bound the ad view is set up.
		bindLicense(R.id.ad_view);
		
		//
		if (outState == null)
		{
			// Listening starts only on a fresh launch, not on recreation from a saved bundle.
			// onFinishing turns it off.
			menuManager.setListening(true);
		}
		
		// Get preferences
		longBackEnabled = Preferences.getBoolean(this,"cfg_longback",false);
				
		// Configure action bar
		ActionBar bar = getActionBar(); animateHomeButton();
		
		bar.setDisplayShowTitleEnabled(false);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		
		// The pager or the split view may be missing
		viewPager = (ViewPager)findViewById(R.id.ab_flat_pager);
		// Either view may be null, and every later use checks for that.
		splitView = (SplitView)findViewById(R.id.ab_flat_split);
		
		// Set the top and bottom panels
		rootLayouts.add((FrameLayout)findViewById(R.id.ab_flat_top_panel));
		// Index 0 is the top panel and 1 the bottom, matching the slot indices and the alpha logic
		// in selectPage.
		rootLayouts.add((FrameLayout)findViewById(R.id.ab_flat_bot_panel));

		//
		setPageIds(0,R.id.ab_flat_file_manager_left,R.id.ab_flat_file_manager_left_context);
		// Slot 0 maps to the left file-manager containers and slot 1 to the right ones.
		setPageIds(1,R.id.ab_flat_file_manager_right,R.id.ab_flat_file_manager_right_context);
		
		//
		for (int state = 0; state < rootLayouts.size(); state++)
		{
			FrameLayout cl = (FrameLayout)rootLayouts.get(state);
			
			//
			if (cl instanceof RootLayout)
			{
				RootLayout rl = (RootLayout)cl;
				
				//
				rl.setCallback(this);
				// Each RootLayout reports back through onValueChanged and carries its slot index
				// as its tag.
				rl.setTag(Integer.valueOf(state));
			}
		}
		
		// Configure viewpager 
		if (viewPager != null)
		{
			viewPager.a(this);
			// The adapter pages over the same two panels held in rootLayouts.
			viewPager.a(new FrameLayoutPagerAdapter(rootLayouts));
			viewPager.c();
			viewPager.b(getResources().getDimensionPixelOffset(2131427328));
			viewPager.setOnDragListener(new PagerEdgeScrollListener(this));
		}
		
		// Split position
		if (splitView != null)
		{
			//
			splitKey = orientationTag("state_cur_perc");
			SharedPreferences prefs = getPreferences(0);

			//
			if (prefs != null && prefs.contains(splitKey))
			{
				// The stored position is applied only if present; otherwise the view keeps its own
				// default. onPause writes it back under the same key.
				splitView.setPosition(prefs.getFloat(splitKey,0.5f));
			}
		}
		
		// Initialize registry and notifier
		ServerRegistry.load(this);
		ConnectionNotifier.initialize(this);
		
		// Bind the main view
		applyTheme(2131230730);
	}
	
	//
	@Override
	protected final void onPostCreate(Bundle outState)
	{
		// Bind background and select the page
		background = (ImageView)findViewById(android.R.id.home);
		
		// background must be found before super.onPostCreate, because the base class calls
		// selectPage and the override here sets the icon on it.
		super.onPostCreate(outState);

		// Configure current page
		if (viewPager != null && viewPager.b() != getCurrentIndex())
		{
			// This runs only when the pager disagrees with the index the base class just restored.
			viewPager.a(getCurrentIndex(),false);
		}
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		optionsHelper.populateMenu(menu); return super.onCreateOptionsMenu(menu);
	}
	
	//
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		//
		optionsHelper.updateState(); return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			enableHomeButtonLater();
			// The home button opens the page chooser with the current slot and both slot pages;
			// the item array may contain null.
			PageChooserDialog.newInstance(getCurrentIndex(),getAmbient(),getItems()).showDialog(getFragmentManager());
			return true;
		}
		else if (optionsHelper.handleSelection(item))
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}
	
	//
	@Override
	public final Ambient getAmbient()
	{
		// Ambient and delegate are static fields of ConnectionNotifier, shared by every instance
		// of this activity.
		return ConnectionNotifier.mainGroup;
	}
	
	//
	@Override
	public final void notifyFragments(int identifier,String tag,Boolean data)
	{
		super.notifyFragments(identifier,tag,data);
		
		//
		if ((identifier & 1) != 0)
		{
			// As in the base class, bit 0 of identifier triggers the refresh, here re-reading
			// cfg_longback.
			longBackEnabled = Preferences.getBoolean(this,"cfg_longback",false);
		}
	}
	
	//
	@Override
	protected final boolean isLongPressBackEnabled()
	{
		return longBackEnabled;
	}
	
	//
	@Override
	public final AmbientDelegate getDelegate()
	{
		return ConnectionNotifier.mainDispatcher;
	}
	
	//
	@Override
	public final int getIconRes(int index)
	{
		if (isLandscape() || viewPager != null)
		{
			// Landscape or pager layouts use one icon pair and other layouts use another. Index 1
			// takes the second icon of each pair and any other index the first.
			return index != 1 ? 2130837839 : 2130837840;
		}
		else
		{
			return index != 1 ? 2130837841 : 2130837842;
		}
	}
	
	//
	@Override
	public final void a(int index)
	{
		// The pager's new index goes straight to selectPage, which ignores values outside 0 and 1.
		selectPage(index);
	}

	//
	@Override
	public final void a(int index,float offs)
	{
		/* IGNORE ME! */
	}
	
	//
	@Override
	public final void b(int index)
	{
		/* IGNORE ME! */
	}
	
	//
	@Override
	protected final void removeAllFragments()
	{
		super.removeAllFragments();
		// Besides the fragments, the connection state and the shared clipboard are cleared.
		ConnectionNotifier.reset();
		ClipboardStore.getInstance().clear();
	}
	
	//
	@Override
	protected final boolean shouldInterceptBack(boolean cond)
	{
		if (cond && longBackEnabled)
		{
			// With long-press back enabled, a press with cond true closes the activity directly
			// and consumes the event.
			finishWithCleanup(); return true;
		}
		else
		{
			return super.shouldInterceptBack(cond);
		}
	}
	
	//
	@Override
	protected final boolean onBackKeyHandled(boolean cond)
	{
		// Every back press except cond true with the option on asks for confirmation, and the
		// positive button goes to MainDialogClickListener.
		if (!cond || !longBackEnabled)
		{
			DialogButtons buttons = new DialogButtons();
			buttons.setNegativeButton(2131296484);
			buttons.setPositiveButton(2131296485,new MainDialogClickListener(this));
			
			// Ask for confirmation before leaving
			MessageDialog.showDialog(this,2131297024,2131297025,2130837748,buttons); return true;
		}
		else
		{
			return false;
		}
	}

	//
	@Override
	protected final boolean selectPage(int newp)
	{
		if (super.selectPage(newp))
		{
			//
			if (background != null)
			{
				// This runs only when the base class accepted a new index, so the icon and alpha
				// change only on a real switch.
				background.setImageResource(getIconRes(newp));
			}
			
			//
			for (int state = 0; state < rootLayouts.size(); state++)
			{
				// For example, newp 1 leaves the bottom panel at full alpha and dims the top one
				// to 0.3.
				FrameLayout layout = (FrameLayout)rootLayouts.get(state);
				
				//
				if (layout instanceof RootLayout)
				{
					((RootLayout)layout).setAlpha(newp == state ? 1.0f : 0.3f);
				}
			}
			
			//
			return true;
		}
		else
		{
			return false;
		}
	}

	//
	@Override
	protected final void onPause()
	{
		if (splitView != null && splitKey != null)
		{
			//
			SharedPreferences.Editor edit = getPreferences(0).edit();
			// The split position is saved on every pause, unlike the slot pages, which the base
			// class stores only when finishing.
			edit.putFloat(splitKey,splitView.getPosition());
			edit.apply();
		}
		
		//
		super.onPause();
	}

	//
	@Override
	protected final void onFinishing()
	{
		if (BluetoothManager.isInitialized())
		{
			// The device cache is saved only when Bluetooth was initialized.
			DeviceCache.save(this);
		}
		
		//
		ServerRegistry.save(this);
		// State is saved first, then listening stops, then the base finishing steps run.
		menuManager.setListening(false);
		super.onFinishing();
	}
	
	//
	@Override
	protected final void onBeforeFinish()
	{
		ArchiveIndex.clearAll();
		ThumbCache.getInstance().startCleaner();
		// Unregistering here pairs with register in onCreate.
		menuManager.unregister();
		FileCache.cleanAsync();
		super.onBeforeFinish();
	}
	
	//
	@Override
	protected final int notifyFinishing()
	{
		return 2;
	}
	
	//
	@Override
	public final void onValueChanged(int newp)
	{
		// Called by the RootLayout panels; it takes the same path as a pager change.
		selectPage(newp);
	}
	
	//
	@Override
	public final void onBatchEnd(Page[] st,OperationType type,TypedPreferences typed)
	{
		super.onBatchEnd(st,type,typed);
		// After the base handling, menuManager receives the pages of the batch and its operation
		// type.
		menuManager.onOperationFinished(st,type);
	}
}

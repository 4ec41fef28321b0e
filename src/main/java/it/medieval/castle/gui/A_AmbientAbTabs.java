/*
 * Shows the pages of one workspace as action-bar tabs, each with an ActionTab view attached to the
 * page's state. setWorkspace rebuilds every tab when the workspace changes and focuses a chosen
 * page. Selecting a tab adds the page's fragments and unselecting it removes them. The current
 * workspace and page are saved by UUID into the bundle and, when finishing, into preferences, and
 * onPostCreate restores them with the bundle taking precedence.
 */
package it.medieval.castle.gui;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.widget.ActionTab;
import it.medieval.castle.gui.worker.TaskFragmentType;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

//
public abstract class A_AmbientAbTabs extends A_AmbientAb implements TabListener
{
	//
	private final AtomicReference selectedWorkspace = new AtomicReference();
	
	//
	private final void clearTabs()
	{
		// ActionTab views are detached from each page's state before the tabs go, so a page state
		// does not keep a discarded view.
		ActionBar bar = getActionBar();
		
		for (int p = 0; p < bar.getTabCount(); p++)
		{
			Tab tab = bar.getTabAt(p);
			
			if (tab != null)
			{
				Page page = (Page)tab.getTag();

				if (page != null)
				{
					page.getState().detachResult((ActionTab)tab.getCustomView());
				}
			}
		}
	}
	
	//
	private final void savePreferences()
	{
		// Nothing is written when both are null, so earlier saved values survive. Otherwise each
		// key is written or removed on its own.
		Workspace wks = getCurrentWorkspace();
		Page pag = getCurrentItem();
		
		//
		if (wks != null || pag != null)
		{
			SharedPreferences.Editor edit = getPreferences(0).edit();
			
			//
			if (wks != null)
			{
				edit.putString("cur_workspace",wks.getUuidString());
			}
			else
			{
				edit.remove("cur_workspace");
			}
			
			//
			if (pag != null)
			{
				edit.putString("cur_page",pag.getUuidString());
			}
			else
			{
				edit.remove("cur_page");
			}
			
			//
			edit.apply();
		}
	}
	
	//
	private void setWorkspace(Workspace wks,UUID pid)
	{
		//
		boolean changed = false;
		
		//
		synchronized (selectedWorkspace)
		{
			// Workspaces are compared by identity under the lock. Passing the current workspace
			// again leaves tabs and focus untouched, even with a different pid.
			if (selectedWorkspace.get() != wks)
			{
				// Step 1: remove old pages
				clearTabs();
				getActionBar().removeAllTabs();
				
				// Step 2: setup new pages
				Tab tofocus = null;
				
				if (wks != null)
				{
					Page firstItem = null;
					ArrayList pages = wks.getPages();
					
					//
					if (pid != null)
					{
						// Focus goes to the page with pid if the workspace has it, otherwise to
						// the first page. An empty workspace focuses nothing.
						firstItem = wks.getPage(pid);
					}
					
					//
					if (firstItem == null && pages.size() > 0)
					{
						firstItem = (Page)pages.get(0);
					}
					
					//
					int tmode = Preferences.getTabMode(this);
					ActionBar bar = getActionBar();

					//
					for (int index = 0; index < pages.size(); index++)
					{
						Page page = (Page)pages.get(index);
						BasePage bp = page.getState();
						Tab tab = bar.newTab();

						//
						tab.setTag(page);
						tab.setTabListener(this);
						UiUtils.setTabText(tab,bp.getData());
						UiUtils.setTabIcon(tab,bp.getExtra());

						//
						ActionTab at = new ActionTab(this);
						at.bind(bar,tab);
						at.setFlags(tmode);
						// The tab starts in its running state when the page is running now or due
						// to reload.
						at.onStateChanged(bp.isRunningNow() || bp.shouldReload(),false);
						// attachResult here pairs with detachResult in clearTabs.
						bp.attachResult(at);
						tab.setCustomView(at);
						// Tabs are added without being selected, so the focused tab is selected
						// once after the loop.
						bar.addTab(tab,false);

						//
						if (page.equals(firstItem))
						{
							tofocus = tab;
						}
					}
				}

				//
				if (tofocus != null)
				{
					tofocus.select();
				}
				
				//
				selectedWorkspace.set(wks);
				changed = true;
			}
		}
		
		// Switch to tab navigation
		if (changed)
		{
			// The navigation mode is switched outside the lock and only after a real change.
			ActionBar bar = getActionBar();
			
			if (bar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
			{
				bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			}
		}
	}

	//
	protected final void setWorkspace(Workspace newp)
	{
		setWorkspace(newp,null);
	}
	
	//
	protected final Workspace getCurrentWorkspace()
	{
		return (Workspace)selectedWorkspace.get();
	}
	
	//
	@Override
	public final Page getCurrentItem()
	{
		Tab tab = getActionBar().getSelectedTab();
		return tab == null ? null : (Page)tab.getTag();
	}
	
	//
	@Override
	public final Page[] getItems()
	{
		// A single-element array that holds null when no tab is selected.
		return new Page[] { getCurrentItem() };
	}

	//
	@Override
	protected void onPause()
	{
		if (isFinishing())
		{
			// Preferences receive the selection only when finishing; recreation relies on
			// onSaveInstanceState.
			savePreferences();
		}
		
		//
		super.onPause();
	}

	//
	@Override
	protected final void onDestroy()
	{
		clearTabs();
		super.onDestroy();
	}
	
	//
	@Override
	public void notifyFragments(int identifier,String tag,Boolean data)
	{
		super.notifyFragments(identifier,tag,data);
		
		//
		if ((identifier & 1) != 0)
		{
			ActionBar bar = getActionBar();
			int tabMode = Preferences.getTabMode(this);
			
			//
			for (int index = 0; index < bar.getTabCount(); index++)
			{
				// When bit 0 of identifier is set, the tab-mode flags are reapplied to every
				// ActionTab.
				View tab = bar.getTabAt(index).getCustomView();
				
				if (tab instanceof ActionTab)
				{
					((ActionTab)tab).setFlags(tabMode);
				}
			}
		}
	}
	
	//
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Page pag = getCurrentItem();
		Workspace wks = getCurrentWorkspace();
		
		//
		String pid = pag != null ? pag.getUuidString() : null;
		String wid = wks != null ? wks.getUuidString() : null;
		
		//
		outState.putString("cur_page",pid);
		outState.putString("cur_workspace",wid); super.onSaveInstanceState(outState);
	}

	//
	@Override
	protected void removeAllFragments()
	{
		super.removeAllFragments();
		
		//
		savePreferences();
		// Preferences are saved first, while a workspace and tab are still selected. After
		// setWorkspace(null) both reads would give null and nothing would be written.
		setWorkspace((Workspace)null,(UUID)null);
	}

	//
	@Override
	protected void onPostCreate(Bundle outState)
	{
		// Get previous saved state
		UUID previousId = null;
		UUID workspaceId = null;
		Workspace previousWks;
		
		//
		String prevState;

		super.onPostCreate(outState);
		SharedPreferences prefs = getPreferences(0);
		
		// Get previous state
		if (outState != null && outState.containsKey("cur_page"))
		{
			// A bundle key that is present with a null value wins over preferences and yields no
			// page id.
			prevState = outState.getString("cur_page");
		}
		else
		{
			prevState = prefs.getString("cur_page",null);
		}
		
		// Get uuid
		try
		{
			// A malformed UUID string falls back to null instead of failing creation.
			previousId = prevState != null ? UUID.fromString(prevState) : null;
		}
		catch (Throwable e)
		{
			previousId = null;
		}
		
		// Get workspace state
		if (outState != null && outState.containsKey("cur_workspace"))
		{
			prevState = outState.getString("cur_workspace");
		}
		else
		{
			prevState = prefs.getString("cur_workspace",null);
		}
		
		// Get uuid
		if (prevState != null)
		{
			try
			{
				workspaceId = UUID.fromString(prevState);
			}
			catch (Throwable e)
			{
			}
		}
		
		// A missing or unknown workspace id falls back to the ambient's first workspace. The page
		// id still picks the focus if that workspace contains it.
		previousWks = getAmbient().get(workspaceId);
		
		// Choose first available workspace
		if (previousWks == null) previousWks = getAmbient().getFirst();
		setWorkspace(previousWks,previousId);
	}
	
	//
	@Override
	public final void onTabSelected(Tab item,FragmentTransaction un)
	{
		if (item != null)
		{
			Page page = (Page)item.getTag();

			//
			addFragments(page,un);

			if (page != null && item.getCustomView() instanceof ActionTab)
			{
				BasePage bp = page.getState();
				ActionTab at = (ActionTab)item.getCustomView();

				//
				at.onVisibilityChanged(bp.getWorker() == TaskFragmentType.TFT_NOFRAGMENT && bp.isRunningNow());
				at.setTabActive(true);
			}
		}
	}

	//
	@Override
	public final void onTabUnselected(Tab item,FragmentTransaction un)
	{
		if (item != null)
		{
			// Mirrors onTabSelected: the fragments are removed, and the view is hidden and made
			// inactive.
			removeFragments((Page)item.getTag(),un);

			//
			if (item.getCustomView() instanceof ActionTab)
			{
				ActionTab at = (ActionTab)item.getCustomView();

				//
				at.onVisibilityChanged(false);
				at.setTabActive(false);
			}
		}
	}

	//
	@Override
	public final void onTabReselected(Tab item,FragmentTransaction un)
	{
		if (item != null)
		{
			if (item.getCustomView() instanceof ActionTab)
			{
				// The separator flag is an identity check of the content description against
				// ActionTab.SEPARATOR.
				showPageMenu(item.getCustomView(),(Page)item.getTag(),item.getContentDescription() == ActionTab.SEPARATOR);
			}
		}
	}
}

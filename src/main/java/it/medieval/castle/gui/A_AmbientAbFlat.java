/*
 * Keeps two page slots for a flat, two-pane activity, plus an action-bar button that shows the
 * page in the selected slot. Each slot holds a page, a primary container id and a secondary
 * container id. setPageAt swaps a slot's fragments in one transaction, and the container lookups
 * map a page back to its slot's ids. onPostCreate builds the button, picks the selected slot and
 * fills the slots. It takes them from the saved bundle first, then from preferences, then from the
 * first pages of the ambient. Subclasses supply container ids through setPageIds, and until then
 * lookups return -1.
 */
package it.medieval.castle.gui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.widget.ActionBtn;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

//
public abstract class A_AmbientAbFlat extends A_AmbientAb implements View.OnClickListener, View.OnLongClickListener
{
	//
	private ActionBtn actionBtn;
	
	//
	private final AtomicInteger currentIndex = new AtomicInteger(-1);
	/**
	 * Slot contents by index. The constructor gives it two null entries and only set replaces
	 * them, so its size stays 2 and state_cur_count is always saved as 2.
	 */
	private final Vector pages = new Vector();
	/**
	 * Primary and secondary container ids per slot. They start at -1 until setPageIds fills them.
	 */
	private final Vector pageFirst = new Vector();
	private final Vector pageSecond = new Vector();
	
	//
	public A_AmbientAbFlat()
	{
		for (int state = 0; state < 2; state++)
		{
			pages.add(null);
			pageFirst.add(Integer.valueOf(-1));
			pageSecond.add(Integer.valueOf(-1));
		}
	}
	
	//
	private void setPageAt(int index,Page page)
	{
		// Indices other than 0 and 1 are ignored, so setCurrentPage does nothing while no slot is
		// selected (index -1).
		if (index >= 0 && index < 2)
		{
			Page oldp = (Page)pages.get(index);

			// When the slot already holds an equal page, no transaction is started.
			if (!UiUtils.safeEquals(page,oldp))
			{
				FragmentTransaction trans = getFragmentManager().beginTransaction();

				if (oldp != null)
				{
					removeFragments(oldp,trans);
				}

				// The button follows only the selected slot, so replacing the other slot leaves it
				// as it is.
				if (index == currentIndex.get())
				{
					actionBtn.setAction(page);
				}

				pages.set(index,page);

				if (page != null)
				{
					addFragments(page,trans);
				}

				// Removal of the old page and addition of the new one go out in a single commit.
				trans.commitAllowingStateLoss();
			}
		}
	}
	
	//
	private int indexOfPage(Page page)
	{
		return pages.indexOf(page);
	}
	
	//
	public abstract int getIconRes(int index);
	
	//
	protected abstract int notifyFinishing();
	
	//
	@Override
	protected void onPause()
	{
		// Slots are written to preferences only when the activity is finishing, so a later launch
		// can restore them. onSaveInstanceState stores the same keys in the bundle.
		if (isFinishing())
		{
			Page page;
			
			// Save our current page
			SharedPreferences.Editor edit = getPreferences(0).edit();
			edit.putInt("state_cur_index",currentIndex.get());
			edit.putInt("state_cur_count",pages.size());
			
			//
			for (int index = 0; index < pages.size(); index++)
			{
				// Keys are state_cur_page0 and state_cur_page1, and an empty slot stores null.
				edit.putString("state_cur_page" + Integer.toString(index),(page = (Page)pages.get(index)) == null ? null : page.getUuidString());
			}
			
			//
			edit.apply();
		}

		//
		super.onPause();
	}
	
	//
	@Override
	protected void onSaveInstanceState(Bundle state)
	{
		Page page;
		
		// Save the current index and pages
		state.putInt("state_cur_index",currentIndex.get());
		state.putInt("state_cur_count",pages.size());
		
		//
		for (int index = 0; index < pages.size(); index++)
		{
			state.putString("state_cur_page" + Integer.toString(index),(page = (Page)pages.get(index)) == null ? null : page.getUuidString());
		}
		
		//
		super.onSaveInstanceState(state);
	}
	
	//
	@Override
	protected void onPostCreate(Bundle state)
	{
		super.onPostCreate(state);

		// Get icon
		int iconres = Preferences.getTabMode(this);	
		SharedPreferences pref = getPreferences(0);

		// Create and set the action bar
		actionBtn = new ActionBtn(this);
		// The tab-mode preference is given to the button as flags, and notifyFragments refreshes
		// it later.
		actionBtn.setFlags(iconres);

		ActionBar bar = getActionBar();
		bar.setDisplayShowCustomEnabled(true);
		// -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height.
		bar.setCustomView(actionBtn,new ActionBar.LayoutParams(-2,-1));
		actionBtn.setOnClickListener(this);
		actionBtn.setOnLongClickListener(this);

		// Restore state or just select the 'first' page
		if (state != null)
		{
			//
			selectPage(state.getInt("state_cur_index",0));
		}
		else if (pref != null)
		{
			//
			selectPage(pref.getInt("state_cur_index",0));
		}
		else
		{
			//
			selectPage(0);
		}
		
		//
		if (state != null && state.getInt("state_cur_count",-1) == 2)
		{
			//
			for (int p = 0; p < 2; p++)
			{
				// Pages are restored only when exactly two slots were recorded. A saved id that
				// findPage cannot resolve leaves that slot as it was.
				Page page = getAmbient().findPage(state.getString("state_cur_page" + Integer.toString(p)));

				if (page != null)
				{
					// selectPage ran before any slot was filled, so its first call only stored the
					// index. setPageAt now sets the button's page because this slot index equals
					// the selected one.
					setPageAt(p,page);
				}
			}
		}
		else if (pref != null && pref.getInt("state_cur_count",-1) == 2)
		{
			//
			for (int p = 0; p < 2; p++)
			{
				Page page = getAmbient().findPage(pref.getString("state_cur_page" + Integer.toString(p),null));

				if (page != null)
				{
					setPageAt(p,page);
				}
			}
		} else {
			//
			ArrayList pager = getAmbient().getAllPages();
			
			//
			for (int p = 0; p < 2; p++)
			{
				// When the ambient has fewer than two pages, the later slots stay null. For
				// example, one page fills slot 0 only.
				if (p >= pager.size())
				{
					break;
				}
				else
				{
					setPageAt(p,(Page)pager.get(p));
				}
			}
		}
	}
	
	//
	protected final void setPageIds(int index,int first,int second)
	{
		// Out-of-range slots are ignored.
		if (index >= 0 && index < 2)
		{
			pageFirst.set(index,Integer.valueOf(first));
			pageSecond.set(index,Integer.valueOf(second));
		}
	}
	
	//
	protected final void setCurrentPage(Page newp)
	{
		setPageAt(currentIndex.get(),newp);
	}
	
	//
	@Override
	protected final void onDestroy()
	{
		actionBtn.setAction(null);
		super.onDestroy();
	}
	
	//
	public final int getCurrentIndex()
	{
		return currentIndex.get();
	}
	
	//
	@Override
	public void notifyFragments(int identifier,String tag,Boolean data)
	{
		super.notifyFragments(identifier,tag,data);
		
		//
		if ((identifier & 1) != 0)
		{
			if (actionBtn != null)
			{
				actionBtn.setFlags(Preferences.getTabMode(this));
			}
		}
	}
	
	//
	@Override
	public final int getFragmentContainerId(Page page)
	{
		int index = indexOfPage(page);
		// Matching uses Vector.indexOf. For example, a page held in slot 1 returns pageFirst[1],
		// and a page in neither slot gives -1.
		return index >= 0 && index < pageFirst.size() ? ((Integer)pageFirst.get(index)).intValue() : -1;
	}
	
	//
	@Override
	public final int getSecondaryContainerId(Page page)
	{
		int index = indexOfPage(page);
		return index >= 0 && index < pageSecond.size() ? ((Integer)pageSecond.get(index)).intValue() : -1;
	}

	//
	@Override
	public final Page getCurrentItem()
	{
		int pos = currentIndex.get();
		// Before the first selection the index is -1, which yields null.
		return pos >= 0 && pos < pages.size() ? (Page)pages.get(pos) : null;
	}
	
	//
	@Override
	public final Page[] getItems()
	{
		// The array can hold null slots.
		return (Page[])pages.toArray(new Page[0]);
	}

	//
	protected boolean selectPage(int newp)
	{
		// Only 0 and 1 are accepted, and reselecting the current slot returns false so that
		// subclasses skip their refresh.
		if (newp >= 0 && newp < 2 && newp != currentIndex.get())
		{
			// The first selection comes from onPostCreate before any slot has a page, so the
			// button and menu are updated only when a previous selection existed.
			if (currentIndex.getAndSet(newp) != -1)
			{
				actionBtn.setAction((Page)pages.get(newp));
				invalidateOptionsMenu();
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
	public final void onClick(View tab)
	{
		if (tab == actionBtn)
		{
			showPageMenu(actionBtn,actionBtn.getCurrentPage(),false);
		}
	}

	//
	@Override
	public final boolean onLongClick(View tab)
	{
		if (tab == actionBtn)
		{
			// A long press opens the same page menu as a click, but with the flag set to true, and
			// consumes the event.
			showPageMenu(actionBtn,actionBtn.getCurrentPage(),true); return true;
		}

		//
		return false;
	}
}

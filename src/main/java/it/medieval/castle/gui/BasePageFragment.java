/*
 * Base fragment for one workspace page. In onAttach it finds its Page through the hosting
 * A_Ambient activity, using the workspace and page UUID strings that buildPageArguments put in the
 * argument Bundle, and keeps it in pageRef. Between onCreateView and onDestroyView the fragment is
 * registered with the page's state. When the view goes away, the fragment's instance state may be
 * copied into that state, so buildPageArguments can pass it on to a later fragment. While the page
 * state reports a running task, the view is disabled and isReadOnly returns true; executeWorker
 * starts such tasks.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.ambient.Workspace;
import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.dialog.HintDialogFragment;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.worker.OperationType;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public abstract class BasePageFragment extends Fragment implements
		PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener, EnabledControl {

	/**
	 * Per-page store created in onAttach; it is null when no page was resolved.
	 */
	protected PrefsStore   preferences                          ;
	/**
	 * Captured in onAttach from the current configuration and used only to pick the suffix in
	 * getOrientationKey.
	 */
	private   boolean      landscape                            ;
	/**
	 * Holds the Page resolved in onAttach; it stays empty, so getPage returns null, when arguments
	 * are missing or the workspace is not found.
	 */
	private   final
	AtomicReference pageRef = new AtomicReference ()     ;

	/* ctor */ public BasePageFragment() {
		super();
	}

	/**
	 * Returns null when either argument is null; otherwise the store name is built from the page
	 * UUID, so each page has its own preferences, e.g. pref_page_ followed by the UUID string.
	 */
	public static final PrefsStore createPreferences(Context context, Page page) {

		return
		((context == null) || (page == null))
		? ( null )
		: ( new PrefsStore(context, "pref_page_" + page.getUuidString()) )
		;
	}

	/**
	 * Follows the tags set by setLongClickListeners: a view tagged with a ViewGroup is replaced by
	 * that group and checked again. A view whose tag is not a ViewGroup ends the walk, giving true
	 * if its id equals the item id and false otherwise; null input gives false.
	 */
	protected static final boolean isMenuItemInView(MenuItem menuItem, View parent) {

		Object tag;

		// children of a registered group carry the group as tag: climb up to it
		while ((menuItem != null) && (parent != null)) {
			if ((menuItem.getItemId() != parent.getId()) && ((parent.getTag() instanceof ViewGroup) == false)) { return false;               }
			                                                   tag = parent.getTag();
			if ( (tag instanceof ViewGroup) == false        ) { return true;                } else { parent = (View) tag;     }
		}
		return false;
	}

	/**
	 * Builds the Bundle that onAttach reads back: the page and workspace UUID strings, plus a
	 * has_instance flag and every saved key when savePageState left a Bundle on the page state. A
	 * null page gives null.
	 */
	protected static final Bundle buildPageArguments(Page page) {

		BasePage basePage; Workspace workspace; Bundle args;

		if (page == null) {
			return null;
		} else {
			basePage  = page.getState();
			workspace = page.getWorkspace();
			args      = new Bundle();
			args.putString("page", page.getUuidString());
			args.putString("workspace", workspace.getUuidString());
			if (basePage.hasSavedState() == true) {
				args.putBoolean("has_instance", true);
				args.putAll(basePage.getSavedState());
			}
			return args;
		}
	}

	/**
	 * Disables the item now and posts a MenuItemEnabler on the view to enable it again 500 ms
	 * later; nothing happens if either argument is null.
	 */
	static final void disableItemTemporarily(MenuItem menuItem, View view) {

		if ((menuItem != null) && (view != null)) {
			menuItem.setEnabled(false);
			view.postDelayed(new MenuItemEnabler(menuItem), 500);
		}
	}

	public final Page getPage() { return (Page) pageRef.get(); }
	/**
	 * Adds _land or _port depending on the orientation read in onAttach, e.g. "sort" becomes
	 * "sort_land" in landscape, and a null key in portrait becomes "(null)_port".
	 */
	protected final String getOrientationKey(String readablePrefs) {
		return
		(((readablePrefs == null) ? ("(null)") : (readablePrefs)) +
		 (landscape ? ("_land") : ("_port"))
		);
	}

	public void onPageResult(int arg1, String arg2, Boolean arg3) { }
	public void showPageHelp(Menu menu, MenuInflater inflater) { HintDialogFragment.showHint(getActivity(), "hint_pagesettings"); }
	protected final void disableMenuItem(MenuItem menuItem) { disableItemTemporarily(menuItem, getView()); }
	/**
	 * Runs this fragment's own onSaveInstanceState into a fresh Bundle and stores it on the page
	 * state. An empty Bundle is stored as null, so buildPageArguments then adds no has_instance
	 * flag. page must not be null.
	 */
	protected final void savePageState(Page page) {

		BasePage basePage; Bundle bundle;

		bundle   = new Bundle();
		onSaveInstanceState(bundle);
		basePage = page.getState();
		basePage.setSavedState((bundle.isEmpty() == false) ? (bundle) : (null));
	}
	
	/**
	 * Only views with ids 16 to 24 in the activity are touched. A view whose id is in optItemIds
	 * gets the shared listener and its id as tag. Each direct child gets the same listener and the
	 * parent as tag, which isMenuItemInView climbs. Otherwise tags are cleared, and a view keeps
	 * itself as listener only if it implements OnLongClickListener; a child uses itself, or else
	 * that same parent value. A null optItemIds clears all of them.
	 */
	protected final void setLongClickListeners(Collection optItemIds, View.OnLongClickListener longClickListener) {
		
		Activity activity; View view, child; ViewGroup viewGroup; View.OnLongClickListener viewListener, listener; boolean discardListener;
		
		activity = getActivity();
		
		// contains(i) boxes i as an Integer, so optItemIds must hold Integer values to match.
		for (int j, i = 16; i <= 24; ++i) {
			if ((view = activity.findViewById(i)) != null) {
			
				discardListener = ((optItemIds == null) || (optItemIds.contains(i) == false));
				if (discardListener) {
					view.setTag(null);
					viewListener = (view instanceof View.OnLongClickListener) ? ((View.OnLongClickListener) view) : (null);
					view.setOnLongClickListener(viewListener);
				} else {
					viewListener = null;
					view.setTag(i);
					view.setOnLongClickListener(longClickListener);
				}
				
				if ((view instanceof ViewGroup) == true) {
					for (viewGroup = (ViewGroup) view, j = 0; j < viewGroup.getChildCount(); ++j) {
						if ((child = viewGroup.getChildAt(j)) != null) {
							if (discardListener == false) {
								listener = longClickListener;
								child.setTag(view);
							} else {
								child.setTag(null);
								listener = (child instanceof View.OnLongClickListener) ? ((View.OnLongClickListener) child) : (viewListener);
							}
							child.setOnLongClickListener(listener);
						}
					}
				}
			}
		}
	}
	/**
	 * Returns false with no page or no ambient view; otherwise runTask on the page state decides
	 * the result.
	 */
	protected final boolean executeWorker(OperationType op, TypedPreferences prefs) {

		Page page; A_Ambient ambient;

		if ((page = getPage()) == null) { return false; }
		if ((ambient = page.getAmbientView()) == null) { return false; }
		return page.getState().runTask(ambient.getDelegate(), op, prefs);
	}
	
	/**
	 * The argument is not used: the result is true only while the page state reports a running
	 * task, and false with no page.
	 */
	public boolean isReadOnly(boolean godOver) {

		Page page;

		return (page = getPage()) == null ? false : page.getState().isRunningNow();
	}

	/**
	 * null when no page was resolved in onAttach.
	 */
	public final UUID getPageId() { Page page; return ((page = (Page) pageRef.get()) != null) ? (page.getUuid()) : (null); }
	@Override public final void setOwnEnabled(boolean enabled) { View view; if ((view = getView()) != null) view.setEnabled(enabled); }
	public boolean isDirty() { return false; }
	/**
	 * The activity is cast to A_Ambient; the result is true only when both pages are non-null and
	 * equal.
	 */
	protected final boolean isCurrentPage() {

		Page page, ret;

		page = getPage();
		ret  = ((A_Ambient) getActivity()).getCurrentItem();
		return (page != null) && (ret != null) && (page.equals(ret));
	}
	/**
	 * Reports true while there is no view yet.
	 */
	@Override public final boolean isEnabled() { View view; return ((view = getView()) != null) ? (view.isEnabled()) : (true); }
	@Override public void onActivityCreated(Bundle savedInstanceState) {
		Page p;
		// A task already running for this page, e.g. when the fragment is recreated during it,
		// disables the view before the options menu is enabled.
		if (((p = getPage()) != null) && (p.getState().isRunningNow() == true)) { setEnabled(false); }
		setHasOptionsMenu(true);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The page is resolved before preferences are created, because createPreferences needs it. The
	 * activity is cast to A_Ambient only when arguments exist. The orientation is read after
	 * super.onAttach.
	 */
	@Override public void onAttach(Activity activity) {

		Bundle args; Workspace workspace;

		if ((args = getArguments()) != null) {
			if ((workspace = ((A_Ambient) activity).getAmbient().get(args.get("workspace"))) != null) {
				pageRef.set(workspace.getPage(args.get("page")));
			}
		}
		
		preferences = createPreferences(activity, getPage());
		super.onAttach(activity);
		this.landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Page page;
		
		// Registers this fragment with the page state; detachView in onDestroyView undoes it.
		if ((page = getPage()) != null) { page.getState().attachView(this); }
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override public void onDestroyView() {

		Page page;

		if ((page = getPage()) != null) { page.getState().detachView(this); }
		// State is saved only when exactly one of fragment removal and activity finishing holds;
		// when both or neither hold, nothing is stored.
		if ((page != null) && (isRemoving() ^ getActivity().isFinishing())) { savePageState(page); }
		super.onDestroyView();
	}
	@Override public void onDismiss(PopupMenu menu) { }
	@Override public boolean onMenuItemClick(MenuItem item) { return false; }
	/**
	 * Passes the flag unchanged to ViewEnabler for this fragment's view; onActivityCreated calls
	 * it with false while a task runs.
	 */
	@Override public final void setEnabled(boolean disabled) { ViewEnabler.setViewEnabled(getView(), disabled); }
}

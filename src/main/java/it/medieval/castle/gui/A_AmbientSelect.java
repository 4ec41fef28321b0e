/*
 * Abstract base for picker activities that show a single page. The page is driven by a custom
 * action-bar button, and a done menu item finishes and detaches once the subclass reports through
 * isResultReady that a result is set. Ambients live in a static map keyed by the launching Intent;
 * each holds one Picker workspace and is removed in onFinishing. Both short and long back lead to
 * a quit confirmation dialog. Subclasses implement isResultReady, provide the current page, and
 * use the static helpers to check a starting location against a session.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUri;
import it.medieval.castle.gui.ambient.Ambient;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.HintDialogFragment;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.widget.ActionBtn;

import java.util.HashMap;

public abstract class A_AmbientSelect extends A_Ambient implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Raw map from Intent to Ambient; every access, in getAmbient and onFinishing, is synchronized
	 * on the map itself.
	 */
	private static final HashMap ambientCache;
	static {
		// Create cached map
		ambientCache = new HashMap();
	}
	
	//#########################################################################
	//# Local variables
	
	private ActionBtn actionBtn;
	/**
	 * Assigned in onCreateOptionsMenu and null until then, which is why subclasses test it before
	 * enabling or disabling it.
	 */
	protected MenuItem optionsMenuItem;
	//#########################################################################
	
	
	
	//#########################################################################
	//# Helper methods
	
	protected static final boolean isAbsBookHome(final BrowserSession session) {
		// True only when the session tab resolves the file system of the fixed-key child of the
		// fixed-key item; any failure along the way (missing item, null child, parse error) is
		// swallowed and yields false.
		boolean result = false;
		try {
			result = hasPathItem(
				session,
				FileItem.itemOf(session.tab.getItem("\ufdd0abs-book"))
					.getChild("\ufdd0abs-book_home", FileItem.UNSET, null).getKeyString());
		} catch (Throwable th) {}
		return result;
	}
	
	/**
	 * A null path gives false; otherwise only the fileSystem part of the parsed FileUri is looked
	 * up in the tab, so a path counts whenever its file system is known, and any thrown error also
	 * yields false.
	 */
	protected static final boolean hasPathItem(final BrowserSession session, final String path) {
		boolean result = false;
		try {
			if (path != null) {
				result = session.tab.getItem(FileUri.parse(path).fileSystem) != null;
			}
		} catch (Throwable th) {}
		return result;
	}
	//#########################################################################

	
	
	//#########################################################################
	//# OnClick handling
	
	@Override
	public final void onClick(final View view) {
		// A tap opens the page menu for the button's current page; a long press opens it with the
		// flag set to true and consumes the event, while other views are not consumed.
		if (view == this.actionBtn) {
			this.showPageMenu(this.actionBtn, this.actionBtn.getCurrentPage(), false);
		}
	}

	@Override
	public final boolean onLongClick(final View view) {
		final boolean result;
		if (view == this.actionBtn) {
			this.showPageMenu(this.actionBtn, this.actionBtn.getCurrentPage(), true);
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Initialization
	
	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		// Picker "done" action
		this.optionsMenuItem = menu.add(
			57344,
			57345,
			Menu.NONE,
			R.string.action_picker_done);

		// Group 57344 and id 57345 mark the done item; onOptionsItemSelected checks both that id
		// and the identity of this stored item.
		this.optionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		this.optionsMenuItem.setIcon(R.drawable.action_done);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		// An item with the same id but from another menu instance does not match. The item is
		// briefly disabled first; the activity finishes only when the subclass has set a result,
		// and the tap is consumed either way.
		if ((item.getItemId() == 57345) && (this.optionsMenuItem == item)) {
			BasePageFragment.disableItemTemporarily(
				item,
				this.findViewById(android.R.id.content));
			
			if (this.isResultReady()) {
				this.finishAndDetach();
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ambient_select);
	}

	@Override
	protected final void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Create action button
		final int flags = Preferences.getTabMode(this);
		// The button exists only from onPostCreate onward, which is why notifyFragments tests it
		// for null; its flags come from the tab-mode preference.
		this.actionBtn = new ActionBtn(this);
		this.actionBtn.setFlags(flags);
		
		// Initialize home button
		final ActionBar bar = this.getActionBar();
		// Home and title are hidden so the custom button takes the bar, wrapping its width and
		// filling the bar's height.
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(this.actionBtn, new ActionBar.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		this.actionBtn.setAction(this.getCurrentItem());
		
		// Attach listener
		this.actionBtn.setOnClickListener(this);
		this.actionBtn.setOnLongClickListener(this);
		
		// Show the quit hint
		HintDialogFragment.showHint(this, "hint_selectquit");
	}
	
	@Override
	public final Ambient getAmbient() {
		Ambient result;
		final Intent intent = this.getIntent();
		// Lookup and creation happen under one lock, so two callers with the same Intent cannot
		// each create an ambient.
		synchronized (ambientCache) {
			result = (Ambient)ambientCache.get(intent);
			if (result == null) {
				// Create new one
				result = new Ambient("ambient_select");
				result.add("Picker");
				ambientCache.put(intent, result);
			}
		}
		return result;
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
			// The tab mode is refreshed only when bit 0 of flags is set and the button already
			// exists.
			if (this.actionBtn != null) {
				this.actionBtn.setFlags(Preferences.getTabMode(this));
			}
		}
	}
	
	@Override
	public final int getFragmentContainerId(final Page item) {
		return R.id.ambient_select_main_container;
	}
	
	@Override
	public final int getSecondaryContainerId(final Page item) {
		return R.id.ambient_select_secondary_container;
	}
	
	
	@Override
	public final DragPointer getDragPointer() {
		return null;
	}
	
	@Override
	public final DragFeedback getDragFeedback() {
		return null;
	}

	@Override
	public final AmbientDelegate getDelegate() {
		// A new delegate wraps the cached ambient on every call, unlike the main activity's shared
		// dispatcher.
		return new AmbientDelegate(this.getAmbient());
	}
	
	@Override
    public final Page[] getItems() {
		// Always an array of exactly one element, the subclass's current page, which may be null.
		return new Page[] { this.getCurrentItem() };
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Navigation
	
	protected abstract boolean isResultReady();
	
	@Override
	protected final boolean isLongPressBackEnabled() {
		// A long press is intercepted to show the quit dialog; a short press goes through the base
		// logic, and onBackKeyHandled shows the same dialog.
		return true;
	}
	
	@Override
	protected final boolean onBackKeyHandled(final boolean longPress) {
		// Show dialog
		this.showQuitDialog();
		
		// Handled
		return true;
	}
	//#########################################################################
	
	
	
	//#########################################################################
	//# Cleanup management
	
	@Override
	protected final boolean shouldInterceptBack(final boolean longPress) {
		// Change behaviour on long press
		final boolean result;
		if (longPress) {
			this.showQuitDialog();
			result = true;
		} else {
			result = super.shouldInterceptBack(longPress);
		}
		return result;
	}
	
	@Override
	protected final void onFinishing() {
		final Intent intent = this.getIntent();
		// The button's action is cleared and this Intent's entry is dropped from the map before
		// the base class finishes, so the map stops holding the ambient.
		this.actionBtn.setAction(null);
		if (intent != null) {
			synchronized (ambientCache) {
				ambientCache.remove(intent);
			}
		}
		super.onFinishing();
	}

	private final void showQuitDialog() {
		// Create dialog buttons
		final DialogButtons buttons = new DialogButtons();
		buttons.setNegativeButton(R.string.lang_cancel);
		// Only the quit button has a listener; cancel has none.
		buttons.setPositiveButton(R.string.lang_quit, new AmbientSelectClickListener(this));
		
		// Show dialog
		MessageDialog.showDialog(
			this,
			R.string.dlg_quit_select_title,
			R.string.dlg_quit_select_msg,
			R.drawable.ic_dialog_alert,
			buttons);
	}
	//#########################################################################
}

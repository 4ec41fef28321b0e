/*
 * Runs one file-browser page: a split view with a folder tree and a file list, a navigation bar
 * with breadcrumb, history spinner, sort, bookmark and home buttons and a select-all box, a
 * toolbar of file operations, and configurable action-bar items. Most user actions become a
 * TypedPreferences bag handed to executeWorker with an OperationType. Navigation results come back
 * through applyNavigation, which refills both adapters and restores scroll positions from
 * stateStack. The ready flag is set at the end of onCreateView only when settings, fileContext and
 * navigator all exist, and most handlers check it before touching views. Pick mode, read from the
 * page's JSON parameters in onAttach, hides selection tools and reports a single picked file to
 * the activity.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import it.medieval.castle.util.CodedException;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileSystemOps;
import it.medieval.castle.cache.FileUri;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.ItemType;
import it.medieval.castle.archive2.ArchiveAccess;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.archive2.ArchiveTypes;
import it.medieval.castle.cache2.BookmarkFile;
import it.medieval.castle.search.SearchFolder;
import it.medieval.castle.search.SearchOptions;
import it.medieval.castle.search.SearchOptionsList;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.ExplorerNavigation;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.cache.PathListAdapter;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.HintDialogFragment;
import it.medieval.castle.gui.dialog.InputDialogBuilder;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.drag.BookmarkDragHandler;
import it.medieval.castle.gui.drag.ItemTransferHandler;
import it.medieval.castle.gui.drag.ListDragHandler;
import it.medieval.castle.gui.drag.TagDragHandler;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.file_explorer.FileExplorerAdapter;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.gui.file_explorer.SelectionListener;
import it.medieval.castle.gui.file_explorer.SelectionState;
import it.medieval.castle.gui.file_explorer.TFileView;
import it.medieval.castle.gui.file_explorer.XFileView;
import it.medieval.castle.gui.file_explorer.widget.BreadCrumbListener;
import it.medieval.castle.gui.file_explorer.widget.NavigationBar;
import it.medieval.castle.gui.file_explorer.widget.PBCSpinner;
import it.medieval.castle.gui.file_explorer.widget.PathBreadCrumb;
import it.medieval.castle.gui.file_explorer.widget.ToolBar;
import it.medieval.castle.gui.file_explorer.widget.ZoomController;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.httpd.FileServer;
import it.medieval.castle.gui.httpd.FileServerFactory;
import it.medieval.castle.gui.search.SearchDialog;
import it.medieval.castle.gui.search.SearchListener;
import it.medieval.castle.gui.viewsettings.FolderViewConfig;
import it.medieval.castle.gui.viewsettings.LastSearch;
import it.medieval.castle.gui.viewsettings.SortPreferences;
import it.medieval.castle.gui.viewsettings.ViewMode;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;
import it.medieval.castle.gui.viewsettings.ViewSettingsDialog;
import it.medieval.castle.gui.widget.MenuCallback;
import it.medieval.castle.gui.widget.MenuRequest;
import it.medieval.castle.gui.widget.SplitView;
import it.medieval.castle.gui.widget.TagsPopupWindow;
import it.medieval.castle.gui.widget.TristateCheckBox;
import it.medieval.castle.gui.worker.NavigationType;
import it.medieval.castle.gui.worker.OperationType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class FileBrowserFragment extends BasePageFragment implements View.OnClickListener, View.OnDragListener, View.OnLongClickListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, PopupWindow.OnDismissListener, ItemActionListener, SearchListener, SelectionListener, BreadCrumbListener, MenuCallback
{
	/**
	 * Page state, its current browser session and that session's navigation, assigned in onCreate
	 * from the page. Any of them may stay null, and then ready stays false.
	 */
	LoadablePage settings;
	BrowserSession fileContext;
	ExplorerNavigation navigator;
	/**
	 * True when the page parameters ask to pick a file or a path. It is set in onAttach so that
	 * onCreate and onCreateView already see it.
	 */
	boolean pickMode;
	
	// 1-based position of the given key in the map's iteration order, 0 when absent
	private static final int positionOf(Map states, Enum state)
	{
		// Example: for keys iterated as k1, k2, k3, looking up k2 counts 1 then 2 and returns 2. A
		// null map or key, or a key not present, gives 0.
		int pos = 0;
		
		if ((states != null) && (state != null))
		{
			Set set = states.keySet();
			
			for (Object obj : set)
			{
				++pos;
				
				// Identity comparison; callers pass enum constants, for which it matches equals.
				if (obj == state)
					return (pos);
			}
		}
		
		return (0);
	}
	
	private ToolBar toolBar;
	private NavigationBar navigationBar;
	private SplitView splitView;
	private XFileView fileView;
	private ZoomController fileZoom;
	private FileSelectionAdapter fileAdapter;
	private TFileView treeView;
	private ZoomController treeZoom;
	private FileExplorerAdapter treeAdapter;
	private TristateCheckBox selectAllBox;
	private PBCSpinner spinner;
	private PathBreadCrumb breadCrumb;
	private PathListAdapter pathAdapter;
	private ImageButton sortButton;
	private ImageButton bookButton;
	private ImageButton homeButton;
	/**
	 * One entry per folder depth: the list's first visible position saved on entering a folder, or
	 * null for levels reached by a direct jump. Entries are popped on leave and back-to to restore
	 * the scroll, and the stack is saved and restored with the instance state.
	 */
	private final Stack<Integer> stateStack;
	/**
	 * Set true only at the end of onCreateView when the session objects exist, and false in
	 * onDestroyView. Handlers test it so that callbacks arriving without built views do nothing.
	 */
	private final AtomicBoolean ready;
	
	private ItemThumbnails iconProvider;
	/**
	 * Last folder view configuration applied. updateIcons reads it again when the menu or bars are
	 * rebuilt.
	 */
	private FolderViewConfig currentState;
	
	private MenuItem sortMenuItem;
	private MenuItem bookMenuItem;
	private MenuItem homeMenuItem;
	private MenuItem clipboardMenuItem;
	private MenuItem diskMenuItem;
	private MenuItem findMenuItem;
	private MenuItem viewMenuItem;
	private MenuItem pickMenuItem;
	private MenuItem backMenuItem;
	private MenuItem testMenuItem;
	private MenuItem treeDirMenuItem;
	private MenuItem optionOneMenuItem;
	private MenuItem optionTwoMenuItem;
	private MenuItem optionThreeMenuItem;
	private MenuItem optionFourMenuItem;
	/**
	 * Ordered maps from bar button enum to a Boolean enabled flag, built by loadBarConfigs. Their
	 * iteration order gives each button's position through positionOf.
	 */
	private Map barStates;
	private Map navBarStates;
	
	private boolean pickPath;
	private boolean pickFile;
	private String pickFilter;
	/**
	 * Whether the extension filter popup was open when state was saved. It is restored in
	 * onCreate, and onGlobalLayout then reopens the popup once and clears it.
	 */
	private boolean fextFlag;
	private TagsPopupWindow filterPopup;
	
	/**
	 * Badges layered over the clipboard and disk menu icons. In pick mode both are null and the
	 * plain icons are used.
	 */
	private SelectableBadgeDrawable clipOverlay;
	private RedBadgeDrawable diskOverlay;
	
	public FileBrowserFragment()
	{
		stateStack = new Stack();
		ready = new AtomicBoolean(false);
	}
	
	private final void showFilterPopup(View anchor)
	{
		Page page = getPage();
		// The popup key joins the ambient name with the page UUID, so each page keeps its own tag
		// history.
		String key = new StringBuilder(String.valueOf((page.getAmbient().getName()))).append(page.getUuidString()).toString();
		Activity activity = getActivity();
		
		filterPopup = new TagsPopupWindow(activity, key);
		// Without an anchor it falls back to the view with id 23, the same id given to the pick
		// menu item in onCreateOptionsMenu. The parameterless onDismiss reads the chosen tags
		// back.
		filterPopup.setAnchorView((anchor == null? activity.findViewById(23) : anchor));
		filterPopup.setOnDismissListener(this);
		filterPopup.setTags(pickFilter);
		filterPopup.show();
	}
	
	private final void updateIcons(FolderViewConfig state, Boolean nav)
	{
		if (state != null)
		{
			if ((nav != Boolean.TRUE) && (sortMenuItem != null))
				sortMenuItem.setIcon((state.isLutEnabled() ? 2130837807 : 2130837806));
			// Only a visible sort button is updated, because updateNavBar hides the button when it
			// is disabled.
			if ((nav != Boolean.FALSE) && (sortButton.getVisibility() == View.VISIBLE))
				sortButton.setImageResource((state.isLutEnabled() ? 2130837717 : 2130837715));
		}
	}
	
	private final boolean canHandle(Intent intent)
	{
		PackageManager packageManager = getActivity().getPackageManager();
		List resolveInfo = packageManager.queryIntentActivities(intent, 0);
		
		return ((resolveInfo != null) && !resolveInfo.isEmpty());
	}
	
	public static final FileBrowserFragment newInstance(Page page)
	{
		FileBrowserFragment frag = new FileBrowserFragment();
		
		frag.setArguments(buildPageArguments(page));
		
		return (frag);
	}
	
	private void showHintDialog()
	{
		DialogButtons buttons = new DialogButtons();
		
		buttons.setNegativeButton(2131296484);
		buttons.setPositiveButton(2131296485, new DisconnectClickListener(this));
		
		MessageDialog.showDialog(getActivity(), 2131297068, 2131297069, 2130837799, buttons);
	}
	
	private final void refreshViews()
	{
		if (ready.get())
		{
			pathAdapter.notifyDataSetChanged();
			spinner.selectLast();
		}
	}
	
	private final FolderViewConfig fetchState()
	{
		if (navigator == null)
			return (null);
		else
			return (ViewSettingsDatabase.getInstance().getFolderSettings(getPageId(), navigator.getCurrentDir()));
	}
	
	private final int viewIconId()
	{
		FileItem item = (navigator == null? null : navigator.getCurrentDir());
		String loc = (item == null? null : item.getLocation(Boolean.FALSE));
		
		return ((loc != null && ViewSettingsDatabase.getInstance().exists(loc)) ? 2130837809 : 2130837811);
	}
	
	private final void loadBarConfigs()
	{
		String cfg0 = Preferences.getString(getActivity(), "cfg_baraction", Preferences.barActionDefault);
		String cfg1 = Preferences.getString(getActivity(), "cfg_barnavigation", Preferences.barNavigationDefault);
		
		barStates = ToolbarConfigDialog.buildSelection(ActionBarButton.values(), cfg0, ActionBarButton.defaultFlags());
		navBarStates = ToolbarConfigDialog.buildSelection(NavBarButton.values(), cfg1, NavBarButton.defaultFlags());
	}
	
	private final void updateNavBar()
	{
		if (navBarStates != null)
		{
			navigationBar.reorderButtons(positionOf(navBarStates, NavBarButton.NBB_SORT), positionOf(navBarStates, NavBarButton.NBB_BOOK), positionOf(navBarStates, NavBarButton.NBB_HOME));
			sortButton.setVisibility((navBarStates.get(NavBarButton.NBB_SORT) != Boolean.TRUE) ? View.GONE : View.VISIBLE);
			bookButton.setVisibility((navBarStates.get(NavBarButton.NBB_BOOK) != Boolean.TRUE) ? View.GONE : View.VISIBLE);
			homeButton.setVisibility((navBarStates.get(NavBarButton.NBB_HOME) != Boolean.TRUE) ? View.GONE : View.VISIBLE);
			navigationBar.updateExtraRowVisibility();
		}
	}
	
	private final void updateToolBar()
	{
		if (toolBar != null)
		{
			String cfg = Preferences.getString(getActivity(), "cfg_bartool", Preferences.barToolDefault);
			boolean on = Preferences.getBoolean(getActivity(), "cfg_tooltext", true);
			LinkedHashMap sel = ToolbarConfigDialog.buildSelection(FileOperation.defaultOperations(), cfg, FileOperation.defaultEnabledMap());
			
			toolBar.populate(sel, on, this);
		}
	}
	
	@Override
	public final void onPageResult(int cmd, String data, Boolean state)
	{
		super.onPageResult(cmd, data, state);
		
		if ((cmd & 1) != 0)
		{
			if (splitView != null)
				splitView.setReversed(Preferences.getBoolean(getActivity(), "cfg_tree_direction", false));
		}
		
		if ((cmd & 2) != 0)
		{
			loadBarConfigs();
			updateNavBar();
			updateIcons(currentState, true);
			// The options menu is rebuilt so that onCreateOptionsMenu picks up the new barStates
			// order and flags.
			getActivity().invalidateOptionsMenu();
		}
		
		if ((cmd & 4) != 0)
		{
			updateToolBar();
		}
		
		if ((cmd & 8) != 0)
		{
			FolderViewConfig config = fetchState();
			
			// Skipped while a task runs, so a view change cannot race the running worker.
			if ((config != null) && ready.get() && !settings.isRunningNow())
			{
				updateIcons(config, null);
				fileView.setViewMode(config.viewMode);
				// When the config's hash differs from the stored counter, a refresh is queued with
				// no_refresh set. Otherwise only the view menu icon is updated. onActivityResult
				// sends this bit after manual sorting.
				if (config.hashCode() != settings.counter.get())
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("no_refresh", true);
					executeWorker(OperationType.OP_FILE_REFRESH, props);
				}
				else if (viewMenuItem != null)
					viewMenuItem.setIcon(viewIconId());
			}
		}
		
		if ((cmd & 0x10) != 0)
		{
			Activity activity = getActivity();
			
			// Only a theme activity can be asked to recreate itself; any other activity ignores
			// this bit.
			if (activity instanceof A_ThemeActivity)
				((A_ThemeActivity)activity).requestRecreate();
		}
	}
	
	@Override
	public final void showPageHelp(Menu menu, MenuInflater inflater)
	{
		super.showPageHelp(menu, inflater);
		// Adds items with ids 48 to 53 to the page's help menu. onMenuItemClick matches both the
		// stored reference and the id, and onDismiss(PopupMenu) clears the references.
		if (ready.get())
		{
			testMenuItem = menu.add(0, 48, 0, 2131296942);
			// The test item is enabled only for a remote page whose state is ready.
			testMenuItem.setEnabled(settings.isRemote() && settings.isReady());
			treeDirMenuItem = menu.add(0, 49, 0, 2131296943);
			treeDirMenuItem.setEnabled(true);
			
			FileSystemOps tab = fileContext.getTabContent();
			SortPreferences exp = fileContext.getExplorer();
			
			// The checkable option items exist only when the session has tab content. Their
			// checked state mirrors that content's canWrite, canRead and isOpen, and the last one
			// is enabled only when the content is readable.
			if (tab != null)
			{
				optionOneMenuItem = menu.add(0, 50, 0, 2131296947);
				optionOneMenuItem.setChecked(splitView.isTreeShown());
				optionOneMenuItem.setEnabled(preferences != null);
				optionOneMenuItem.setCheckable(true);
				optionTwoMenuItem = menu.add(0, 51, 0, 2131296944);
				optionTwoMenuItem.setChecked(tab.canWrite());
				optionTwoMenuItem.setEnabled(exp != null);
				optionTwoMenuItem.setCheckable(true);
				optionThreeMenuItem = menu.add(0, 52, 0, 2131296945);
				optionThreeMenuItem.setChecked(tab.canRead());
				optionThreeMenuItem.setEnabled(exp != null);
				optionThreeMenuItem.setCheckable(true);
				optionFourMenuItem = menu.add(0, 53, 0, 2131296946);
				optionFourMenuItem.setChecked(tab.isOpen());
				optionFourMenuItem.setEnabled((exp != null) && tab.canRead());
				optionFourMenuItem.setCheckable(true);
				
				// Each icon pair is picked by the item's enabled state. The first two items get
				// their icons only inside this branch.
				testMenuItem.setIcon((testMenuItem.isEnabled() ? 2130837908 : 2130837907));
				treeDirMenuItem.setIcon((treeDirMenuItem.isEnabled() ? 2130837914 : 2130837913));
				optionOneMenuItem.setIcon((optionOneMenuItem.isEnabled() ? 2130837916 : 2130837915));
				optionTwoMenuItem.setIcon((optionTwoMenuItem.isEnabled() ? 2130837912 : 2130837911));
				optionThreeMenuItem.setIcon((optionThreeMenuItem.isEnabled() ? 2130837910 : 2130837909));
				optionFourMenuItem.setIcon((optionFourMenuItem.isEnabled() ? 2130837906 : 2130837905));
			}
		}
	}
	
	protected final void startDragging(View view, Page page, ServiceChannel key, FileItem target, ItemList source)
	{
		// The toolbar gets the listing's total count negated before it is shown without animation
		// for the duration of the drag.
		ListingInfo info = new ListingInfo(key, target, source);
		
		toolBar.setSelectionCount(-info.totalCount);
		toolBar.show(false);
		
		// The clip carries the page UUID under a custom MIME type, and the ListingInfo travels as
		// the drag's local state.
		ClipData clip = new ClipData("CASTLE-FileListing", new String[] { "application/castle-filelisting" }, new ClipData.Item(page.getUuidString()));
		MultiItemDragShadowBuilder builder = new MultiItemDragShadowBuilder(getActivity(), info, fileContext.resources);
		View home = getActivity().findViewById(android.R.id.home);
		
		// The home view listens for this drag so that onDrag can restore the toolbar when it ends.
		// If startDrag refuses, the listener and toolbar are undone at once, because no end event
		// will follow.
		home.setOnDragListener(this);
		if (view.startDrag(clip, builder, info, 0) == false)
		{
			home.setOnDragListener(null);
			toolBar.hide(false);
		}
	}
	
	@Override
	public final void onSelected(FileItem item, String extra, Boolean long1, TreePath parent)
	{
		// Resolution order: an archive type for the item's source opens it as an archive, then a
		// checksum type tests the file. Both checks run before the ready test below. Only
		// otherwise is a viewer launched.
		final ArchiveType hotType = ArchiveTypes.getHotArchiveType(parent);
		
		if (hotType != null)
		{
			TypedPreferences props = new TypedPreferences();
			
			props.put("file_item", item);
			props.put("arch_type", hotType);
			executeWorker(OperationType.OP_FILE_ARCHIVE_OPEN, props);
			return;
		}
		
		final ChecksumType checkType = ChecksumType.detect(parent);
		
		if (checkType != null)
		{
			TypedPreferences props = new TypedPreferences();
			
			props.put("file_item", item);
			props.put("checksum_type", checkType);
			executeWorker(OperationType.OP_FILE_TEST_FILE, props);
			return;
		}
		
		if ((item != null) && ready.get() && !settings.isRunningNow())
		{
			if (extra == null)
			{
				// A String stored under this extra key is parsed as a URI and opened with
				// ACTION_VIEW directly. A long press shows a chooser instead.
				Object linkTarget = item.getExtra(57352);
				
				if (linkTarget instanceof String)
				{
					Intent view = new Intent("android.intent.action.VIEW", Uri.parse((String)linkTarget));
					
					if (Boolean.TRUE.equals(long1))
						startActivity(Intent.createChooser(view, null));
					else
						startActivity(view);
					return;
				}
			}
			
			// A non-empty explicit type wins over the item's own MIME type. With no type at all, a
			// toast names the extension, or a fallback text when there is none, and the wildcard
			// type is used.
			String mime = (extra == null || extra.isEmpty()? item.getMimeType() : extra);
			
			if (mime == null)
			{
				final String ext = item.getExtension();
				final String showext = (ext == null? null : ext.trim());
				
				Toasts.showToast(getActivity(), getPage(), 2131297077, (((showext == null) || showext.isEmpty())? getResources().getString(2131296511) : showext), 2130837710);
				mime = "*/*";
			}
			
			final String anymime;
			final int slash;
			
			if (mime.startsWith("*/") || mime.endsWith("/*") || ((slash = mime.indexOf('/')) == -1))
				anymime = null;
			else
				anymime = (new StringBuilder(mime.substring(0, slash))).append("/*").toString();
			
			File localFile = item.getLocalFile();
			
			FileServer server = null;
			Intent intent = new Intent("android.intent.action.VIEW");
			
			// Items without a local file are served through a FileServer and opened by its URL. If
			// creating the server throws, a toast reports it and nothing is launched.
			if (localFile == null)
			{
				try
				{
					server = FileServerFactory.create(item);
				}
				catch (Throwable thr)
				{
					Toasts.showToast(getActivity(), getPage(), 2131297153, ThrowableMessages.describeMessage(thr), 2130837697);
					return;
				}
				
				intent.setDataAndType(Uri.parse(server.getUrl()), mime);
			}
			else
				intent.setDataAndType(Uri.fromFile(localFile), mime);
			
			// The wildcard is tried only when no activity accepts the exact type.
			if ((anymime != null) && !canHandle(intent))
				intent.setDataAndType(intent.getData(), anymime);
			
			// 0 selects the streaming operation below and 1 selects the buffering operation.
			int delayLaunch = 0;
			
			if (!canHandle(intent))
			{
				boolean fallback = true;
				
				if (localFile == null)
				{
					// no viewer takes the stream: fall back to buffering into a local copy
					server.stop(true);
					// The served URL is replaced by a file URI only to ask canHandle whether any
					// viewer accepts a local file of this type, again widening to the wildcard if
					// needed.
					intent.setDataAndType(Uri.parse("file:///dummy_placeholder"), mime);
					fallback = !canHandle(intent);
					
					if (fallback && (anymime != null))
					{
						intent.setDataAndType(intent.getData(), anymime);
						fallback = !canHandle(intent);
					}
					
					delayLaunch = 1;
				}
				
				if (fallback)
				{
					String text = null;
					String mime1 = null;
					
					if ((mime != null) && !(mime.isEmpty()))
						mime1 = '"' + mime + '"';
					else
						mime1 = getResources().getString(2131296514);
					
					if ((anymime != null) && !((anymime.isEmpty())) && !anymime.equals(mime))
						text = mime1 + ", " + '"' + anymime + '"';
					else
						text = mime1;
					Toasts.showToast(getActivity(), getPage(), 2131297078, text, 2130837749);
					return;
				}
			}
			
			if (localFile == null)
			{
				Page page = getPage();
				
				if (page != null)
				{
					// The request code routes the viewer's result to a DismissByUuid for this
					// page. If executeWorker declines the operation, the code is unregistered and
					// the server stopped. Without a page the server is stopped as well.
					int requestCode = ActivityResultRouter.register(new DismissByUuid(page.getUuid()));
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_item", item);
					props.put("streamer", server);
					props.put("view_intent", intent);
					props.put("requestcode", requestCode);
					if (!executeWorker((delayLaunch == 0? OperationType.OP_FILE_STREAMING : OperationType.OP_FILE_BUFFERING), props))
					{
						ActivityResultRouter.unregister(requestCode);
						server.stop(true);
					}
				}
				else
					server.stop(true);
			}
			else
			{
				try
				{
					// Launch failures such as no matching activity are caught and shown as a
					// toast.
					if (Boolean.TRUE.equals(long1))
						startActivity(Intent.createChooser(intent, null));
					else
						startActivity(intent);
				}
				catch (Throwable thr)
				{
					Toasts.showToast(getActivity(), getPage(), 2131297154, ThrowableMessages.describeMessage(thr), 2130837697);
				}
			}
		}
	}
	
	@Override
	public final void onSelectionChanged(FileItem item, boolean enter)
	{
		// Breadcrumb callback. A null item, or the enter flag, opens the history spinner. Any
		// other item navigates back to it.
		HintDialogFragment.showHint(getActivity(), "hint_navbarbread");
		if ((item == null) || enter)
			spinner.performClick();
		else
		{
			TypedPreferences props = new TypedPreferences();
			
			props.put("file_item", item);
			executeWorker(OperationType.OP_FILE_BACKTO, props);
		}
	}
	
	public final void applyNavigation(FolderViewConfig state, NavigationType navType, Object payload)
	{
		if (ready.get())
		{
			FileItem currentDir = navigator.getCurrentDir();
			boolean tabChanged = navType.isNavigating();
			
			// Only local-file pages remember their last folder in the preferences.
			if ((preferences != null) && (settings instanceof LocalFilePage) && (currentDir != null))
				preferences.putString("pref_last_uri", currentDir.getKeyString());
			
			refreshViews();
			
			if (state != null)
			{
				currentState = state;
				updateIcons(state, true);
				
				if (fileView.setViewMode(state.viewMode))
					fileZoom.refresh();
				
				if (state.optsFileExt != null)
					fileAdapter.setCheckedState(state.optsFileExt);
			}
			
			// The push happens before the adapters are refilled, so it stores the old folder's
			// first visible position.
			if (navType == NavigationType.PN_ENTER)
				stateStack.push(fileView.getFirstVisiblePosition());
			
			String mandatoryHighlight = null;
			String assignHighlight = null;
			
			// A two-element String array carries the URI to scroll to, in the first slot, and the
			// key to highlight, in the second.
			if ((payload instanceof String[]) && (((String[])payload).length == 2))
			{
				mandatoryHighlight = ((String[])payload)[0];
				assignHighlight = ((String[])payload)[1];
			}
			
			fileView.resetScroll();
			treeView.resetScroll();
			
			// Switching tabs drops the selections, because they belong to the previous listing.
			if (tabChanged)
			{
				fileAdapter.clearSelection();
				treeAdapter.clearSelection();
			}
			
			ItemList fileList = navigator.getRootList();
			
			fileAdapter.setSelectedKey(assignHighlight);
			fileAdapter.setItems(currentDir, fileList);
			fileAdapter.notifyDataSetChanged();
			treeAdapter.setRoot(navigator.getFileExplorer());
			treeAdapter.setItems(navigator.getBreadcrumbs());
			treeAdapter.setSelectedKey(assignHighlight);
			treeAdapter.notifyDataSetChanged();
			
			switch (navType)
			{
				// A jump rebuilds the stack with one null per depth level. Example: depth 3 gives
				// [null, null, null], so later leaves pop without scrolling and the stack still
				// matches the depth.
				case PN_GOTO: stateStack.clear(); for (int pos = 0; pos < navigator.getDepth(); ++pos) stateStack.push(null); break;
				case PN_ENTER: fileView.setScrollPosition(0); break;
				case PN_LEAVE: if (!stateStack.isEmpty()) { Integer pos = stateStack.pop(); if (pos != null) fileView.setScrollPosition(pos); }; break;
				// Example: stack [10, 25, 40] with 40 on top and payload 2 pops 40, then 25, and
				// scrolls to 25. With only one entry and payload 2, count ends at 1 and no scroll
				// happens.
				case PN_BACKTO:
					if (payload instanceof Integer)
					{
						Integer pos = null;
						int count = ((Integer)payload).intValue();
						
						while ((count > 0) && !stateStack.isEmpty())
						{
							pos = stateStack.pop();
							--count;
						}
						
						// scroll only when all the requested levels were restored
						if ((count <= 0) && (pos != null))
							fileView.setScrollPosition(pos);
					}
					break;
				default: break;
			}
			
			if (mandatoryHighlight != null)
			{
				int targetFile = -1;
				
				for (int pos = 0; pos < fileAdapter.getCount(); ++pos)
				{
					FileItem item = fileAdapter.getItemAt(pos);
					
					if ((item != null) && mandatoryHighlight.equals(item.getUriString()))
					{
						targetFile = pos;
						break;
					}
				}
				
				int targetTree = -1;
				boolean useTree = false;
				
				for (int pos = 0; pos < treeAdapter.getCount(); ++pos)
				{
					ExplorerNode node = treeAdapter.getEntry(pos);
					
					if (node != null)
					{
						FileItem item = node.getItem();
						
						if (item != null)
						{
							// useTree is refreshed at every file-system item from whether it
							// carries the extra key. At a match it decides between stopping at
							// once and continuing, so later matches overwrite earlier ones.
							if (item.isFileSystem())
								useTree = (item.getExtra(57349) != null);
							
							if (mandatoryHighlight.equals(item.getUriString()))
							{
								if (!useTree)
								{
									targetTree = pos;
									break;
								}
								
								targetTree = pos;
							}
						}
					}
				}
				
				// Both targets are moved up three rows, clamped at 0, so the match sits a little
				// below the top. Example: a match at 10 scrolls to 7, and a match at 1 scrolls to
				// 0. An unmatched view receives -1.
				if (targetFile != -1)
				{
					targetFile -= 3;
					if (targetFile < 0)
						targetFile = 0;
				}
				
				if (targetTree != -1)
				{
					targetTree -= 3;
					if (targetTree < 0)
						targetTree = 0;
				}
				
				fileView.setScrollPosition(targetFile);
				treeView.setScrollPosition(targetTree);
			}
		}
	}
	
	@Override
	public final void onSelectionChanged(SelectionState state, int count)
	{
		// In file-pick mode the activity, if it is an ItemHandler, receives the single selected
		// item, or null when zero or several are selected.
		if (pickMode)
		{
			if (pickFile)
			{
				ItemList selection = fileAdapter.getSelectedItems();
				FileItem item = (((selection != null) && (selection.size() == 1))? (FileItem)selection.get(0) : null);
				Activity activity = getActivity();
				
				if (activity instanceof ItemHandler)
					((ItemHandler)activity).handleItem(item);
			}
		}
		else
		{
			if (diskOverlay != null)
				diskOverlay.setCount(((state != SelectionState.Selected_None) && (count > 0))? Integer.valueOf(count) : null);
			
			// The listener is detached while the box is set, so the programmatic change does not
			// re-enter onCheckedChanged and select or deselect everything.
			selectAllBox.setOnCheckedChangeListener(null);
			selectAllBox.setState((state == SelectionState.Selected_All), (state == SelectionState.Selected_Partial));
			selectAllBox.setOnCheckedChangeListener(this);
			
			toolBar.setSelectionCount(count);
			if (state == SelectionState.Selected_None)
				toolBar.hideAnimated();
			else
				toolBar.showAnimated();
		}
	}
	
	@Override
	public final void onSearch(Serializable book, String paramxx, boolean isFile, boolean setLinks, int type)
	{
		// Type 1 edits the stored search parameters of the bookmark key given as a String. Type 0
		// runs a search. Other type values do nothing.
		if ((type == 1) && (book instanceof String) && ready.get())
		{
			TypedPreferences props = new TypedPreferences();
			
			props.put("book_key", book);
			props.put("search_parms_list", paramxx);
			executeWorker(OperationType.OP_FILE_EDIT_SPARM, props);
		}
		else if (type == 0)
		{
			if (fileContext != null)
			{
				// The query is saved as the last search even when the search itself cannot start.
				SortPreferences exp = fileContext.getExplorer();
				
				if (exp != null)
					exp.saveLastSearch(paramxx, setLinks);
			}
			
			if (ready.get() && !settings.isRunningNow())
			{
				SearchOptionsList protoParmz = SearchOptionsList.fromJsonText(paramxx);
				
				if (protoParmz != null)
				{
					FileItem orig = navigator.getCurrentDir();
					ItemList targets = fileAdapter.getSelectedItems();
					
					// With a non-empty selection and at least one option, a toast is shown and the
					// first option's matches is called on each selected item.
					if ((targets != null) && !targets.isEmpty() && !protoParmz.isEmpty())
					{
						Toasts.showToast(getActivity(), 2131297088, 2131297089, 2130837710);
						
						SearchOptions filter = (SearchOptions)protoParmz.firstElement();
						
						if (filter != null)
						{
							for (FileItem item : (Iterable<FileItem>)targets)
								filter.matches(item, null);
						}
					}
					
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_item", orig);
					props.put("search_parms_list", protoParmz);
					props.put("str_opening", getResources().getString(2131296767));
					props.put("str_entering", getResources().getString(2131296768));
					// File searches also pass the book item fetched from the tab.
					if (isFile)
						props.put("file_book", FileItem.itemOf(fileContext.tab.getItem("\ufdd0abs-book")));
					executeWorker(OperationType.OP_FILE_SEARCH, props);
				}
			}
		}
	}
	
	@Override
	public final void onItemSelected2(Object source, Object target, Object listing)
	{
		if (ready.get())
		{
			if ((target == listing) && (target instanceof ExplorerNode) && (source instanceof Boolean))
			{
				TypedPreferences props = new TypedPreferences();
				
				props.put("tree_node", target);
				props.put("expand_tree", source);
				executeWorker(OperationType.OP_FILE_TREE, props);
			}
			else
			{
				final ItemList listing2 = (ItemList)listing;
				final FileItem target2 = ((target instanceof FileItem) ? (FileItem)target : null);
				final FileItem target3 = ((listing2 != null) && (listing2.size() == 1) ? (FileItem)listing2.get(0) : null);
				
				if (source == FileOperation.FO_CLIPBOARD)
					ClipboardStore.copyToClipboard((A_Ambient)getActivity(), getPage(), fileContext.key, listing2);
				else if (source == FileOperation.FO_ADDBOOK)
				{
					ItemList bookAdd;
					
					// With no listing, the clicked item, or else the current folder, is bookmarked
					// alone.
					if ((listing2 == null) || listing2.isEmpty())
						bookAdd = new ItemList((target2 != null ? target2 : navigator.getCurrentDir()));
					else
						bookAdd = listing2;
					BookmarkLauncher.sendFileBookmarks((A_Ambient)getActivity(), getPage(), (BookmarkFile)bookButton.getTag(), bookAdd);
				}
				else if (source == FileOperation.FO_DELETE)
				{
					if ((listing2 != null) && !listing2.isEmpty())
					{
						TypedPreferences props = new TypedPreferences();
						
						props.put("file_listing", listing2);
						executeWorker(OperationType.OP_FILE_DELETE, props);
					}
				}
				else if (source == FileOperation.FO_RENAME)
				{
					if ((listing2 != null) && !listing2.isEmpty())
					{
						TypedPreferences props = new TypedPreferences();
						
						props.put("file_listing", listing2);
						executeWorker(OperationType.OP_FILE_RENAME, props);
					}
				}
				else if (source == FileOperation.FO_SPARMS)
				{
					// Search parameters are edited only when both extra flags are Boolean.TRUE and
					// the key string parses as a FileUri. The dialog reports back with request
					// code 1.
					if (target3.getExtra(57349) == Boolean.TRUE)
					{
						if (target3.getExtra(57350) == Boolean.TRUE)
						{
							final FileUri uri = FileUri.tryParse(target3.getKeyString());
							
							if (uri != null)
							{
								SearchDialog dialog = SearchDialog.newInstance(target3.getSourceName(), uri.uid, uri.fragment, FileItem.sha256Hex(uri.toString()), null);
								
								dialog.setTargetFragment(this, 1);
								dialog.showDialog(getFragmentManager());
							}
						}
					}
				}
				else if (source == FileOperation.FO_JUMPTO)
				{
					// A detached copy is used. A textual path is built only for linked-only items
					// that are neither containers nor inside an archive, and the goto operation
					// selects the item after arriving.
					FileItem item = ((target3 == null) ? null : target3.detach());
					
					if (item != null)
					{
						String path = null;
						
						if (item.isLinkedOnly() && !(item.isContainer()) && !(item.hasArchive()))
							path = item.getType().toString() + item.getAccess().getUidText() + '/' + item.getAccess().getLabel() + (item.getPathSegment());
						
						File local = item.getLocalFile();
						String uuid = item.getKeyString();
						TypedPreferences props = new TypedPreferences();
						
						props.put("file_uri", uuid);
						props.put("file_path", path);
						props.put("select_item", true);
						props.put("check_local", local);
						executeWorker(OperationType.OP_FILE_GOTO, props);
					}
				}
				else if (source == FileOperation.FO_OPENAS)
				{
					if (target3 != null)
						ItemActionDialog2.newInstance(target3, fileContext.key).showWithTarget(getFragmentManager(), this);
				}
				else if (source == FileOperation.FO_SETHOME)
				{
					// With no single target and not at home, the current folder becomes home.
					// Otherwise target3 is sent, which may be null.
					FileItem directMode = ((target3 == null) && !navigator.isAtHome() ? navigator.getCurrentDir() : target3);
					
					BookmarkLauncher.sendFileBookmarkHome((A_Ambient)getActivity(), getPage(), (BookmarkFile)homeButton.getTag(), directMode);
				}
				else if (source == FileOperation.FO_NEWFILE)
				{
					FileItem folder = (target2 != null ? target2 : navigator.getCurrentDir());
					
					try
					{
						// probe whether the folder accepts new files at all
						folder.createChild("dummy", null, null);
					}
					catch (Throwable thr)
					{
						// A CodedException shows the text resource named by its code. Any other
						// throwable shows its described message.
						MessageDialog.showDialog(getActivity(), 2131296968, ((thr instanceof CodedException) ? getResources().getText(((CodedException)thr).code) : ThrowableMessages.describeMessage(thr)), 2130837696, null);
						return;
					}
					
					CreateFileListener listener = new CreateFileListener(this, target2);
					InputDialogBuilder dialog = new InputDialogBuilder(getActivity());
					
					// The prompt text depends on whether the folder's access label is the
					// phone-book label.
					if ((folder != null) && "\ufdd0phone-book".equals(folder.getAccess().getLabel()))
						dialog.setMessage(2131296621);
					else
						dialog.setMessage(2131296620);
					dialog.setHint(2131296619);
					dialog.setDefaultText(2131296618);
					dialog.setTitle(2131296617);
					dialog.setIcon(2130837544);
					dialog.setListener(listener);
					dialog.show(this, 0);
				}
				else if (source == FileOperation.FO_NEWPATH)
				{
					try
					{
						FileItem folder = (target2 != null ? target2 : navigator.getCurrentDir());
						
						// probe whether the folder accepts new folders at all
						folder.openChild("dummy", null, null);
					}
					catch (Throwable thr)
					{
						MessageDialog.showDialog(getActivity(), 2131296969, ((thr instanceof CodedException) ? getResources().getText(((CodedException)thr).code) : ThrowableMessages.describeMessage(thr)), 2130837696, null);
						return;
					}
					
					CreatePathListener listener = new CreatePathListener(this, target2);
					InputDialogBuilder dialog = new InputDialogBuilder(getActivity());
					
					dialog.setMessage(2131296625);
					dialog.setHint(2131296624);
					dialog.setDefaultText(2131296623);
					dialog.setTitle(2131296622);
					dialog.setIcon(2130837545);
					dialog.setListener(listener);
					dialog.show(this, 0);
				}
				else if (source == FileOperation.FO_REFRESH)
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_item", target2);
					props.put("force_refresh", true);
					executeWorker(OperationType.OP_FILE_REFRESH, props);
				}
				else if (source == FileOperation.FO_COMPRESS)
				{
					// Compress and extract start only while no task is running on the page.
					if (!settings.isRunningNow())
						CompressPathResult.start(getActivity(), getPage(), listing2);
				}
				else if (source == FileOperation.FO_EXTRACT)
				{
					if (!settings.isRunningNow())
						ExtractPathResult.start(getActivity(), getPage(), listing2);
				}
				else if (source == FileOperation.FO_SHARE)
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_listing", listing2);
					executeWorker(OperationType.OP_FILE_SHARE, props);
				}
				else if (source == FileOperation.FO_INFO)
				{
					if ((listing2 != null) && !listing2.isEmpty())
					{
						TypedPreferences props = new TypedPreferences();
						
						props.put("file_listing", listing2);
						executeWorker(OperationType.OP_FILE_INFO, props);
					}
				}
				else if (source == FileOperation.FO_HIDE)
				{
					if ((listing2 != null) && !listing2.isEmpty())
					{
						TypedPreferences props = new TypedPreferences();
						
						props.put("file_listing", listing2);
						executeWorker(OperationType.OP_FILE_HIDDEN, props);
					}
				}
			}
		}
	}
	
	@Override
	public final boolean onMenuRequested(MenuRequest menu, Object context, Object data)
	{
		if (!ready.get())
			return (false);
		else if ((context == data) && (context instanceof ExplorerNode))
		{
			ExplorerNode node = (ExplorerNode)context;
			String treeHdr = getResources().getString(2131296978);
			
			// The header appends the node's full name, a fallback text when it has no item, or
			// another text for non-item nodes.
			treeHdr += (node.isItem()? (node.getItem() == null? getResources().getString(2131296511) : node.getItem().getFullName()) : getResources().getString(2131296493));
			menu.setSubtitle(treeHdr);
			menu.setIcon(2130837916);
			
			menu.addItem(Boolean.TRUE, 2130837551, 2131296981, 2131296979);
			menu.addItem(Boolean.FALSE, 2130837550, 2131296982, 2131296980);
			
			return (true);
		}
		else
		{
			FileItem target = ((context instanceof FileItem)? (FileItem)context : null);
			
			if (target == null)
				target = navigator.getCurrentDir();
			if (target == null)
				return (false);
			
			ItemList listing = (ItemList)data;
			// Selection operations need a non-empty listing outside pick mode. Single-item actions
			// also need exactly one item.
			boolean enabled1 = ((listing != null) && !listing.isEmpty() && !pickMode);
			boolean uniques1 = (enabled1 && (listing.size() == 1));
			
			FileItem target2 = (uniques1 ? (FileItem)listing.get(0) : null);
			
			if (enabled1)
			{
				if (uniques1)
					menu.setAction(iconProvider, fileContext.resources, target2);
				else
				{
					menu.setSubtitle(String.format(getResources().getString(2131296954), Integer.valueOf(listing.size())));
					menu.setIcon(2130837693);
				}
			}
			else
			{
				menu.setDefaultText();
				menu.setIcon(2130837790);
			}
			
			if (enabled1)
			{
				menu.addItem(FileOperation.FO_CLIPBOARD, 2130837520, 2131296955, 2131297007);
				menu.addItem(FileOperation.FO_ADDBOOK, 2130837519, 2131296956, 2131297008);
				menu.addItem(FileOperation.FO_DELETE, 2130837522, 2131296957, 2131297009);
				menu.addItem(FileOperation.FO_RENAME, 2130837526, 2131296958, 2131297010);
				menu.addItem(FileOperation.FO_COMPRESS, 2130837521, 2131296959, 2131297011);
				menu.addItem(FileOperation.FO_EXTRACT, 2130837523, 2131296960, 2131297012);
				menu.addItem(FileOperation.FO_SHARE, 2130837527, 2131296961, 2131297013);
				menu.addItem(FileOperation.FO_INFO, 2130837525, 2131296962, 2131297014);
				menu.addItem(FileOperation.FO_HIDE, 2130837524, 2131296963, 2131297015);
			}
			
			final Integer fileMsg, pathMsg;
			
			// For containers, the extra argument of each create entry is null unless the matching
			// flag bit is set. Non-containers always get a message id.
			if (target.getType().isContainer())
			{
				fileMsg = (target.hasFlagBit(61440) ? null : Integer.valueOf(2131296949));
				pathMsg = (target.hasFlagBit(61441) ? null : Integer.valueOf(2131296949));
			}
			else
			{
				fileMsg = Integer.valueOf(2131296951);
				pathMsg = Integer.valueOf(2131296951);
			}
			
			menu.addItem(FileOperation.FO_NEWFILE, 2130837544, 2131296968, 2131296975, fileMsg);
			menu.addItem(FileOperation.FO_NEWPATH, 2130837545, 2131296969, 2131296976, pathMsg);
			menu.addItem(FileOperation.FO_REFRESH, 2130837547, 2131296970, 2131296977);
			
			if (enabled1 && uniques1)
			{
				boolean folder = target2.getType().isContainer();
				// raw2 is the second flag, read only when the first flag is TRUE. The search
				// parameters entry gets a null extra argument only when raw2 is TRUE.
				Boolean raw2 = (target2.getExtra(57349) == Boolean.TRUE ? (Boolean)target2.getExtra(57350) : null);
				
				menu.addItem(FileOperation.FO_JUMPTO, 2130837541, 2131296965, 2131296972);
				menu.addItem(FileOperation.FO_OPENAS, 2130837546, 2131296966, 2131296973, (folder ? Integer.valueOf(2131296950) : null));
				menu.addItem(FileOperation.FO_SETHOME, 2130837549, 2131296967, 2131296974, (folder ? null : Integer.valueOf(2131296951)));
				menu.addItem(FileOperation.FO_SPARMS, 2130837796, 2131296964, 2131296971, (raw2 == Boolean.TRUE ? null : Integer.valueOf(2131296952)));
			}
			
			return (true);
		}
	}
	
	@Override
	public final boolean isReadOnly(boolean after)
	{
		if (super.isReadOnly(after))
			return (true);
		else if (ready.get())
		{
			if (isEnabled() == true && fileZoom.isZoomVisible())
			{
				fileZoom.hide();
				
				return (true);
			}
			else if (navigator.isAtHome())
			{
				if (settings.isRemote())
				{
					// While the remote session is still open the user is asked first. A closed
					// session releases its result and the page's fragment is replaced.
					if (!(fileContext.isClosed()))
						this.showHintDialog();
					else if (ready.get())
					{
						settings.releaseResult(false);
						
						Activity activity = getActivity();
						
						((A_Ambient)activity).replaceFragment(getPage());
					}
					
					return (true);
				}
			}
			else
			{
				executeWorker(OperationType.OP_FILE_LEAVE, null);
				
				return (true);
			}
		}
		
		return (false);
	}

	@Override
	public final boolean isDirty()
	{
		// When ready and idle, it toggles the tree pane with animation, hides the tree zoom when
		// hiding the pane, and returns true.
		if (ready.get() && !settings.isRunningNow())
		{
			boolean hide = splitView.isTreeShown();
			
			splitView.setTreeShown(!hide, true);
			if (hide)
				treeZoom.hide();
			
			return (true);
		}
		else
			return (super.isDirty());
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// 2748 is the request code of the manual sorting activity started from onClick. Its r_unc
		// result is broadcast to the fragments with command 8, which makes onPageResult re-read
		// the folder settings.
		if (requestCode == 2748 && (resultCode == Activity.RESULT_OK) && (data != null) && data.hasExtra("r_unc"))
		{
			Activity activity = getActivity();
			
			if (activity instanceof A_Ambient)
				((A_Ambient)activity).notifyFragments(8, data.getStringExtra("r_unc"), Boolean.FALSE);
		}
	}
	
	@Override
	public final void onAttach(Activity activity)
	{
		// The pick options are read here because onAttach runs before onCreate, which already
		// depends on pickMode.
		super.onAttach(activity);
		
		final Page page = getPage();
		
		if (page != null)
		{
			final JSONObject root = page.getParmsJson();
			
			pickFilter = root.optString("opt_file_pick_filter", null);
			pickFile = root.optBoolean("opt_file_pick_file", false);
			pickPath = root.optBoolean("opt_file_pick_path", false);
			pickMode = (pickFile || pickPath);
		}
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView == selectAllBox)
		{
			if (fileAdapter != null)
			{
				// Selecting or deselecting everything is followed by a data refresh. The hint
				// appears only when the list has items.
				if (isChecked)
					fileAdapter.selectAll();
				else
					fileAdapter.deselectAll();
				
				fileAdapter.notifyDataSetChanged();
				
				if (fileAdapter.getCount() > 0)
					HintDialogFragment.showHint(getActivity(), "hint_navbarcheck");
			}
		}
	}
	
	@Override
	public final void onClick(View v)
	{
		if (ready.get())
		{
			// The sorting activity receives the session key, the checked extensions and the list
			// row height. Its result returns through onActivityResult.
			if (v == sortButton)
			{
				Intent intent = new Intent(getActivity(), A_ManualSorting.class);
				
				intent.putExtra("i_cuid", fileContext.key);
				intent.putExtra("i_sext", fileAdapter.getChecked());
				intent.putExtra("i_zoom", fileView.viewFor(ViewMode.VM_LIST).getItemHeight());
				startActivityForResult(intent, 2748);
			}
			else if (v == bookButton)
			{
				HintDialogFragment.showHint(getActivity(), "hint_navbarbook");
				executeWorker(OperationType.OP_FILE_SHOW_BOOK, null);
			}
			else if (v == homeButton)
			{
				HintDialogFragment.showHint(getActivity(), "hint_navbarhome");
				executeWorker(OperationType.OP_FILE_HOME, null);
			}
			else if (v != null)
			{
				// Toolbar buttons are tagged with their FileOperation and act on the current
				// selection. Unlike the context menu path, these branches pass the selection
				// without an emptiness check.
				Object tag = v.getTag();
				
				if (tag == FileOperation.FO_CLIPBOARD)
					ClipboardStore.copyToClipboard((A_Ambient)getActivity(), getPage(), fileContext.key, fileAdapter.getSelectedItems());
				else if (tag == FileOperation.FO_ADDBOOK)
					BookmarkLauncher.sendFileBookmarks((A_Ambient)getActivity(), getPage(), (BookmarkFile)bookButton.getTag(), fileAdapter.getSelectedItems());
				else if (tag == FileOperation.FO_DELETE)
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_listing", fileAdapter.getSelectedItems());
					executeWorker(OperationType.OP_FILE_DELETE, props);
				}
				else if (tag == FileOperation.FO_RENAME)
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_listing", fileAdapter.getSelectedItems());
					executeWorker(OperationType.OP_FILE_RENAME, props);
				}
				else if (tag == FileOperation.FO_COMPRESS)
				{
					if (!settings.isRunningNow())
						CompressPathResult.start(getActivity(), getPage(), fileAdapter.getSelectedItems());
				}
				else if (tag == FileOperation.FO_EXTRACT)
				{
					if (!settings.isRunningNow())
						ExtractPathResult.start(getActivity(), getPage(), fileAdapter.getSelectedItems());
				}
				else if (tag == FileOperation.FO_SHARE)
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_listing", fileAdapter.getSelectedItems());
					executeWorker(OperationType.OP_FILE_SHARE, props);
				}
				else if (tag == FileOperation.FO_INFO)
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_listing", fileAdapter.getSelectedItems());
					executeWorker(OperationType.OP_FILE_INFO, props);
				}
				else if (tag == FileOperation.FO_HIDE)
				{
					TypedPreferences props = new TypedPreferences();
					
					props.put("file_listing", fileAdapter.getSelectedItems());
					executeWorker(OperationType.OP_FILE_HIDDEN, props);
				}
			}
		}
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Badges are created only outside pick mode. The menu code uses plain icons when they are
		// null.
		clipOverlay = (pickMode ? null : new SelectableBadgeDrawable());
		diskOverlay = (pickMode ? null : new RedBadgeDrawable());
		
		// Restores the filter tags and the popup-open flag written by onSaveInstanceState.
		if (pickFile && (savedInstanceState != null))
		{
			pickFilter = savedInstanceState.getString("state_file_fext");
			fextFlag = savedInstanceState.getBoolean("state_file_fextb", false);
		}
		
		Page page = getPage();
		
		if (page != null)
		{
			settings = (LoadablePage)page.getState();
			fileContext = settings.getCurrentResult();
			navigator = (fileContext == null ? null : fileContext.navigation);
		}
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// processed is true when a bar item may be shown or the filter popup must reopen. A
		// one-shot global layout listener then attaches long-click handlers after the action views
		// exist.
		boolean processed = false;
		
		if (ready.get() && isCurrentPage())
		{
			if (!(pickMode) && !ClipboardStore.getInstance().isClipboardEmpty())
			{
				if (clipOverlay != null)
				{
					clipOverlay.setSelected(ClipboardStore.getInstance().isPartiallySelected());
					clipOverlay.setCount(Integer.valueOf(ClipboardStore.getInstance().selectedCount()), false);
				}
				
				Drawable base = getResources().getDrawable(2130837785);
				Drawable over = (clipOverlay == null ? base : new LayerDrawable(new Drawable[] { base, clipOverlay }));
				
				// Each action-bar item uses group 2 and order position | 0x20, keeping the
				// configured order. Example: position 3 gives order 35. The clipboard item appears
				// only outside pick mode with a non-empty clipboard.
				clipboardMenuItem = menu.add(2, 19, positionOf(barStates, ActionBarButton.ABB_CLIP) | 0x20, 2131296485);
				clipboardMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				clipboardMenuItem.setIcon(over);
				processed = true;
			}
			else
			{
				clipboardMenuItem = null;
				processed = ((barStates != null) && barStates.containsValue(Boolean.TRUE));
			}
			
			if (pickFile)
			{
				// A pending filter popup also needs the layout pass, so the pick item can serve as
				// its anchor.
				processed |= fextFlag;
				pickMenuItem = menu.add(1, 23, 16, 2131296939);
				pickMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				pickMenuItem.setIcon(2130837791);
			}
			
			if (!(pickMode))
			{
				if ((barStates != null) && (barStates.get(ActionBarButton.ABB_SORT) == Boolean.TRUE))
				{
					sortMenuItem = menu.add(2, 16, positionOf(barStates, ActionBarButton.ABB_SORT) | 0x20, 2131296933);
					sortMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					updateIcons(currentState, false);
				}
				else
					sortMenuItem = null;
				
				if ((barStates != null) && (barStates.get(ActionBarButton.ABB_BOOK) == Boolean.TRUE))
				{
					bookMenuItem = menu.add(2, 17, positionOf(barStates, ActionBarButton.ABB_BOOK) | 0x20, 2131296934);
					bookMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					bookMenuItem.setIcon(2130837800);
				}
				else
					bookMenuItem = null;
				
				if ((barStates != null) && (barStates.get(ActionBarButton.ABB_HOME) == Boolean.TRUE))
				{
					homeMenuItem = menu.add(2, 18, positionOf(barStates, ActionBarButton.ABB_HOME) | 0x20, 2131296935);
					homeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					homeMenuItem.setIcon(2130837803);
				}
				else
					homeMenuItem = null;
			}
			
			if ((barStates != null) && (barStates.get(ActionBarButton.ABB_DISK) == Boolean.TRUE))
			{
				Drawable base = getResources().getDrawable(2130837788);
				Drawable over = (diskOverlay == null ? base : new LayerDrawable(new Drawable[] { base, diskOverlay }));
				
				diskMenuItem = menu.add(2, 20, positionOf(barStates, ActionBarButton.ABB_DISK) | 0x20, 2131296936);
				diskMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				diskMenuItem.setIcon(over);
			}
			else
				diskMenuItem = null;
			
			if (!(pickMode))
			{
				if ((barStates != null) && (barStates.get(ActionBarButton.ABB_FIND) == Boolean.TRUE))
				{
					findMenuItem = menu.add(2, 21, positionOf(barStates, ActionBarButton.ABB_FIND) | 0x20, 2131296937);
					findMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					findMenuItem.setIcon(2130837794);
				}
				else
					findMenuItem = null;
				
				if ((barStates != null) && (barStates.get(ActionBarButton.ABB_VIEW) == Boolean.TRUE))
				{
					viewMenuItem = menu.add(2, 22, positionOf(barStates, ActionBarButton.ABB_VIEW) | 0x20, 2131296938);
					viewMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					viewMenuItem.setIcon(viewIconId());
				}
				else
					viewMenuItem = null;
			}
			
			if ((barStates != null) && (barStates.get(ActionBarButton.ABB_BACK) == Boolean.TRUE))
			{
				final DisplayMetrics metrics = getResources().getDisplayMetrics();
				
				// only on screens at least 600dp wide
				if ((metrics.widthPixels / metrics.density) >= 600.0f)
				{
					// On a remote page at its home folder, the item gets a different label and
					// icon, because onOptionsItemSelected then asks to disconnect instead of
					// leaving.
					boolean bauto = (settings.isRemote() && navigator.isAtHome());
					
					backMenuItem = menu.add(2, 24, positionOf(barStates, ActionBarButton.ABB_BACK) | 0x20, (bauto == true ? 2131296941 : 2131296940));
					backMenuItem.setIcon((bauto == true ? 2130837797 : 2130837782));
					backMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
			else
				backMenuItem = null;
		}
		
		if (processed != false)
			getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Saved state takes precedence over the creation arguments as the source for restoring.
		Bundle args = (savedInstanceState == null ? getArguments() : savedInstanceState);
		
		View view = inflater.inflate(2130903096, container, false);
		
		fileZoom = (ZoomController)view.findViewById(2131231021);
		treeZoom = (ZoomController)view.findViewById(2131231020);
		navigationBar = (NavigationBar)view.findViewById(2131231015);
		toolBar = (ToolBar)view.findViewById(2131231016);
		splitView = (SplitView)view.findViewById(2131231017);
		fileView = (XFileView)view.findViewById(2131231019);
		treeView = (TFileView)view.findViewById(2131231018);
		
		if (splitView != null)
			splitView.setReversed(Preferences.getBoolean(container.getContext(), "cfg_tree_direction", false));
		
		selectAllBox = navigationBar.getSelectAllBox();
		spinner = navigationBar.getHistorySpinner();
		breadCrumb = navigationBar.getBreadCrumb();
		sortButton = navigationBar.getMenuButton();
		bookButton = navigationBar.getReloadButton();
		homeButton = navigationBar.getUpButton();
		
		if (pickMode)
			selectAllBox.setVisibility(View.GONE);
		
		// Bar configuration and the toolbar are set up before the session check, so the bars are
		// configured even when the page is not ready.
		loadBarConfigs();
		updateNavBar();
		updateToolBar();
		
		if ((fileContext != null) && (navigator != null))
		{
			fileContext.key.getUuid();
			iconProvider = new ItemThumbnails(container.getContext());
			fileContext.resources.addListener(fileView);
			pathAdapter = new PathListAdapter(container.getContext(), iconProvider, navigator);
			breadCrumb.setAdapter(pathAdapter);
			spinner.setAdapter(pathAdapter);
			
			currentState = fetchState();
			
			// The list adapter receives the filter tags, the folder's checked extensions and the
			// page's stored selection, and is disabled for selection in pick mode.
			fileAdapter = new FileSelectionAdapter(fileView, iconProvider, navigator.getCurrentDir(), navigator.getRootList(), pickFilter, fileContext.resources, (currentState == null ? null : currentState.optsFileExt), this, settings.selectedItems);
			fileView.setDragEnabled(new FileListScrollListener(this, fileView, fileZoom, fileAdapter), true);
			fileAdapter.setEnabledState(!(pickMode));
			fileZoom.bind(fileView, fileAdapter);
			fileView.setAdapter(fileAdapter);
			
			treeAdapter = new FileExplorerAdapter(treeView, iconProvider, navigator.getBreadcrumbs(), navigator.getFileExplorer());
			treeView.setDragEnabled(new FileListScrollListener(this, treeView, treeZoom, treeAdapter), true);
			treeZoom.bind(treeView, treeAdapter);
			treeView.setAdapter(treeAdapter);
			
			// Zoom strings and the split position are per page. The split values use
			// orientation-specific keys, with defaults of 0 and tree shown.
			if (preferences != null)
			{
				if (fileView != null)
				{
					final String path0 = preferences.getString("pref_file_zoom", null);
					
					fileView.matchesFilter(path0);
				}
				if (treeView != null)
				{
					final String path1 = preferences.getString("pref_tree_zoom", null);
					
					treeView.matchesFilter(path1);
				}
				if (splitView != null)
				{
					final float position = preferences.getFloat(getOrientationKey("pref_split_perc"), 0.0f);
					
					splitView.setPosition(position);
					
					final boolean shown = preferences.getBoolean(getOrientationKey("pref_split_show"), true);
					
					splitView.setTreeShown(shown, false);
				}
			}
			
			if (args != null)
			{
				// Selection and scroll are restored only when the saved hash equals the current
				// folder's, so they never land in a different folder.
				if (navigator.getCurrentDir().getUriHash().equals(args.getString("state_last_hash", "")))
				{
					treeAdapter.restoreState(args);
					fileAdapter.restoreState(args);
					fileView.selectPosition(args.getInt("state_file_index", -1));
				}
				if (args.containsKey("state_file_state"))
				{
					stateStack.clear();
					stateStack.addAll((Collection)args.getSerializable("state_file_state"));
				}
				if (args.containsKey("state_tree_state"))
					treeView.onRestoreInstanceState(args.getParcelable("state_tree_state"));
				fileZoom.restoreState(args, "state_file_ozoom");
				if (splitView.isTreeShown())
					treeZoom.restoreState(args, "state_tree_ozoom");
				breadCrumb.restoreState(args);
				spinner.setClickPending(args.getBoolean("state_spinner_open", false));
			}

			FileItem book = FileItem.itemOf(fileContext.tab.getItem("\ufdd0abs-book"));
			
			// The same book item is stored on both buttons. The handlers read it back through
			// getTag.
			bookButton.setTag(book);
			homeButton.setTag(book);
			
			fileView.setOnItemClickListener(this);
			treeView.setOnItemClickListener(this);
			treeView.setOnItemLongClickListener(this);
			sortButton.setOnClickListener(this);
			bookButton.setOnClickListener(this);
			homeButton.setOnClickListener(this);
			sortButton.setOnLongClickListener(this);
			bookButton.setOnLongClickListener(this);
			homeButton.setOnLongClickListener(this);
			selectAllBox.setOnLongClickListener(this);
			selectAllBox.setOnCheckedChangeListener(this);
			spinner.setOnItemSelectedListener(this);
			breadCrumb.setClickListener(this);
			
			if (!(pickMode))
			{
				// List and grid children are found by view-mode ordinal. The child right after the
				// last mode gets a tag drop handler. No drop targets are set in pick mode.
				fileView.getChildAt(ViewMode.VM_LIST.ordinal()).setOnDragListener(new ListDragHandler(getPage()));
				fileView.getChildAt(ViewMode.VM_GRID.ordinal()).setOnDragListener(new ListDragHandler(getPage()));
				fileView.getChildAt(ViewMode.values().length).setOnDragListener(new TagDragHandler(getPage()));
				breadCrumb.setOnDragListener(new TagDragHandler(getPage()));
				bookButton.setOnDragListener(new BookmarkDragHandler(getPage()));
				homeButton.setOnDragListener(new ItemTransferHandler(getPage()));
				treeView.setOnDragListener(new ListDragHandler(getPage()));
			}
		}
		
		// Everything above must run before ready is set, because other handlers assume the
		// adapters and views exist once it is true.
		ready.set((settings != null) && (fileContext != null) && (navigator != null));
		
		if ((currentState != null) && ready.get() && !settings.isRunningNow())
		{
			fileView.setViewMode(currentState.viewMode);
			updateIcons(currentState, true);
		}
		
		refreshViews();
		
		return (view);
	}
	
	@Override
	public final void onDestroyOptionsMenu()
	{
		sortMenuItem = null;
		bookMenuItem = null;
		homeMenuItem = null;
		clipboardMenuItem = null;
		diskMenuItem = null;
		findMenuItem = null;
		viewMenuItem = null;
		pickMenuItem = null;
		backMenuItem = null;
		
		super.onDestroyOptionsMenu();
	}
	
	@Override
	public final void onDestroyView()
	{
		// The list view is removed from the resource listeners before the view is torn down,
		// balancing the addListener in onCreateView.
		if (fileContext != null)
			fileContext.resources.removeListener(fileView);
		
		super.onDestroyView();
		
		ready.set(false);
	}
	
	@Override
	public final void onDismiss()
	{
		if (filterPopup != null)
		{
			pickFilter = filterPopup.getTagsString();
			
			if (ready.get())
			{
				fileAdapter.setFilter(pickFilter);
				fileAdapter.setItems(navigator.getCurrentDir(), navigator.getRootList());
				fileAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public final void onDismiss(PopupMenu popup)
	{
		testMenuItem = null;
		treeDirMenuItem = null;
		optionOneMenuItem = null;
		optionTwoMenuItem = null;
		optionThreeMenuItem = null;
		optionFourMenuItem = null;
		
		super.onDismiss(popup);
	}
	
	@Override
	public final boolean onDrag(View v, DragEvent e)
	{
		int action = e.getAction();
		
		if (action == DragEvent.ACTION_DRAG_STARTED)
		{
			DragFeedback drag = DragFeedback.fromAmbient(getActivity());
			
			if (drag != null)
				drag.show();
		}
		
		if (action == DragEvent.ACTION_DRAG_ENDED)
		{
			// On drop or cancel the toolbar shows the real selection count again and hides when
			// nothing is selected. Then the temporary listener is removed.
			int selectionCount = fileAdapter.getSelectedCount();
			
			toolBar.setSelectionCount(selectionCount);
			if (selectionCount <= 0)
				toolBar.hideAnimated();
			
			DragFeedback drag = DragFeedback.fromAmbient(getActivity());
			
			if (drag != null)
				drag.hide();
			getActivity().findViewById(android.R.id.home).setOnDragListener(null);
		}
		
		return (false);
	}
	
	@Override
	public final void onGlobalLayout()
	{
		try
		{
			getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			ArrayList layParams = new ArrayList();
			
			if (!(pickMode))
			{
				layParams.add(Integer.valueOf(20));
				if (!ClipboardStore.getInstance().isClipboardEmpty())
					layParams.add(Integer.valueOf(19));
			}
			
			if ((barStates != null) && (barStates.get(ActionBarButton.ABB_BOOK) == Boolean.TRUE))
				layParams.add(Integer.valueOf(17));
			if ((barStates != null) && (barStates.get(ActionBarButton.ABB_HOME) == Boolean.TRUE))
				layParams.add(Integer.valueOf(18));
			setLongClickListeners(layParams, this);
			
			if (pickFile && fextFlag)
			{
				View view = getActivity().findViewById(23);
				
				if (view != null)
					showFilterPopup(view);
				
				fextFlag = false;
			}
		}
		catch (Throwable thr)
		{
			;
		}
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View item, int position, long id)
	{
		if (ready.get() && (parent != null) && (item != null) && !settings.isRunningNow())
		{
			Object tag = item.getTag();
			
			if (parent == treeView && tag instanceof ExplorerNode)
			{
				ExplorerNode node = (ExplorerNode)tag;
				FileItem node2 = node.getItem();
				TypedPreferences props = new TypedPreferences();
				
				props.put("tree_node", node);
				props.put("file_item", node2);
				if (node2 == null)
					props.put("force_refresh", true);
				
				if ((position != -1) && (id != -1) && (node2 != null))
					executeWorker(OperationType.OP_FILE_GOTO, props);
				else
					executeWorker(OperationType.OP_FILE_TREE, props);
			}
			else
			{
				FileItem selItem = (FileItem)tag;
				
				if (selItem != null)
				{
					if (selItem.getType().isContainer())
					{
						TypedPreferences props = new TypedPreferences();
						
						props.put("file_item", selItem);
						// The type decides that the item is a container. Its own isContainer then
						// chooses between refreshing and entering.
						executeWorker((selItem.isContainer() ? OperationType.OP_FILE_REFRESH : OperationType.OP_FILE_ENTER), props);
					}
					else if (selItem.getType() == ItemType.IT_FILE)
					{
						// In file-pick mode a click selects only this file. Others are cleared
						// unless the clicked file is already selected.
						if (pickFile)
						{
							if (!fileAdapter.isSelected(selItem))
								fileAdapter.deselectAll();
							if (fileAdapter.toggleItem(selItem, Boolean.TRUE))
								fileAdapter.notifyDataSetChanged();
						}
						else
							this.onSelected(selItem, null, null, selItem.getSourceType());
					}
				}
			}
		}
	}
	
	@Override
	public final boolean onItemLongClick(AdapterView parent, View item, int position, long id)
	{
		if (ready.get() && (parent != null) && (item != null) && !settings.isRunningNow())
		{
			Object tag = item.getTag();
			
			if (parent == treeView && tag instanceof ExplorerNode)
			{
				ExplorerNode node = (ExplorerNode)tag;
				FileItem node2 = node.getItem();
				
				// Only the synthetic long press with position and id both -1 opens the node menu.
				// Any tree node press is consumed.
				if ((position == -1) && (id == -1) && (node2 != null))
					MenuRequest.show(this, "treenode", node, node);
				
				return (true);
			}
		}
		
		return (false);
	}
	
	@Override
	public final void onItemSelected(AdapterView parent, View item, int position, long id)
	{
		if (ready.get() && (parent != null) && !settings.isRunningNow())
		{
			FileItem selItem = pathAdapter.getItemAt(position);
			
			if ((item != null) && (selItem != null) && (selItem != navigator.getCurrentDir()))
			{
				TypedPreferences props = new TypedPreferences();
				
				props.put("file_item", selItem);
				executeWorker(OperationType.OP_FILE_BACKTO, props);
			}
			else if ((item == null) && (position == -1) && (id == -1))
			{
				GotoListener listener = new GotoListener(this);
				ClipboardManager clipboard = (ClipboardManager)(getActivity().getSystemService(Context.CLIPBOARD_SERVICE));
				String text = null;
				
				// prefill the address with the clipboard text or uri, if any
				if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
				{
					ClipData.Item data = clipboard.getPrimaryClip().getItemAt(0);
					
					if (data != null)
					{
						if ((text = (String)((data.getText() == null ? null : data.getText().toString()))) == null)
						{
							Uri uri = data.getUri();
							
							if (uri != null)
								text = uri.toString();
						}
					}
				}
				
				InputDialogBuilder dialog = new InputDialogBuilder(getActivity());
				
				dialog.setDefaultText(2131296667);
				dialog.setTitle(2131296666);
				dialog.setHint(2131296668);
				dialog.setIcon(2130837695);
				dialog.setText(text);
				dialog.setDefaultText((String)null);
				dialog.setListener(listener);
				dialog.setCancelable(false);
				dialog.show(this, 0);
			}
		}
	}
	
	@Override
	public final void onNothingSelected(AdapterView parent)
	{
		;
	}
	
	@Override
	public final boolean onLongClick(View v)
	{
		boolean result = false;
		
		if ((v == selectAllBox) && (fileAdapter != null))
		{
			fileAdapter.invertSelection();
			fileAdapter.notifyDataSetChanged();
			result = true;
		}
		else
		{
			if (ready.get())
			{
				// Book button, or its action view: runs the bookmark task on the page state with
				// the book and the current folder.
				if ((v == bookButton) || (isMenuItemInView(bookMenuItem, v)))
				{
					A_Ambient activity = (A_Ambient)getActivity();
					final Page page = getPage();
					final BookmarkFile target = (BookmarkFile)bookButton.getTag();
					final FileItem dir = navigator.getCurrentDir();
					
					if (activity != null && page != null && target != null && dir != null)
					{
						TypedPreferences props = new TypedPreferences();
						
						props.put("file_item", target);
						props.put("file_listing", dir);
						page.getState().runTask(activity.getDelegate(), OperationType.OP_FILE_BOOKMARKS, props);
					}
					
					HintDialogFragment.showHint(getActivity(), "hint_navbarbook");
					
					return (true);
				}
				if ((v == homeButton) || (isMenuItemInView(homeMenuItem, v)))
				{
					FileItem directMode = (navigator.isAtHome() ? null : navigator.getCurrentDir());
					
					BookmarkLauncher.sendFileBookmarkHome((A_Ambient)getActivity(), getPage(), (BookmarkFile)homeButton.getTag(), directMode);
					HintDialogFragment.showHint(getActivity(), "hint_navbarhome");
					return (true);
				}
				
				final ClipboardStore clip = ClipboardStore.getInstance();
				
				// Clipboard long press drags its selected, or all, items from the clipboard's own
				// page and connection. The disk item drags the current selection with this folder
				// as target.
				if (!(clip.isClipboardEmpty()) && (isMenuItemInView(clipboardMenuItem, v)))
				{
					startDragging(v, clip.getController(), clip.getConnection(), null, clip.getSelectedOrAll());
					return (true);
				}
				if (fileAdapter.hasSelection() && (isMenuItemInView(diskMenuItem, v)))
				{
					startDragging(v, getPage(), fileContext.key, navigator.getCurrentDir(), fileAdapter.getSelectedItems());
					return (true);
				}
			}
			
			// Other views get their own long-click handling, or that of a view stored in their
			// tag.
			if (v instanceof View.OnLongClickListener)
				result = ((View.OnLongClickListener)v).onLongClick(v);
			else if ((v != null) && (v.getTag() instanceof View))
			{
				v = (View)v.getTag();
				
				if (v instanceof View.OnLongClickListener)
					result = ((View.OnLongClickListener)v).onLongClick(v);
			}
		}
		
		return (result);
	}
	
	@Override
	public final boolean onMenuItemClick(MenuItem item)
	{
		if (ready.get())
		{
			if (testMenuItem != null && item == testMenuItem && item.getItemId() == 48)
			{
				this.showHintDialog();
				
				return (true);
			}
			
			if (treeDirMenuItem != null && item == treeDirMenuItem && item.getItemId() == 49)
			{
				// Lists the tab root, a search folder over it and an archive view of the tab, and
				// passes them to the rename operation with no_refresh.
				FileItem rpath = FileItem.itemOf(fileContext.tab);
				FileItem search = FileItem.itemOf(new SearchFolder(rpath, null, null));
				FileItem dbase = FileItem.itemOf(new ArchiveAccess(fileContext.tab));
				ItemList list = new ItemList();
				
				list.add(rpath);
				list.add(search);
				list.add(dbase);
				
				TypedPreferences props = new TypedPreferences();
				
				props.put("no_refresh", true);
				props.put("file_listing", list);
				executeWorker(OperationType.OP_FILE_RENAME, props);
				
				return (true);
			}
			
			if (optionOneMenuItem != null && item == optionOneMenuItem && item.getItemId() == 50)
			{
				if (!(settings.isRunningNow()))
				{
					boolean show = !(splitView.isTreeShown());
					
					splitView.setTreeShown(show, true);
					if (!show)
						treeZoom.hide();
				}
				
				return (true);
			}
			
			FileSystemOps what = fileContext.getTabContent();
			SortPreferences exp = fileContext.getExplorer();
			
			if (exp != null)
			{
				if (optionTwoMenuItem != null && item == optionTwoMenuItem && item.getItemId() == 51)
				{
					// Each option flips the setting relative to the state shown as checked.
					// Example: unchecked canWrite sets parse links true.
					exp.setParseLinks(!(what.canWrite()));
					
					return (true);
				}
				
				if (optionThreeMenuItem != null && item == optionThreeMenuItem && item.getItemId() == 52)
				{
					boolean generate = !(what.canRead());
					
					// The thumbnail loader is started or cancelled only when the setting actually
					// changed and no task runs.
					if (exp.setGenerateThumb(generate) && !(settings.isRunningNow()))
					{
						if (!generate && (fileContext.resources.isRunning()))
							fileContext.resources.cancel();
						
						if (generate && !(fileContext.resources.isRunning()))
							fileContext.resources.start(this.navigator.getRootList());
					}
					
					return (true);
				}
				
				if (optionFourMenuItem != null && item == optionFourMenuItem && item.getItemId() == 53)
				{
					exp.setAnimatedThumb(!(what.isOpen()));
					
					return (true);
				}
			}
		}

		return (super.onMenuItemClick(item));
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		if (ready.get() && isCurrentPage())
		{
			if (sortMenuItem != null && item == sortMenuItem)
			{
				disableMenuItem(item);
				this.onClick(sortButton);
				return (true);
			}
			
			if (bookMenuItem != null && item == bookMenuItem)
			{
				disableMenuItem(item);
				this.onClick(bookButton);
				return (true);
			}
			
			if (homeMenuItem != null && item == homeMenuItem)
			{
				disableMenuItem(item);
				this.onClick(homeButton);
				return (true);
			}
			
			if (item == clipboardMenuItem && item.getItemId() == 19)
			{
				disableMenuItem(item);
				
				if (!settings.isRunningNow())
				{
					final CopyMoveDialog dialog = CopyMoveDialog.newInstance(fileView.viewFor(ViewMode.VM_LIST).getItemHeight(), getPage(), fileContext.navigation.getCurrentDir());
					
					// Request code 291 routes the copy or move dialog's result back to this
					// fragment.
					dialog.setTargetFragment(this, 291);
					dialog.showDialog(getFragmentManager());
				}
				
				return (true);
			}
			
			if (item == diskMenuItem && item.getItemId() == 20)
			{
				disableMenuItem(item);
				if (!(settings.isRunningNow()))
					MenuRequest.show(this, "pagefile", null, fileAdapter.getSelectedItems());
				
				return (true);
			}
			
			if (item == findMenuItem && item.getItemId() == 21)
			{
				disableMenuItem(item);
				if (!(settings.isRunningNow()))
				{
					LastSearch ls = (fileContext.hasExplorer() ? fileContext.getExplorer().getLastSearch() : null);
					String query = (ls == null? null : ls.query);
					Boolean badVersion = (ls == null? null : ls.lastBadVersion);
					SearchDialog dialog = SearchDialog.newInstance(null, fileContext.key.getUuid(), query, null, badVersion);
					
					dialog.setTargetFragment(FileBrowserFragment.this, 0);
					dialog.showDialog(getFragmentManager());
				}
				
				return (true);
			}
			
			if (item == viewMenuItem && item.getItemId() == 22)
			{
				disableMenuItem(item);
				if (!(settings.isRunningNow()))
				{
					FileItem currentItem = navigator.getCurrentDir();
					
					if (currentItem != null)
					{
						String location = currentItem.getLocation(Boolean.FALSE);
						ViewSettingsDialog dialog = ViewSettingsDialog.newInstance(getPageId(), location);
						
						dialog.showDialog(getFragmentManager());
					}
				}
				
				return (true);
			}
			
			if (item == pickMenuItem && item.getItemId() == 23)
			{
				disableMenuItem(item);
				if (!(settings.isRunningNow()))
					showFilterPopup(null);
				
				return (true);
			}
			
			if (item == backMenuItem && item.getItemId() == 24)
			{
				disableMenuItem(item);
				
				if (settings.isRemote() && navigator.isAtHome())
					showHintDialog();
				else
					executeWorker(OperationType.OP_FILE_LEAVE, null);
				
				return (true);
			}
		}
		
		return (super.onOptionsItemSelected(item));
	}
	
	@Override
	public final void onPrepareOptionsMenu(Menu menu)
	{
		if (ready.get() && isCurrentPage())
		{
			// Everything is disabled while a task runs. Find also needs a non-root folder, and
			// disk and view need a non-virtual folder. Back stays enabled at home only on remote
			// pages, where it offers to disconnect.
			boolean waiting = settings.isRunningNow();
			boolean isRoot = navigator.isAtRoot();
			boolean isSys = ((navigator.getCurrentDir() != null) && navigator.getCurrentDir().isVirtual());
			boolean isRoot2 = navigator.isAtHome();
			boolean enabled = !waiting;
			
			boolean enable1 = !(isRoot);
			boolean enable2 = !(isSys);
			boolean enable3 = !(isRoot2);
			
			if (sortMenuItem != null)
				sortMenuItem.setEnabled(enabled);
			if (bookMenuItem != null)
				bookMenuItem.setEnabled(enabled);
			if (homeMenuItem != null)
				homeMenuItem.setEnabled(enabled);
			if (clipboardMenuItem != null)
				clipboardMenuItem.setEnabled(enabled);
			if (diskMenuItem != null)
				diskMenuItem.setEnabled(enabled && enable2);
			if (findMenuItem != null)
				findMenuItem.setEnabled(enabled && enable1);
			if (viewMenuItem != null)
				viewMenuItem.setEnabled(enabled && enable2);
			if (pickMenuItem != null)
				pickMenuItem.setEnabled(enabled);
			if (backMenuItem != null)
				backMenuItem.setEnabled(enabled && (enable3 || settings.isRemote()));
		}
		
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		if (preferences != null)
		{
			try
			{
				// endTransaction runs in finally, so the transaction is closed even if a put
				// throws.
				preferences.beginTransaction();
				if (fileView != null)
					preferences.putString("pref_file_zoom", fileView.getCurrentPath());
				if (treeView != null)
					preferences.putString("pref_tree_zoom", treeView.getCurrentPath());
				if (splitView != null)
				{
					preferences.putBoolean(getOrientationKey("pref_split_show"), splitView.isTreeShown());
					preferences.putFloat(getOrientationKey("pref_split_perc"), splitView.getPosition());
				}
			}
			finally
			{
				preferences.endTransaction();
			}
		}
		
		// Adapter, zoom, stack and scroll state are saved only when the page is ready. The folder
		// hash lets onCreateView reject them for a different folder.
		if (ready.get() && settings.isReady())
		{
			fileAdapter.saveState(outState);
			treeAdapter.saveState(outState);
			breadCrumb.saveState(outState);
			fileZoom.saveState(outState, "state_file_ozoom");
			treeZoom.saveState(outState, "state_tree_ozoom");
			outState.putSerializable("state_file_state", stateStack);
			outState.putBoolean("state_spinner_open", spinner.isPopupShowing());
			outState.putInt("state_file_index", fileView.getFirstVisiblePosition());
			outState.putString("state_last_hash", navigator.getCurrentDir().getUriHash());
			// The tree view's own state is stored only when the fragment is being removed.
			if (isRemoving())
				outState.putParcelable("state_tree_state", treeView.onSaveInstanceState());
		}
		
		if (pickFile)
		{
			// While the popup exists, its live tags and showing state are saved, so onCreate and
			// onGlobalLayout can reopen it.
			outState.putString("state_file_fext", (filterPopup == null ? pickFilter : filterPopup.getTagsString()));
			outState.putBoolean("state_file_fextb", (filterPopup == null ? fextFlag : filterPopup.isShowing()));
		}
		
		super.onSaveInstanceState(outState);
	}
}

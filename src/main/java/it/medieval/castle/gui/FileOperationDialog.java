/*
 * Base for the pending-transfer dialogs: a header with icon, title and a toggle that shows or
 * hides a zoomable file list, plus the item's thumbnail and copy and move buttons. The transfer
 * objects are not put into the fragment arguments; createArguments stores a PendingTransfer in a
 * static registry under a random long code and puts only that code, and an optional zoom, in the
 * Bundle. onCreate reads the code back, registers the live dialog under it and finds the browser
 * session, onCreateDialog builds the views from the transfer, and onDismiss removes both registry
 * entries. Copy or move sends an OP_FILE_TRANSFER task to the pages involved and closes the dialog
 * if it was accepted.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.model.ServiceChannel;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.gui.file_explorer.SelectionListener;
import it.medieval.castle.gui.file_explorer.SelectionState;
import it.medieval.castle.gui.file_explorer.XFileViewList;
import it.medieval.castle.gui.file_explorer.ZoomScaleListener;
import it.medieval.castle.gui.file_explorer.widget.ZoomController;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.widget.ThumbView;
import it.medieval.castle.gui.widget.TristateCheckBox;
import it.medieval.castle.gui.worker.OperationType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public abstract class FileOperationDialog extends SafeDialogFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, 
	CompoundButton.OnCheckedChangeListener, SelectionListener {
	
	/**
	 * Both maps are keyed by the argument code and guarded by synchronizing on the map itself. A
	 * null value in dialogsByCode marks a code reserved by newArgCode whose dialog has not yet run
	 * onCreate.
	 */
	private static final HashMap dialogsByCode = new HashMap();
	private static final HashMap transfersByCode = new HashMap();
	
	private View rootView;
	private ToggleButton toggle;
	private LinearLayout buttonBar;
	private View moveButton;
	private View copyButton;
	private View tintView;
	private ThumbView thumbView;
	private TextView titleView;
	private FrameLayout listContainer;
	private ZoomController zoomController;
	/**
	 * Read from the arguments in onCreate; 0 means no code was found.
	 */
	private long argCode;
	/**
	 * Found from the transfer's storage in onCreate; when that lookup fails the dialog is closed
	 * unbuilt and onCreateDialog is not reached.
	 */
	private BrowserSession sessionStore;
	private ThumbManager fileViewBinder;

	protected ThumbRowHolder header;
	protected View optionsButton;
	protected TristateCheckBox selectAllBox;
	protected XFileViewList fileList;
	protected FileSelectionAdapter adapter;
	
	/**
	 * The code is reserved in dialogsByCode before the transfer is stored, so no other caller can
	 * draw the same code in between. A null zoom leaves arg_zoom out, which onCreateDialog reads
	 * as -1 and keeps the default item spacing.
	 */
	protected static final Bundle createArguments(Float zoom, Page firstFolder, FileItem fileItem, Page secondFolder, ServiceChannel storage, ItemList listing) {
		final PendingTransfer transfer = new PendingTransfer(firstFolder, fileItem, secondFolder, storage, listing);
		final long argCode = newArgCode();
		// store the args
		synchronized (transfersByCode) {
			transfersByCode.put(argCode, transfer);
		}
		// argument bundle
		final Bundle args = new Bundle();
		args.putLong("arg_code", argCode);
		if (zoom != null)
			args.putFloat("arg_zoom", zoom);
		return args;
	}
	
	private static final FileOperationDialog findDialog(long argCode) {
		FileOperationDialog dialog;
		synchronized (dialogsByCode) {
			dialog = (FileOperationDialog)dialogsByCode.get(argCode);
		}
		return dialog;
	}
	
	private static final PendingTransfer findTransfer(long argCode) {
		PendingTransfer transfer;
		synchronized (transfersByCode) {
			transfer = (PendingTransfer)transfersByCode.get(argCode);
		}
		return transfer;
	}
	
	// reserves a non-zero code not yet in use
	private static final long newArgCode() {
		final Random random = new Random();
		long argCode;
		synchronized (dialogsByCode) {
			do {
				argCode = random.nextLong();
			} while ((argCode == 0L) || dialogsByCode.containsKey(argCode));
			// A key mapped to null still counts for containsKey, so the code stays reserved until
			// onDismiss removes it.
			dialogsByCode.put(argCode, null);
		}
		return argCode;
	}
	
	/**
	 * Returns what onCreate last registered under this code, which after a recreation is the new
	 * fragment rather than this object; null once dismissed or while only reserved.
	 */
	protected final FileOperationDialog getCurrentDialog() {
		return findDialog(argCode);
	}
	
	protected final PendingTransfer getCurrentTransfer() {
		return findTransfer(argCode);
	}
	
	protected abstract int getTitleResId();
	
	protected abstract Drawable getIconDrawable();
	
	/**
	 * Returning null turns off the adapter's per-item checkboxes in onCreateDialog; a set turns
	 * them on.
	 */
	protected abstract HashSet getSelectedItems();
	
	/**
	 * The listing handed to the transfer task when copy or move is pressed.
	 */
	protected abstract ItemList getFileListing();
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.file_explorer.SelectionListener#onSelectionChanged(it.medieval.castle.gui.file_explorer.SelectionState, int)
	 */
	@Override
	public void onSelectionChanged(SelectionState state, int selectionCount) {
		// NO OP
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// The header toggle only shows or hides the list container; the list keeps its adapter and
		// state while GONE.
		if (button == toggle)
			listContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Clicks from any other view return early, so subclasses call super first and then check
		// their own buttons.
		final boolean isMove;
		if (v == copyButton)
			isMove = false;
		else if (v == moveButton)
			isMove = true;
		else
			return;
		
		// Tasks are dispatched only from an A_Ambient activity, whose delegate runTasks needs; in
		// any other activity the click does nothing.
		if (getActivity() instanceof A_Ambient) {
			
			final PendingTransfer transfer;
			if ((transfer = findTransfer(argCode)) != null) {
				
				// pages to which send the request
				final Page secondFolder = transfer.secondFolder;
				final Page firstFolder = transfer.firstFolder;
				// When the two folders compare equal the task goes to that one page; otherwise to
				// the second folder and then the first.
				final Page[] taskPages = UiUtils.safeEquals(secondFolder, firstFolder) ? 
					new Page[] { secondFolder } : new Page[] { secondFolder, firstFolder };
				
				// parameters for the task
				final TypedPreferences prefs = new TypedPreferences();
				prefs.put("is_move", isMove);
				prefs.put("file_item", transfer.fileItem);
				// getFileListing is called at click time, and the dialog stays open if runTasks
				// returns false.
				prefs.put("file_listing", getFileListing());
				
				// sends the request to the pages
				if (BasePage.runTasks(taskPages, ((A_Ambient)getActivity()).getDelegate(), OperationType.OP_FILE_TRANSFER, prefs))
					dismiss(); // success
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// gets the resources
		try {
			// argCode is set before the transfer lookup. A missing transfer therefore leaves
			// argCode set and sessionStore null.
			this.argCode = getArguments().getLong("arg_code", 0L);
			this.sessionStore = BrowserSession.findSession(findTransfer(argCode).storage);
		} catch (Throwable thr) {
			// Recreated after the process ended, the transfer is gone: the dialog closes unbuilt.
			dismissUnbuilt();
		}
		
		// adds the dialog to list
		if (this.argCode != 0L) {
			// Registering replaces the null reservation, or an earlier instance after recreation,
			// which is what lets getCurrentDialog find the live dialog.
			synchronized (dialogsByCode) {
				dialogsByCode.put(argCode, this);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Precondition: onCreate found the transfer; sessionStore and the transfer are
		// dereferenced directly below.
		final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.pending_transfers, null);
		
		// header view
		buttonBar = (LinearLayout)layout.findViewById(R.id.PnTs_ButtonBar);
		moveButton = layout.findViewById(R.id.PnTs_ButtonMove);
		copyButton = layout.findViewById(R.id.PnTs_ButtonCopy);
		optionsButton = layout.findViewById(R.id.PnTs_Options);
		tintView = layout.findViewById(R.id.PnTs_TintColor);
		thumbView = (ThumbView)layout.findViewById(R.id.PnTs_ItemThumb);
		titleView = (TextView)layout.findViewById(R.id.PnTs_ItemTitle);
		selectAllBox = (TristateCheckBox)layout.findViewById(R.id.PnTs_CheckToggleAll);
		listContainer = (FrameLayout)layout.findViewById(R.id.PnTs_ListContainer);
		fileList = (XFileViewList)layout.findViewById(R.id.PnTs_FileList);
		zoomController = (ZoomController)layout.findViewById(R.id.PnTs_Zoom);
		
		// gets the resources
		fileViewBinder = sessionStore.resources;
		// With no thumbnail manager the list gets no listener, and onDestroyView skips the removal
		// too.
		if (fileViewBinder != null)
			fileViewBinder.addListener(fileList);
		
		// item data
		final PendingTransfer transfer = findTransfer(argCode);
		final HashSet selectedItems = getSelectedItems();
		final Activity activity = getActivity();
		final ItemThumbnails binder = new ItemThumbnails(activity);
		final XFileViewList listView = fileList;
		// The list shows the transfer's current listing, which CopyMoveDialog may have replaced
		// through refreshListing since creation.
		final ItemList fileListing = transfer.listing;
		final ThumbManager viewBinder = fileViewBinder;
		final SelectionListener selectionListener = this;
		
		// file list view
		adapter = new FileSelectionAdapter(listView, binder, null, fileListing, null, viewBinder, null, selectionListener, selectedItems);
		fileList.setDragEnabled(new ZoomScaleListener(fileList, zoomController, adapter), false);
		// Checkboxes are on only for subclasses that return a selection set, as CopyMoveDialog
		// does and ItemActionDialog does not.
		adapter.setEnabledState(selectedItems != null);
		zoomController.bind(fileList, adapter);
		fileList.setAdapter(adapter);
		
		// displays info about the item
		if (transfer.fileItem != null) {
			binder.bindThumb(transfer.fileItem, fileViewBinder, thumbView);
			titleView.setText(transfer.fileItem.getFullName());
			// Writable and read-only items get different tints; the mask drops the alpha byte so
			// the tint below can set its own alpha of 0x50, about 31 percent opacity.
			final int color = (transfer.fileItem.isWritable() ? 0xFF009A14 : 0xFF9A0019) & 0xFFFFFF;
			// Copy and move get a click listener only for writable items; otherwise both are
			// disabled and clicks never reach onClick.
			if (transfer.fileItem.isWritable()) {
				copyButton.setOnClickListener(this);
				moveButton.setOnClickListener(this);
			} else {
				ViewEnabler.setViewEnabled(copyButton, false);
				ViewEnabler.setViewEnabled(moveButton, false);
			}
			tintView.setBackgroundColor(color | 0x50000000);
		}
		
		// restores the state
		if (savedInstanceState != null) {
			// Keys must match onSaveInstanceState: the adapter's own state, the zoom under s_zoom
			// and the list path under l_zoom.
			adapter.restoreState(savedInstanceState);
			zoomController.restoreState(savedInstanceState, "s_zoom");
			fileList.matchesFilter(savedInstanceState.getString("l_zoom"));
		} else {
			// -1 is the default when arg_zoom is absent, as for ItemActionDialog, which passes no
			// zoom.
			final float zoom = getArguments().getFloat("arg_zoom", -1f);
			if (zoom == -1f) {
				// NO OP: use default position & zoom
			} else {
				fileList.setItemSpacing(zoom);
			}
		}
		
		// icon and title for header
		header = ThumbRowHolder.createFrom(inflater, getTitleResId(), getIconDrawable(), true);
		toggle = header.getToggle(); // ^ toggle button
		toggle.setOnCheckedChangeListener(this);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme())
			.setCustomTitle(header.getView())
			.setView(layout);
		
		// saves the root view
		this.rootView = layout;
		return builder.create();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The framework creates the dialog before this runs, so rootView is already set, unless
		// onCreate closed the dialog unbuilt.
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		if (rootView != null)
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		return v;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onDestroyView()
	 */
	@Override
	public final void onDestroyView() {
		// Undoes the addListener from onCreateDialog, so the thumbnail manager stops calling into
		// a list whose view is being destroyed.
		if (fileViewBinder != null)
			fileViewBinder.removeListener(fileList);
		super.onDestroyView();
	}
	
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Entries are removed only while the fragment is added, so a dismissal after it has been
		// removed leaves them in place.
		if (isAdded()) {
			synchronized (dialogsByCode) {
				dialogsByCode.remove(argCode);
			}
			synchronized (transfersByCode) {
				transfersByCode.remove(argCode);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
	 */
	@Override
	public final void onGlobalLayout() {
		// listener
		rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		// layout params for list view height
		final ViewGroup.LayoutParams params = listContainer.getLayoutParams();
		// The list gets 75 percent of the screen height left after the header and button bar, e.g.
		// a 1920 px screen, 200 px header and 120 px bar give 0.75 × 1600 = 1200 px.
		params.height = Math.round(0.75f * (
			getResources().getDisplayMetrics().heightPixels - 
		    header.getView().getHeight() - 
		    buttonBar.getHeight()));
		listContainer.setLayoutParams(params);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Saved under the keys onCreateDialog reads back on restore; the path stored as l_zoom is
		// passed to matchesFilter there.
		outState.putString("l_zoom", fileList.getCurrentPath());
		zoomController.saveState(outState, "s_zoom");
		adapter.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
}

/*
 * Shows the clipboard as a copy/move dialog built on FileOperationDialog, with a count badge on
 * the title icon and a select-all box for picking part of the clipboard. The title, the badge, the
 * selected keys and the listing sent to the transfer task are each read from ClipboardStore when
 * needed. The options button opens a confirmation that removes either the selected entries or the
 * whole clipboard, after which the open dialog reloads its list or closes when the clipboard is
 * empty. Selection changes arrive through onSelectionChanged, which keeps the checkbox, the badge
 * and the title in step.
 */
package it.medieval.castle.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.file_explorer.ItemView;
import it.medieval.castle.gui.file_explorer.SelectionState;

import java.util.HashSet;

public final class CopyMoveDialog extends FileOperationDialog implements DialogInterface.OnClickListener, 
	View.OnLongClickListener, AdapterView.OnItemClickListener {

	/**
	 * Count badge layered over the copy/move icon; it is created in onCreate, so it exists before
	 * onCreateDialog asks getIconDrawable for the header icon.
	 */
	private SelectableBadgeDrawable badgeDrawable;
	
	/**
	 * The clipboard's controller page becomes the transfer's second folder and its connection the
	 * storage, and the listing starts as the full clipboard content. The zoom is boxed here, so
	 * these arguments always carry an arg_zoom entry.
	 */
	public static final CopyMoveDialog newInstance(float zoom, Page firstFolder, FileItem fileItem) {
		final Bundle args = createArguments(zoom, firstFolder, fileItem, ClipboardStore.getInstance().getController(), 
			ClipboardStore.getInstance().getConnection(), ClipboardStore.getInstance().getAll());
		final CopyMoveDialog dialog = new CopyMoveDialog();
		dialog.setArguments(args);
		return dialog;
	}
	
	// takes the current clipboard content as the listing of the transfer
	private final synchronized ItemList refreshListing() {
		// If no transfer is registered under this dialog's code any more, the assignment throws
		// and is ignored, yet the caller still gets the fresh listing to show.
		final ItemList listing = ClipboardStore.getInstance().getAll();
		try {
			getCurrentTransfer().listing = listing;
		} catch (Throwable thr) { }
		return listing;
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.file_explorer.SelectionListener#onSelectionChanged(it.medieval.castle.gui.file_explorer.SelectionState, int)
	 */
	@Override
	public void onSelectionChanged(SelectionState state, int selectionCount) {
		// selected files
		if (selectAllBox != null) {
			// The listener is detached while the state is set from code, so setting the box cannot
			// call onCheckedChanged, which would select or deselect every item and undo a partial
			// selection.
			selectAllBox.setOnCheckedChangeListener(null);
			// The first flag is true only for Selected_All and the second only for
			// Selected_Partial; any other state passes false for both.
			selectAllBox.setState((state == SelectionState.Selected_All), (state == SelectionState.Selected_Partial));
			selectAllBox.setOnCheckedChangeListener(this);
		}
		// count of selected
		if (badgeDrawable != null) {
			// The badge takes its flag and count from ClipboardStore, not from the state and count
			// passed in.
			badgeDrawable.setSelected(ClipboardStore.getInstance().isPartiallySelected());
			badgeDrawable.setCount(ClipboardStore.getInstance().getDisplayCount());
		}
		if (header != null) {
			// The title is set again because getTitleResId switches between the selection and
			// clipboard strings as the partial-selection flag changes.
			header.getText().setText(getTitleResId());
			header.getThumb().invalidate();
		}
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getTitleResId()
	 */
	@Override
	protected final int getTitleResId() {
		return (ClipboardStore.getInstance().isPartiallySelected() ? 
			R.string.copy_move_selection : R.string.copy_move_clipboard);
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getIconDrawable()
	 */
	@Override
	protected final Drawable getIconDrawable() {
		final Resources res = getResources();
		final Drawable baseDrawable = res.getDrawable(R.drawable.icon_badge_copy_move);
		// LayerDrawable draws its layers in array order, so the badge is painted over the base
		// icon.
		final Drawable[] drawables = new Drawable[] { baseDrawable, badgeDrawable };
		return (new LayerDrawable(drawables));
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getSelectedItems()
	 */
	@Override
	protected final HashSet getSelectedItems() {
		// A non-null set turns on the adapter's per-item checkboxes in
		// FileOperationDialog.onCreateDialog.
		return ClipboardStore.getInstance().getSelectedKeys();
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#getFileListing()
	 */
	@Override
	protected final ItemList getFileListing() {
		// This is the listing FileOperationDialog.onClick passes to the transfer task as
		// file_listing, taken at the moment copy or move is pressed.
		return ClipboardStore.getInstance().getSelectedOrAll();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// The base class handles the header toggle; here only the select-all box is handled, and
		// notifyDataSetChanged redraws every row's checkbox.
		super.onCheckedChanged(button, checked);
		if ((button == selectAllBox) && (adapter != null)) {
			if (checked) {
				adapter.selectAll();
			} else {
				adapter.deselectAll();
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only the Clear button of the confirmation opened from onClick(View) is wired to this
		// listener; Cancel has none.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			
			// With a partial selection just those entries are removed; otherwise the whole
			// clipboard is cleared.
			if (ClipboardStore.getInstance().isPartiallySelected()) {
				ClipboardStore.getInstance().removeSelected();
			} else {
				ClipboardStore.getInstance().clear();
			}
			
			FileOperationDialog dlg;
			// The dialog is looked up by code instead of using this, since the confirmation can be
			// answered after this fragment was recreated, and the registry then holds the new
			// instance.
			if ((dlg = getCurrentDialog()) != null) {
				if (ClipboardStore.getInstance().isClipboardEmpty()) {
					// nothing else to do
					dlg.dismiss();
				} else {
					// updates everything
					if (dlg.adapter != null) {
						// Going through refreshListing also writes the reduced clipboard into the
						// pending transfer, so a dialog rebuilt later from the transfer shows the
						// same list.
						dlg.adapter.setItems(null, refreshListing());
						dlg.adapter.notifyDataSetChanged();
					}
					if (dlg instanceof CopyMoveDialog)
						((CopyMoveDialog)dlg).badgeDrawable.invalidateSelf();
					if (dlg.header != null)
						dlg.header.getThumb().invalidate();
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View v) {
		super.onClick(v);
		// Copy and move were already handled by super; the options button asks before clearing,
		// and the message says whether only the selection or everything will be removed.
		if (v == optionsButton) {
			final DialogButtons buttons = new DialogButtons();
			buttons.setNegativeButton(R.string.button_cancel, null);
			buttons.setPositiveButton(R.string.button_clear, this);
			
			MessageDialog.showDialog(getActivity(), R.string.copy_move_dialog_title, 
				(ClipboardStore.getInstance().isPartiallySelected() ? R.string.copy_move_clear_selected : R.string.copy_move_clear_all), 
				R.drawable.icon_dialog_delete, buttons);
		}
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// look & feel
		badgeDrawable = new SelectableBadgeDrawable();
		badgeDrawable.setSelected(ClipboardStore.getInstance().isPartiallySelected());
		badgeDrawable.setCount(ClipboardStore.getInstance().getDisplayCount(), false);
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#onCreateDialog(android.os.Bundle)
	 */
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog d = super.onCreateDialog(savedInstanceState);
		
		// sets some custom stuff
		fileList.setOnItemClickListener(this);
		optionsButton.setOnClickListener(this);
		optionsButton.setVisibility(View.VISIBLE);
		selectAllBox.setVisibility(View.VISIBLE);
		selectAllBox.setOnLongClickListener(this);
		selectAllBox.setOnCheckedChangeListener(this);
		
		// forces the data change
		if ((savedInstanceState == null) && ClipboardStore.getInstance().isPartiallySelected()) {
			onSelectionChanged(SelectionState.Selected_Partial, ClipboardStore.getInstance().getDisplayCount());
		}
		return d;
	}
	
	/* (non-Javadoc)
	 * @see it.medieval.castle.gui.FileOperationDialog#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public final void onDismiss(DialogInterface dialog) {
		// super removes the registry entries first.
		super.onDismiss(dialog);
		
		if (isAdded()) {
			// ensures the clipboard isn't changed in any way
			if (ClipboardStore.getInstance().isPartiallySelected() == false) {
				final HashSet selectedKeys = ClipboardStore.getInstance().getSelectedKeys();
				synchronized (selectedKeys) {
					selectedKeys.clear();
				}
			}
			// needs to update the actionbar or not?
			final Fragment targetFragment = getTargetFragment();
			final int requestCode = getTargetRequestCode();
			// Only a target set with request code 291 gets its activity's options menu rebuilt.
			if ((targetFragment != null) && (requestCode == 291)) {
				final Activity activity = targetFragment.getActivity();
				if (activity != null)
					activity.invalidateOptionsMenu();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter != null) {
			// toggles the item, CAN be null!!!
			final FileItem item = (FileItem)view.getTag();
			// Only when toggleItem returns true is this single row rebound with the new checked
			// state, instead of refreshing the whole list.
			if ((item != null) && (adapter.toggleItem(item)) && (view instanceof ItemView))
				((ItemView)view).bind(item, adapter.getChecked(), adapter.isEnabledState(), adapter.isSelected(item));
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
	 */
	@Override
	public final boolean onLongClick(View v) {
		// A long press on the select-all box inverts the selection; returning true consumes the
		// event, so the box's normal click does not also fire.
		final boolean invert = (v == selectAllBox);
		if (invert && (adapter != null)) {
			adapter.invertSelection();
			adapter.notifyDataSetChanged();
			// event was consumed
			return true;
		}
		// looks not consumed
		return false;
	}
	
}

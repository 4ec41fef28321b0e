package it.medieval.castle.gui.file_explorer;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;

import java.io.Serializable;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adapter over a filtered ItemList that records selection as a set of URI hash strings; every
 * access to that set locks on the set itself.
 */
public class FileSelectionAdapter extends HighlightAdapter implements CompoundButton.OnCheckedChangeListener
{
	private final ExplorerListView host;
	private final ThumbManager source;
	private final ItemThumbnails thumbLoader;

	/**
	 * Settings are held in atomic references so they can be changed from any thread; readers use
	 * whatever snapshot get() returns.
	 */
	private final AtomicReference filter, currentItem, checkedState;
	private final AtomicReference items;
	private final AtomicBoolean enabled;

	/**
	 * With a caller-supplied set, the caller owns the selection: it is not written to the Bundle,
	 * and restoring only re-sends the notification.
	 */
	private final boolean hasExternalSelection;
	private final HashSet selected;

	private final SelectionListener selectionListener;

	public FileSelectionAdapter(ExplorerListView host, ItemThumbnails thumbLoader, FileItem currentItem, ItemList items, String filterList, ThumbManager source, Boolean checked, SelectionListener listener, HashSet external)
	{
		super();
		this.host = host;
		this.source = source;
		this.thumbLoader = thumbLoader;

		this.filter = new AtomicReference(filterList);
		this.currentItem = new AtomicReference(currentItem);
		// Must come after the filter is assigned, because filterItems reads this.filter; with a
		// null filter the list is kept as passed.
		this.items = new AtomicReference(filterItems(items));
		this.checkedState = new AtomicReference(checked);
		this.enabled = new AtomicBoolean(true);

		this.hasExternalSelection = external != null;
		this.selected = hasExternalSelection ? external : new HashSet();
		this.selectionListener = listener;
	}

	public FileSelectionAdapter(ExplorerListView host, ItemThumbnails thumbLoader, ThumbManager source, Boolean checked)
	{
		// No current directory, items, filter or listener, and the adapter owns its selection set.
		this(host, thumbLoader, null, null, null, source, checked, null, null);
	}

	@Override
	public final ItemThumbnails getOwner()
	{
		return thumbLoader;
	}

	@Override
	public final ThumbManager getActionHandler()
	{
		return source;
	}

	/**
	 * Affects only later setItems calls; the list already held is not filtered again.
	 */
	public final void setFilter(String filterList)
	{
		filter.set(filterList);
	}

	/**
	 * Selection keys are not cleared here, so keys from a previous list can stay in the set.
	 */
	public final void setItems(FileItem dir, ItemList items)
	{
		currentItem.set(dir);

		// Apply filtering, if needed
		items = filterItems(items);

		// Check if items are actually changed
		if (this.items.getAndSet(items) != items)
		{
			// Notify selection change
			notifySelectionChanged();
		}
	}

	/**
	 * Returns the filtered list, or null when no items were set.
	 */
	public final ItemList getItems()
	{
		return (ItemList)items.get();
	}

	public final void setCheckedState(Boolean checked)
	{
		checkedState.set(checked);
	}

	public final Boolean getChecked()
	{
		return (Boolean)checkedState.get();
	}

	public final void setEnabledState(boolean enable)
	{
		enabled.set(enable);
	}

	public final boolean isEnabledState()
	{
		return enabled.get();
	}

	/**
	 * Replaces the selection with the keys of the visible (filtered) items. A null list leaves the
	 * selection unchanged and sends no notification.
	 */
	public final void selectAll()
	{
		final ItemList items = getItems();

		if (items != null)
		{
			synchronized (selected)
			{
				// Clear selected items, and add all
				selected.clear();

				for (Object item : items)
				{
					selected.add(((FileItem)item).getUriHash());
				}
			}

			// Notify selection change
			notifySelectionChanged();
		}
	}

	/**
	 * Notifies even when the set was already empty.
	 */
	public final void deselectAll()
	{
		synchronized (selected)
		{
			// Clear selected items
			selected.clear();
		}

		// Notify selection change
		notifySelectionChanged();
	}

	/**
	 * Toggles only the keys of visible items; keys not in the current list keep their state.
	 */
	public final void invertSelection()
	{
		final ItemList items = getItems();

		if (items != null)
		{
			synchronized (selected)
			{
				for (Object item : items)
				{
					String key = ((FileItem)item).getUriHash();

					// Toggle selection state
					if (!selected.remove(key))
						selected.add(key);
				}
			}

			// Notify selection change
			notifySelectionChanged();
		}
	}

	public final int getSelectedCount()
	{
		synchronized (selected)
		{
			return selected.size();
		}
	}

	public final boolean hasSelection()
	{
		synchronized (selected)
		{
			return !selected.isEmpty();
		}
	}

	/**
	 * Never returns null. Items keep list order, and the lock is taken once per item, so
	 * concurrent changes can be seen partway through.
	 */
	public final ItemList getSelectedItems()
	{
		final ItemList combo = getItems();
		final ItemList list = new ItemList();

		if (combo != null)
		{
			for (Object item : combo)
			{
				// Check if this item is selected
				if (Boolean.TRUE == isSelectedKey(((FileItem)item).getUriHash()))
					list.add((FileItem)item);
			}
		}

		return list;
	}

	/**
	 * A null item is never selected.
	 */
	public final boolean isSelected(FileItem item)
	{
		// Check if item is selected
		if (item == null) return false;
		String key = item.getUriHash();
		synchronized (selected) { return selected.contains(key); }
	}

	/**
	 * Listeners are notified only when the set actually changed.
	 */
	public final boolean toggleItem(FileItem item)
	{
		return toggleItem(item, null);
	}

	/**
	 * TRUE selects the item, FALSE deselects it, null toggles it.
	 */
	public final boolean toggleItem(FileItem item, Boolean select)
	{
		boolean changed = toggleSelection(item, select);

		// Notify selection change
		if (changed) notifySelectionChanged();

		return changed;
	}

	public final FileItem getCurrentItem()
	{
		// Return parent directory
		return (FileItem)currentItem.get();
	}

	private final Boolean isSelectedKey(String key)
	{
		// Return current selection state
		synchronized (selected)
		{
			return selected.contains(key) ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	/**
	 * Returns false for a null item or when a forced state was already set; otherwise the key is
	 * added (TRUE), removed (FALSE) or flipped (null) and true is returned.
	 */
	private boolean toggleSelection(FileItem item, Boolean select)
	{
		boolean changed = false;

		// Check if we should toggle selection state
		if (item != null)
		{
			// Get URI hash code
			String key = item.getUriHash();

			synchronized (selected)
			{
				if (select == Boolean.TRUE)
				{
					if (selected.add(key)) changed = true;
				}
				else if (select == Boolean.FALSE)
				{
					if (selected.remove(key)) changed = true;
				}
				else
				{
					// Toggle selected state
					if (!selected.remove(key)) selected.add(key);
					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * Selected_All means the set size equals the visible count; for example, 3 keys with 3 visible
	 * items. The listener runs outside the lock, so it may call back into the adapter.
	 */
	private final void notifySelectionChanged()
	{
		// Check if we have a listener
		if (selectionListener != null)
		{
			// Check if all items are selected
			SelectionState state = SelectionState.Selected_Partial;
			final int count;

			synchronized (selected)
			{
				count = selected.size();

				// Check if nothing is selected
				if (selected.isEmpty()) state = SelectionState.Selected_None;
				else if (count == getCount()) state = SelectionState.Selected_All;
			}

			selectionListener.onSelectionChanged(state, count);
		}
	}

	/**
	 * A clone is stored so later selection changes do not alter the saved Bundle. The key must
	 * match the one read in restoreState.
	 */
	@Override
	public final void saveState(Bundle state)
	{
		// Save selected filelist
		if (state != null && !hasExternalSelection)
		{
			synchronized (selected)
			{
				state.putSerializable("adapter_state_selected", (Serializable)selected.clone());
			}
		}

		// Save state
		super.saveState(state);
	}

	/**
	 * The base state is restored first, then the selection, and only then are listeners notified.
	 */
	@Override
	public final void restoreState(Bundle state)
	{
		// Restore state
		super.restoreState(state);

		// Check if the selection set is owned by the caller
		if (hasExternalSelection)
		{
			// Notify selection change
			notifySelectionChanged();
		}
		else
		{
			// Restore selected filelist
			if (state != null && state.containsKey("adapter_state_selected"))
			{
				HashSet selected = (HashSet)state.getSerializable("adapter_state_selected");

				// Check if a selection set was stored
				if (selected != null)
				{
					synchronized (this.selected)
					{
						// Clear all items, and add selection list
						this.selected.clear();
						this.selected.addAll(selected);
					}

					// Notify selection change
					notifySelectionChanged();
				}
			}
		}
	}

	/**
	 * Item views pass their checkbox here; its tag must be the FileItem set in bind. A missing tag
	 * is ignored. Notifies even if the set did not change.
	 */
	@Override
	public final void onCheckedChanged(CompoundButton checkbox, boolean isChecked)
	{
		// Check if we have a checkbox
		if (checkbox != null)
		{
			Object item = checkbox.getTag();
			String key;

			if (item != null)
			{
				// Get URI hashcode of the checkbox item
				key = ((FileItem)item).getUriHash();

				// Add or remove item from selected
				synchronized (selected)
				{
					if (isChecked) selected.add(key);
					else selected.remove(key);
				}

				// Notify selection change
				notifySelectionChanged();
			}
		}
	}
	public final FileItem getItemAt(int index)
	{
		final ItemList items = getItems();
		return items != null ? (FileItem)items.get(index) : null;
	}

	@Override
	public final CompoundButton.OnCheckedChangeListener getCheckedChangeListener()
	{
		return this;
	}

	/**
	 * Unlike deselectAll, this sends no selection notification.
	 */
	@Override
	public final void clearSelection()
	{
		synchronized (selected)
		{
			selected.clear();
		}

		super.clearSelection();
	}

	// Return the size of the filtered adapter list
	@Override
	public final int getCount()
	{
		final ItemList items = getItems();
		return items != null ? items.size() : 0;
	}

	// Return the item pointed by the specified index
	@Override
	public Object getItem(int position)
	{
		return getItemAt(position);
	}

	// Return the id for the item pointed by the specified index
	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	// Prepare and return the specified converting view
	@Override
	public View getView(int position, View convert, ViewGroup parent)
	{
		// Check if we have any parent
		if (parent != null)
		{
			final FileItem item = getItemAt(position);

			// Check if we have an item
			if (item != null)
			{
				final ItemView itemView;

				// Check if we already have a view
				if (host.isSelectable(convert))
				{
					itemView = (ItemView)convert;
				}
				else
				{
					// Create base item view
					itemView = host.createItemView(parent.getContext(), this);
				}

				final View view = (View)itemView;

				// Bind view members
				itemView.bind(item, getChecked(), enabled.get(), isSelectedKey(item.getUriHash()));
				// Link members are highlighted by their target's location hash, so a link lights
				// up together with its target.
				highlightView(view, item.isLinkMember() ? item.getLink().target.getLocationHash() : item.getLocationHash());

				// Mark as disabled if needed
				itemView.setEnabled(parent.isEnabled());

				return view;
			}
		}

		return convert;
	}

	/**
	 * Keeps non-leaf items, plus leaf items whose extension exactly equals one of the
	 * "|"-separated types. For example, "jpg|png" keeps a.jpg but drops a.JPG and a.gif.
	 */
	private final ItemList filterItems(ItemList items)
	{
		// Check if we have a filter and a parent list
		final String filter = (String)this.filter.get();

		if (items != null && filter != null)
		{
			// A limit of -1 keeps trailing empty entries, so "jpg|" gives two types.
			String[] types = filter.split("\\|", -1);
			ItemList filtered = new ItemList();

			// Iterate all combo items, and filter non-matching leaf types
			for (Object item : items)
			{
				// Check if we need to use the filter
				if (((FileItem)item).getType().isLeaf())
				{
					String itemType = ((FileItem)item).getExtension();
					int index;

					// Check if this item type matches the "type" criterion
					for (index = 0; index < types.length; index++)
					{
						// Check if this type is matched
						if (itemType.equals(types[index]))
						{
							filtered.add((FileItem)item);
							break;
						}
					}
				}
				else
				{
					// Always add non-leaf items
					filtered.add((FileItem)item);
				}
			}

			return filtered;
		}
		else
		{
			// Return original items
			return items;
		}
	}
}

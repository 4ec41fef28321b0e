/*
 * List adapter that shows every category under the catalog root, flattened into visibleItems by
 * TypeTreeUtils.collectDescendants, and draws each one with a FileTypeRowView. It also handles the
 * rows' move buttons. A click moves the tagged category among its siblings through
 * ResourceCache.moveItem, rebuilds the flat list and puts the list view's check back on the
 * category that was checked before.
 */
package it.medieval.castle.gui.file_filetype;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.Vector;

import it.medieval.castle.gui.filename.DrawableProvider;
import it.medieval.castle.gui.filename.TextProvider;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.ResourceCache;

final class FileTypeListAdapter extends BaseAdapter implements View.OnClickListener {
	// Instance references
	private final Category selected;
	private final ListView listView;
	private final ResourceCache fileTypes;
	private final Vector<Category> visibleItems;
	private TextProvider imageLoader;
	private DrawableProvider bitmapLoader;

	public FileTypeListAdapter(ListView listView, ResourceCache fileTypes, TextProvider imageLoader,
			DrawableProvider bitmapLoader) {
		super();

		// Fill instance properties
		this.fileTypes = fileTypes;
		this.listView = listView;
		this.imageLoader = imageLoader;
		this.bitmapLoader = bitmapLoader;

		// Take the root and create a new vector for visible items
		this.selected = fileTypes.root;
		this.visibleItems = new Vector<Category>();

		// Fill the items vector
		fillItems();
	}

	/**
	 * Appends to visibleItems, so callers must clear the vector first, as reload does.
	 */
	private final void fillItems() {
		TypeTreeUtils.collectDescendants(selected, visibleItems);
	}

	public final int positionOf(Category type) {
		return visibleItems.indexOf(type);
	}

	/**
	 * Returns null for any position outside the list instead of throwing.
	 */
	public final Category getEntry(int position) {
		return ((position >= 0) && (position < getCount())) ? (visibleItems.get(position)) : null;
	}

	public final void reload() {
		visibleItems.clear();
		fillItems();
		notifyDataSetChanged();
	}

	@Override
	public final int getCount() {
		return visibleItems.size();
	}

	@Override
	public final Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * A convertView is reused only if it is a FileTypeRowView. With a null parent or an
	 * out-of-range position, convertView is returned unchanged, possibly null.
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		FileTypeRowView rowView;
		View view = convertView;

		if (parent != null) {
			Category type = getEntry(position);

			if (type != null) {
				rowView = (view instanceof FileTypeRowView) ? ((FileTypeRowView) view) : (new FileTypeRowView(parent
						.getContext()));
				view = rowView;
				rowView.setLoaders(imageLoader, bitmapLoader);
				rowView.bind(selected, type, this);
			}
		}

		return view;
	}

	@Override
	public final void onClick(View v) {
		int index;
		boolean up;
		Category current, affected;

		if (v instanceof ImageButton) {
			// The button's baselineAlignBottom flag is passed to moveItem as the up argument.
			up = ((ImageButton) v).getBaselineAlignBottom();
			affected = (Category) v.getTag();
			if (affected != null) {
				index = listView.getCheckedItemPosition();
				// The checked category is captured before the move because its position changes on
				// reload. For example, if it moves from row 5 to row 4, row 4 is checked
				// afterwards.
				current = ((index >= 0) && (index < visibleItems.size())) ? (visibleItems.get(index)) : null;
				if (fileTypes.moveItem(affected, up)) {
					reload();
					index = visibleItems.indexOf(current);
					if (index != (-1)) {
						listView.setItemChecked(index, true);
						// The list scrolls only when the moved category is the checked one.
						if (affected.equals(current))
							listView.smoothScrollToPosition(index);
					}
				}
			}
		}
	}
}

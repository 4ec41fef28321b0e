package it.medieval.castle.gui.worker;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.medieval.castle.cache.FileItem;

// this class handles the implementation of the adapter
// here we do handle the "list of file/item to rename",
// it will not get instanced for single item actions
final class RenameListAdapter extends BaseAdapter {
    final FileRenameFragment owner;

    // item access
    private final FileItem getFileAt(final int pos) {
        return owner.getFileAt(pos);
    }

    // navigation feature
    @Override
    public final boolean areAllItemsEnabled() {
        // Returning false makes ListView ask isEnabled for each row.
        return false;
    }

    // binding count
    @Override
    public final int getCount() {
        return (owner.fileListing == null ? 0 : owner.fileListing.size());
    }

    // item objects
    @Override
    public final Object getItem(final int pos) {
        return getFileAt(pos);
    }

    // item id
    @Override
    public final long getItemId(final int pos) {
        return (long) pos;
    }

    // item view generation
    @Override
    public final View getView(final int pos, View view, final ViewGroup container) {
        final ItemRowView row;

        // view inflation
        if (view == null) {
            // Every row is an ItemRowView, so a recycled view is cast back to it directly.
            row = new ItemRowView(owner, container.getContext());
        }

        else {
            row = (ItemRowView) view;
        }

        // item binding
        row.bindItem(pos);

        // return bound view
        return row;
    }

    // list navigation check
    @Override
    public final boolean isEnabled(int pos) {
        final FileItem item = getFileAt(pos);

        // Only items with this flag are selectable. It is the same flag onButtonClick uses to pick
        // which names must be non-empty.
        return ((item != null) && (item.hasFlagBit(61449) != false));
    }

    // rename adapter generation
    RenameListAdapter(final FileRenameFragment fragment) {
        owner = fragment;
    }
}

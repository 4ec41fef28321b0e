/*
 * Binds the owning fragment's file listing to switch rows and keeps its per-file override map in
 * step with the user. getView reads owner.fileListing, owner.checkStates and owner.thumbnails, so
 * the owner must set the listing and the map together before the list is refreshed. Flipping a
 * switch writes that file's entry in the map and redraws only that row's summary, while the three
 * bulk buttons overwrite every entry and redraw the whole list.
 */
package it.medieval.castle.gui.worker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.widget.ThumbView;

import java.util.Set;

final class FilterListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Shared with the fragment, whose fields hold the listing, overrides, thumbnails and buttons
     * this adapter reads.
     */
    final FileFilterFragment owner;

    // layout utility
    private final LayoutInflater inflater;

    // thumbnail loader
    private ItemThumbnails thumbLoader;

    // item mapping (to fileItem)
    private final FileItem getFileAt(final int pos) {
        // Out-of-range or pre-load positions yield null rather than throwing.
        return ((owner.fileListing != null) && (pos >= 0) && (pos < owner.fileListing.size()) ? ((FileItem) owner.fileListing.get(pos)) : null);
    }

    // binding count
    @Override
    public final int getCount() {
        // Zero until the owner receives a listing, so no rows are bound before then.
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
        // Ids are plain positions, because items carry no stable id here.
        return pos;
    }

    // item view generation
    @Override
    public final View getView(final int pos, View view, final ViewGroup container) {
        // binding check
        if ((owner.fileListing != null) && (pos >= 0) && (pos < owner.fileListing.size())) {
            // bound item
            final FileItem fileItem = getFileAt(pos);

            // Null entries leave the recycled or null view untouched.
            if (fileItem != null) {
                // thumb loader initialization
                if (thumbLoader == null) {
                    // Created once from the first bound item and reused for every later row.
                    thumbLoader = new ItemThumbnails(owner.getActivity(), fileItem);
                }

                // fs original state
                final Boolean usable = fileItem.isHidden();

                // override state (enable/disable)
                final Boolean override = (Boolean) owner.checkStates.get(fileItem);

                // view inflation
                if (view == null) {
                    view = inflater.inflate(2130903110, null);
                }

                // ui binding and assignment
                final TextView fileName = (TextView) view.findViewById(R.id.a_fileinfo_filename);
                final TextView filePath = (TextView) view.findViewById(R.id.a_fileinfo_filepath);
                final TextView fileSummary = (TextView) view.findViewById(R.id.a_fileinfo_filesummary);
                final Switch fileChecked = (Switch) view.findViewById(R.id.a_fileinfo_checkbox);
                final ThumbView fileThumb = (ThumbView) view.findViewById(R.id.a_fileinfo_thumbnail);

                // status init
                final boolean checkState = (override != null ? override.booleanValue() : (usable == false));
                // With no override, the switch defaults to the opposite of isHidden().
                final boolean isUsable = fileItem.hasFlagBit(61452);
                // Rows without the flag bit are disabled and show the current hidden state
                // unchanged. Example: isHidden() is TRUE with no override, so checkState is false;
                // with the bit set the switch shows false and formatState(true, FALSE) gives a
                // transition, and without it the switch shows true and formatState(true, TRUE)
                // gives the same-state suffix.
                final boolean displayState = (isUsable != false ? checkState : usable.booleanValue());

                // apply row enabled state
                ViewEnabler.setViewEnabled(view, isUsable);

                // name and path substitute
                fileName.setText(fileItem.getFullName());

                // thumbnail binding
                thumbLoader.bindThumb(fileItem, owner.thumbnails, fileThumb);

                // binding
                fileSummary.setText(owner.formatState(usable.booleanValue(), Boolean.valueOf(displayState)));
                filePath.setVisibility(fileItem.hasFlagBit(61453) == false ? View.GONE : View.VISIBLE);

                // checkbox event handle refresh
                fileChecked.setOnCheckedChangeListener(null);
                // The listener is detached first, so setting a recycled switch does not fire
                // onCheckedChanged and write a stale value into checkStates.
                fileChecked.setChecked(displayState);
                fileChecked.setOnCheckedChangeListener(this);
                // onCheckedChanged reads the switch tag to find its item, and the row tag set next
                // lets findViewWithTag locate the row.
                fileChecked.setTag(fileItem);

                // item layout tag
                view.setTag(fileItem);
            }
        }

        // return bound view
        return view;
    }

    // checkbox "toggle" handle
    @Override
    public final void onCheckedChanged(final CompoundButton toggle, final boolean newValue) {
        if (toggle instanceof Switch) {
            // bound item handle (mapped and offered as compound button tag)
            final FileItem fileItem = (FileItem) toggle.getTag();

            // A null tag means the switch was never bound by getView, so there is nothing to
            // record.
            if (fileItem != null) {
                // update state map
                owner.checkStates.put(fileItem, Boolean.valueOf(newValue));

                // propagate change to state sibling view
                final View fileInfoLayout = owner.fileList.findViewWithTag(fileItem);

                // The row may have scrolled out of view; then getView shows the new state when it
                // is next bound.
                if (fileInfoLayout != null) {
                    // update label
                    final TextView fileSummary = (TextView) fileInfoLayout.findViewById(R.id.a_fileinfo_filesummary);

                    if (fileSummary != null) {
                       // update text
                        fileSummary.setText(owner.formatState(fileItem.isHidden(), (Boolean) owner.checkStates.get(fileItem)));
                    }
                }
            }
        }
    }

    // filter all
    @Override
    public final void onClick(final View view) {
        final Boolean value;

        if (view == owner.disableAllButton) {
            value = Boolean.FALSE;
        }

        else if (view == owner.enableAllButton) {
            value = Boolean.TRUE;
        }

        else if (view == owner.resetAllButton) {
            // Null removes every override, so getView falls back to the opposite of isHidden() for
            // each row.
            value = null;
        }

        else {
            // Clicks from any other view leave the map unchanged.
            return;
        }

        // applicable to all
        for (final FileItem item : (Set<FileItem>) owner.checkStates.keySet()) {
            // override state
            owner.checkStates.put(item, value);
        }

        // ui refresh
        notifyDataSetChanged();
    }

    // instance
    public FilterListAdapter(final FileFilterFragment fragment, final Context context) {
        owner = fragment;

        // layout services (for views generation)
        inflater = LayoutInflater.from(context);
    }
}

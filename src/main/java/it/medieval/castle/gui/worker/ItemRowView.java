/*
 * One row of FileRenameFragment's list, laid out horizontally with an index title, the item's
 * display name and a button. bindItem fills the row for a position and tags the row and its child
 * views with that position. A button click reads the tag back, looks the item up in the owner's
 * fileListing and opens an InputDialogBuilder with the owner as listener, keyed by the same
 * position.
 */
package it.medieval.castle.gui.worker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.dialog.InputDialogBuilder;
import it.medieval.castle.gui.dialog.ViewEnabler;

final class ItemRowView extends LinearLayout implements View.OnClickListener {

    final FileRenameFragment owner;

    private final TextView titleView;
    private final TextView subtitleView; 
    private final View button;

    public ItemRowView(final FileRenameFragment fragment, final Context context) {
        super(context, null, 0);
  
        owner = fragment;

        // Sets the layout properties
        setOrientation(LinearLayout.HORIZONTAL);

        // The theme's activated background indicator is used so the row can show an activated
        // state; the TypedArray is recycled once read.
        final TypedArray attrs = context.obtainStyledAttributes(new int[] { android.R.attr.activatedBackgroundIndicator });
        Drawable background = attrs.getDrawable(0);

        if (background != null) {
            setBackgroundDrawable(background);
        }

        attrs.recycle();

        // Inflates the item layout
        LayoutInflater.from(context).inflate(R.layout.item_1_fields, this);

        titleView = (TextView) findViewById(android.R.id.text1);
        subtitleView = (TextView) findViewById(android.R.id.text2);
        button = findViewById(android.R.id.button1);
        
        button.setOnClickListener(this);
    }

    public final void bindItem(final int mPosition) {

        titleView.setText(owner.formatIndex(mPosition));

        final FileItem file = owner.getFileAt(mPosition);

        if (file != null) {
            // Flag bit 61450 selects the file-name hint, otherwise the folder-name hint; a
            // position with no item clears both hint and text.
            subtitleView.setHint(file.hasFlagBit(61450) ? R.string.input_hint_file_name : R.string.input_hint_folder_name);
            subtitleView.setText(owner.getDisplayName(file));
        } else {
            subtitleView.setHint(null);
            subtitleView.setText("");
        }

        // The row is enabled only for a non-null item with flag bit 61449.
        ViewEnabler.setViewEnabled(this, (file != null && file.hasFlagBit(61449)));
        // The same position goes on every view, so a click on any of them can recover it.
        button.setTag(mPosition);
        titleView.setTag(mPosition);
        subtitleView.setTag(mPosition);
        setTag(mPosition);
    }

    @Override
    public final void onClick(final View view) {

        // The position is read from the tag and bounds-checked against fileListing when the click
        // happens, so a tag beyond the list does nothing.
        if (owner.fileListing != null && (view.getTag() instanceof Integer)) {

            final int position = ((Integer) view.getTag()).intValue();

            if (position >= 0 && position < owner.fileListing.size()) {

                final FileItem item = (FileItem) owner.fileListing.get(position);

                if (item != null) {

                    final String currentName = owner.getDisplayName(item);
                    final String currentPath = item.formatName(null, false);
                    final boolean isFile = item.hasFlagBit(61450);

                    // Shows the input dialog
                    final InputDialogBuilder dialog = new InputDialogBuilder(owner.getActivity());

                    dialog.setHint(isFile ? R.string.input_hint_file_name : R.string.input_hint_folder_name);
                    dialog.setListener(owner);
                    dialog.setTitle(R.string.opname_rename);
                    dialog.setIcon(R.drawable.ic_rows);
                    // Empty input is allowed only for items with flag bit 61450, the same bit that
                    // picks the file-name hint.
                    dialog.setAllowEmpty(isFile);
                    dialog.setDefaultText(currentPath);
                    dialog.setText(currentName);

                    // Preselects the name without its extension
                    if (item.getType().isLeaf() && item.hasFlagBit(61445)) {
                        final int dotIndex = currentName.lastIndexOf('.');

                        if (dotIndex > 0) {
                            dialog.setSelection(dotIndex);
                        }
                    }

                    // The position is passed to the owner along with the dialog.
                    dialog.show(owner, position);
                }
            }
        }
    }

    @Override
    public final void setActivated(final boolean activated) {
        super.setActivated(activated);
        // The button shows only on a row that is both activated and enabled.
        button.setVisibility(activated && isEnabled() ? View.VISIBLE : View.GONE);
    }
}

package it.medieval.castle.gui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import it.medieval.castle.R;

/**
 * This class is an {@link android.widget.ArrayAdapter} for the tags.<br />
 * <br />
 * Package private.
 */
final class TagsAdapter extends ArrayAdapter {

    // The owner.
    final TagsPopupWindow owner;

    /**
     * Constructor.
     * 
     * @param owner
     *            the owner.
     * @param context
     *            the context.
     */
    public TagsAdapter(final TagsPopupWindow owner, final Context context) {
        super(context, 2130903122, R.id.tag_button);
        this.owner = owner;
    }

    /**
     * Overrides {@code getView()} to set up the {@link ImageButton} of the row.
     * 
     * @param position
     *            the position of the item within the adapter's data set of the item whose view we want.
     * @param convertView0
     *            the old view to reuse, if possible.
     * @param parent
     *            the parent that this view will eventually be attached to.
     * @return a {@link View} corresponding to the data at the specified position.
     */
    @Override
    public final View getView(final int position, final View convertView0, final ViewGroup parent) {
        // 1. Get the view and the text.
        final View convertView = super.getView(position, convertView0, parent);
        if (convertView != null) {
            final String tag = (String) getItem(position);
            final TextView text = (TextView) convertView.findViewById(R.id.tag_button);
            final ImageButton btn = (ImageButton) convertView.findViewById(R.id.tag_btn);

            // 2. Check if it's a tag or is the "add" text.
            btn.setOnClickListener(owner);
            if (tag == null || "".equals(tag)) {
                text.setTypeface(null, Typeface.ITALIC);
                text.setText(2131296643);
                btn.setImageResource(2130837512);
            }
            else {
                text.setTypeface(null, Typeface.NORMAL);
                btn.setImageResource(2130837513);
                if (tag.isEmpty()) {
                    text.setText(2131296647);
                }
            }

            // 3. Set the tag.
            btn.setTag(tag);
        }
        return convertView;
    }
}

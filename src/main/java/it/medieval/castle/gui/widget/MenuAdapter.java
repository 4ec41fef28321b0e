package it.medieval.castle.gui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.ViewEnabler;

import java.util.Vector;

/**
 * This class is used with an {@link android.widget.AdapterView} to display a menu grid or a menu list.<br />
 * <br />
 * Package private.
 */
final class MenuAdapter extends BaseAdapter {

    // The list of items.
    private final Vector items;

    // The inflater.
    private final LayoutInflater inflater;

    // True to display the selected title of the items (used for the list).
    private final boolean showSelected;

    // True if it's a grid.
    private final boolean isGrid;

    // The layout ID.
    private final int layoutRes;

    // The number of columns.
    private int columns;

    // The last column index.
    private int lastColumn;

    // The number of rows.
    private int rowCount;

    // The last row index.
    private int lastRow;

    /**
     * Constructor.
     * 
     * @param context
     *            the context.
     * @param menu
     *            the menu request holding the entries.
     * @param view
     *            the adapter view.
     * @param showSelected
     *            to show the selected titles and use the list layout.
     */
    public MenuAdapter(final Context context, final MenuRequest menu, final View view, final boolean showSelected) {
        this.showSelected = showSelected;
        this.isGrid = view instanceof GridView;
        this.layoutRes = (showSelected ? 2130903066 : 2130903067);
        this.inflater = LayoutInflater.from(context);
        this.items = menu.entries;
        this.columns = -1;
    }

    /**
     * Returns the menu entry at the specified position.
     * 
     * @param index
     *            the position of the entry.
     * @return the entry.
     */
    private MenuEntry getItemAt(final int index) {
        return ((MenuEntry) this.items.get(index));
    }

    /**
     * Returns the size of the list.
     * 
     * @return the size of the list.
     */
    @Override
    public final int getCount() {
        return this.items.size();
    }

    /**
     * Returns the object at the specific position.
     * 
     * @param position
     *            the position.
     * @return the object.
     */
    @Override
    public final Object getItem(final int position) {
        return this.getItemAt(position);
    }

    /**
     * Returns the index of the item.
     * 
     * @param position
     *            the position.
     * @return the index of the item.
     */
    @Override
    public final long getItemId(final int position) {
        return position;
    }

    /**
     * Returns the view associated to the item.
     * 
     * @param position
     *            the position.
     * @param view
     *            the view to reuse.
     * @param parent
     *            the parent view.
     * @return the view.
     */
    @Override
    public final View getView(final int position, final View view, final ViewGroup parent) {
        // 1. Create or reuse a view.
        final View item = (view != null) ? view : this.inflater.inflate(this.layoutRes, null);

        // 2. Get the menu.
        final MenuEntry menu = this.getItemAt(position);
        if (menu != null) {
            // 3. Set the image.
            final ImageView img = (ImageView) item.findViewById(R.id.menu_icon);
            if (img != null) {
                img.setImageResource(menu.iconRes);
            }

            // 4. Set the normal text or the selected text.
            final TextView text = (TextView) item.findViewById(R.id.menu_title);
            if (text != null) {
                final int rid = this.showSelected ? menu.selectedTitleRes : menu.titleRes;
                text.setText(rid);
            }

            // 5. Set the subtitle, if any.
            final TextView sub = (TextView) item.findViewById(R.id.menu_subtitle);
            if (sub != null && menu.subtitleRes != null) {
                sub.setText(menu.subtitleRes.intValue());
            }

            // 6. An item with a subtitle is disabled.
            if (menu.subtitleRes != null) {
                item.setEnabled(false);
                if (text != null) {
                    text.setEnabled(false);
                }
                if (sub != null) {
                    sub.setVisibility(View.VISIBLE);
                }
                if (img != null) {
                    ViewEnabler.setImageEnabled(img, false);
                }
            }
            else {
                item.setEnabled(true);
                if (text != null) {
                    text.setEnabled(true);
                }
                if (sub != null) {
                    sub.setVisibility(View.GONE);
                }
                if (img != null) {
                    ViewEnabler.setImageEnabled(img, true);
                }
            }
        }

        // 7. If it's a grid, calculate the number of columns. If the grid size changes, recalculate the layout.
        if (this.isGrid) {
            if (parent instanceof GridView) {
                final GridView grid = (GridView) parent;
                final int cols = grid.getNumColumns();
                if (cols != this.columns) {
                    this.columns = cols;
                    this.rowCount = (this.getCount() / this.columns) + ((this.getCount() % this.columns) == 0 ? 0 : 1);
                    this.lastColumn = this.columns - 1;
                    this.lastRow = this.rowCount - 1;
                }
            }
        }

        // 8. Set the background of the items in a grid view.
        if (this.columns != -1) {
            final int flags = Boolean.valueOf((position % this.columns) == this.lastColumn).booleanValue() ? 1 : 0;
            final int flags2 = Boolean.valueOf((position / this.columns) == this.lastRow).booleanValue() ? 2 : 0;
            switch (flags | flags2) {
                case 0:
                    item.setBackgroundResource(2130837529);
                    break;
                case 1:
                    item.setBackgroundResource(2130837530);
                    break;
                case 2:
                    item.setBackgroundResource(2130837531);
                    break;
                default:
                    item.setBackgroundDrawable(null);
                    break;
            }
        }

        // 9. Set the item tag.
        item.setTag(menu);
        return item;
    }
}

/*
 * Lists the numbered search levels of a SearchOptionsList, plus one final custom row, and marks
 * the selected level with an asterisk suffix. getView builds each row's text from string
 * resources. Each row is tagged with its SearchOptions, or with null for the custom row.
 */
package it.medieval.castle.gui.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.search.SearchOptions;
import it.medieval.castle.search.SearchOptionsList;

final class LevelAdapter extends BaseAdapter
{
    private final LayoutInflater inflater;
    private final Resources resources;
    private final SearchOptionsList levels;
    /**
     * Defaults to 0 and keeps its value when setSelectedIndex gets an out-of-range position, so
     * the custom row is never marked.
     */
    private int selectedIndex;

    public LevelAdapter(final Context context, final SearchOptionsList levels, final int selIdx)
    {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        this.levels = levels;

        setSelectedIndex(selIdx);
    }

    private final SearchOptions getLevel(final int position)
    {
        return ((position >= 0) && (position < levels.size())) ? (SearchOptions)levels.get(position) : null;
    }

    public final void setSelectedIndex(final int position)
    {
        if ((position >= 0) && (position < levels.size()))
        {
            selectedIndex = position;
        }
    }

    // One extra row at the end for the custom level
    @Override
    public final int getCount()
    {
        return levels.size() + 1;
    }

    @Override
    public final Object getItem(final int position)
    {
        return getLevel(position);
    }

    @Override
	public final long getItemId(final int position) { return position; }

    @Override
    public final View getView(final int position, View oldView, final ViewGroup parent)
    {
        final TextView view;
        final SearchOptions level;
        String s;

        if (oldView != null)
        {
            // A recycled view is reused as a TextView, because every row is inflated from the same
            // simple list item layout.
            view = (TextView)oldView;
        }
        else
        {
            view = (TextView)inflater.inflate(android.R.layout.simple_list_item_1, null);
        }

        level = getLevel(position);

        if (level != null)
        {
            // Levels are numbered from 1, so position 0 is formatted with 1.
            s = String.format(resources.getString(R.string.level_postfix), position + 1);
            view.setText((position == selectedIndex) ? (s + " (*)") : s);
        }
        else
        {
            view.setText(resources.getString(R.string.search_lvl_custom));
        }

        view.setTag(level);

        return view;
    }
}

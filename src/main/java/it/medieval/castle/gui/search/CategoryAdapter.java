/*
 * Backs a list of selectable file categories taken from the shared resource cache root. In flat
 * mode the list holds every descendant in depth-first order; in tree mode it holds only the root's
 * direct children. Selection is kept as a set of path strings, and rows change it through
 * setSelected. In tree mode each change cascades to all descendants. The selection round-trips
 * through a Bundle under one key, and selectAll, invertSelection and selectPreset rebuild it from
 * the visible items or the default file types.
 */
package it.medieval.castle.gui.search;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.search.SearchOptions;
import it.medieval.castle.gui.filename.DrawableProvider;
import it.medieval.castle.gui.filename.TextProvider;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Vector;

final class CategoryAdapter extends BaseAdapter
{
    private final boolean flat;
    private final Category rootCategory;
    /**
     * Holds TreePath.toString() forms rather than paths, so the set can be written to a Bundle as
     * strings and checked without parsing; insertion order is kept.
     */
    private final LinkedHashSet selectedNames;
    /**
     * In tree mode this is the vector returned by the root's getChildren; in flat mode it is a
     * list filled by collectChildren.
     */
    private final Vector visibleItems;
    private final TextProvider formatter;
    private final DrawableProvider iconProvider;

    public CategoryAdapter(final Context context, final boolean flat)
    {
        this.flat = flat;

        rootCategory = ResourceCache.getInstance().root;
        selectedNames = new LinkedHashSet();

        visibleItems = (this.flat) ? new Vector() : rootCategory.getChildren();

        if (this.flat)
        {
            // Pre-order walk: root children A (with child A1) and B give the list A, A1, B.
            collectChildren(visibleItems, rootCategory);
        }

        formatter = new TextProvider(context);
        iconProvider = new DrawableProvider(context);
    }

    /**
     * Static counterpart of saveState for a set of TreePath objects. Each path is turned into its
     * string form and written under the same key restoreState reads, so restoreState accepts
     * either writer.
     */
    final static void saveSelectedCategories(final Bundle state, final LinkedHashSet selected)
    {
        if ((state != null) && (selected != null))
        {
            final String[] arr;
            int idx;

            arr = new String[selected.size()];

            idx = 0;

            for (final Iterator it = selected.iterator(); it.hasNext(); )
            {
                arr[idx] = ((TreePath)it.next()).toString();
                ++idx;
            }

            state.putStringArray("selected_categories", arr);
        }
    }

    /**
     * Adds or removes the path's string form, then looks the path up under the root and applies
     * the same change to each child. Tree mode always descends, so unchecking a parent unchecks
     * its whole subtree; flat mode descends only when recurse is set. A path that is not found in
     * the tree changes only its own entry.
     */
    private final void updateSelection(final TreePath path, final boolean selected, final boolean recurse)
    {
        if (path != null)
        {
            if (selected)
            {
                selectedNames.add(path.toString());
            }
            else
            {
                selectedNames.remove(path.toString());
            }

            // In tree mode children always follow their parent
            if (recurse || (!flat))
            {
                final Category category;
                final Vector items;

                category = rootCategory.findByPath(path);

                if (category != null)
                {
                    items = category.getChildren();

                    for (int i = 0, l = items.size(); i < l; ++i)
                    {
                        // A Category is passed where a TreePath is expected, so the recursion
                        // reaches every depth of the subtree.
                        updateSelection((Category)items.get(i), selected, recurse);
                    }
                }
            }
        }
    }

    /**
     * Appends each child before that child's own descendants; a category with no children adds
     * nothing.
     */
    private final void collectChildren(final Vector items, final Category c)
    {
        if (c.hasChildren())
        {
            for (final Category child : (Vector<Category>)c.getChildren())
            {
                items.add(child);
                collectChildren(items, child);
            }
        }
    }

    final void saveState(final Bundle state)
    {
        if (state != null)
        {
            state.putStringArray("selected_categories", (String[])selectedNames.toArray(new String[0]));
        }
    }

    /**
     * A stored array replaces the current selection; without one, the current selection is kept.
     * With defaultToAll, the entries returned by getSelectedCategories are then selected again
     * with recursion, so their descendants become selected too. A null bundle changes nothing.
     */
    final void restoreState(final Bundle state, final boolean defaultToAll)
    {
        String[] arr;

        if (state != null)
        {
            arr = state.getStringArray("selected_categories");

            if (arr != null)
            {
                selectedNames.clear();

                for (int i = 0, l = arr.length; i < l; ++i)
                {
                    selectedNames.add(arr[i]);
                }
            }

            if (defaultToAll)
            {
                for (final TreePath path : (LinkedHashSet<TreePath>)getSelectedCategories())
                {
                    updateSelection(path, true, true);
                }
            }
        }
    }

    /**
     * Called by rows when their checkbox changes; descendants follow only under the tree-mode rule
     * in updateSelection.
     */
    final void setSelected(final TreePath path, final boolean selected)
    {
        updateSelection(path, selected, false);
    }

    public final boolean isFlat() { return flat; }

    final boolean isSelected(final TreePath path)
    {
        return (path != null) ? selectedNames.contains(path.toString()) : false;
    }

    /**
     * Parses the stored names back into paths and drops any that fail to parse. Tree mode returns
     * only depth-1 entries, because their descendants follow them: a stored top-level entry plus
     * one of its children yields just the top-level entry in tree mode, and both in flat mode.
     */
    final LinkedHashSet getSelectedCategories()
    {
        final LinkedHashSet selectedItems;
        TreePath path;

        selectedItems = new LinkedHashSet();

        for (final String name : (LinkedHashSet<String>)selectedNames)
        {
            path = TreePath.parse(name);

            if ((path != null) && (flat || (path.depth() == 1)))
            {
                selectedItems.add(path);
            }
        }

        return selectedItems;
    }

    /**
     * Rebuilds the selection from the visible items. In tree mode each top-level item still
     * cascades to its subtree through updateSelection.
     */
    final void selectAll()
    {
        selectedNames.clear();

        for (final TreePath path : (Vector<TreePath>)visibleItems)
        {
            updateSelection(path, true, false);
        }
    }

    final void clearSelection()
    {
        selectedNames.clear();
    }

    /**
     * Tests against a copy instead of the live set. In tree mode, changing an earlier item also
     * changes its descendants' entries, which would otherwise skew the test for later items.
     */
    final void invertSelection()
    {
        final LinkedHashSet selectionBackup;

        selectionBackup = (LinkedHashSet)selectedNames.clone();

        for (final TreePath path : (Vector<TreePath>)visibleItems)
        {
            updateSelection(path, !selectionBackup.contains(path.toString()), false);
        }
    }

    /**
     * Replaces the selection with the default file types from SearchOptions, each selected
     * together with its descendants.
     */
    final void selectPreset()
    {
        selectedNames.clear();

        for (final TreePath path : (LinkedHashSet<TreePath>)SearchOptions.defaultFileTypes())
        {
            updateSelection(path, true, true);
        }
    }

    @Override
    public final int getCount()
    {
        return visibleItems.size();
    }

    @Override
    public final Object getItem(final int position)
    {
        // Out-of-range positions give null, which getView treats as nothing to draw.
        return ((position >= 0) && (position < getCount())) ? (Category)visibleItems.get(position) : null;
    }

    @Override
    public final long getItemId(final int position) { return position; }

    @Override
    public final View getView(final int position, View view, final ViewGroup parent)
    {
        final CategoryRowView row;
        final Category category;

        if (parent != null)
        {
            category = (Category)getItem(position);

            if (category != null)
            {
                if (view instanceof CategoryRowView)
                {
                    row = (CategoryRowView)view;
                    view = row;
                }
                else
                {
                    row = new CategoryRowView(parent.getContext(), this);
                    view = row;
                }

                row.setProviders(formatter, iconProvider);
                row.bind(category, flat);
            }
        }

        return view;
    }
}

/*
 * Turns an array of category paths into one display string. Flat mode joins each path's key text
 * with commas. Hierarchical mode looks each path up under the cache root and nests entries in
 * bracketed groups of their prefixes. A fully selected branch is written as the separator string
 * inside its group, and the entries it covers are skipped. toString does all the work and returns
 * an empty string for a null array.
 */
package it.medieval.castle.gui.search;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.gui.filename.TextProvider;

final class CategoryPathFormatter
{
    private final boolean hierarchical;
    private final TreePath[] categories;
    private final TextProvider formatter;
    private final String nullPlaceholder;
    private final String separator;
    /**
     * Filled only in hierarchical mode, from the non-null array entries; isFullySelected reads
     * membership from it.
     */
    private final HashSet categorySet;

    public CategoryPathFormatter(final boolean hierarchical, final TreePath[] categories, final TextProvider formatter, final String nullPlaceholder, final String separator)
    {
        this.hierarchical = hierarchical;
        this.categories = categories;
        this.formatter = formatter;
        this.nullPlaceholder = nullPlaceholder;
        this.separator = separator;

        categorySet = new HashSet();

        if (hierarchical && (categories != null))
        {
            for (final TreePath path : categories)
            {
                if (path != null)
                {
                    categorySet.add(path);
                }
            }
        }
    }

    /**
     * Null entries are skipped without leaving an empty slot, because the comma is written only
     * before a real entry.
     */
    private final void appendFlat(final StringBuilder buffer)
    {
        for (final TreePath path : categories)
        {
            if (path != null)
            {
                appendSeparator(buffer);
                buffer.append(formatter.getKeyText(path));
            }
        }
    }

    /**
     * True only when the category and, recursively, every descendant are in the set; a category
     * without children needs only itself.
     */
    private final boolean isFullySelected(final Category parent)
    {
        if (!categorySet.contains(parent))
        {
            return false;
        }
        else if (parent.hasChildren())
        {
            for (final Category child : (Vector<Category>)parent.getChildren())
            {
                if (!isFullySelected(child))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Compares each entry's prefixes with the previous entry's prefixes, closing groups that end
     * and opening groups that begin, so siblings share one bracket. A category with children gets
     * an extra trailing null prefix. As a result, every real prefix is opened as a group, and the
     * final item is that null, written as the null placeholder unless the branch is fully
     * selected. Example: prefixes [p0, p1] after [p0, q1] match at index 0, so nothing closes or
     * opens and p1 follows a comma inside p0's group.
     */
    private final void appendHierarchical(final StringBuilder buffer)
    {
        TreePath prefixes[], oldPrefixes[];
        TreePath last;
        Category pathCat, prevCat;
        int oldLen;

        oldPrefixes = null;
        prevCat = null;

        for (final TreePath path : categories)
        {
            if (path != null)
            {
                pathCat = ResourceCache.getInstance().root.findByPath(path);

                // Skip entries already covered by the previously written parent
                if ((pathCat != null) && ((prevCat == null) || (!pathCat.contains(prevCat))))
                {
                    prefixes = pathCat.prefixes();

                    if (pathCat.hasChildren())
                    {
                        prefixes = Arrays.copyOf(prefixes, prefixes.length + 1);
                    }

                    final int len = prefixes.length;
                    oldLen = (oldPrefixes != null) ? oldPrefixes.length : 0;

                    // Close the groups no longer shared with the previous path
                    for (int i = 0; i < (oldLen - 1); ++i)
                    {
                        // len <= i is tested first, so a shorter new prefix array is never indexed
                        // past its end and its dropped groups are closed.
                        if ((len <= i) || (!oldPrefixes[i].equals(prefixes[i])))
                        {
                            buffer.append(']');
                        }
                    }

                    // Open the groups not shared with the previous path
                    for (int i = 0; i < (len - 1); ++i)
                    {
                        if ((oldPrefixes == null) || (oldLen <= i) || (!prefixes[i].equals(oldPrefixes[i])))
                        {
                            appendSeparator(buffer);
                            buffer.append(formatter.getKeyText(prefixes[i]));
                            buffer.append(" [");
                        }
                    }

                    appendSeparator(buffer);

                    // Two cases write the entry as complete. A top-level leaf becomes its key
                    // followed by the separator in brackets, and a fully selected branch writes
                    // only the separator inside its already opened group. Either case sets
                    // prevCat, so the descendants that follow are skipped.
                    if (((pathCat.depth() == 1) && (!pathCat.hasChildren())) || ((pathCat.hasChildren()) && isFullySelected(pathCat)))
                    {
                        if ((pathCat.depth() == 1) && (!pathCat.hasChildren()))
                        {
                            buffer.append(formatter.getKeyText(pathCat));
                            buffer.append(" ");
                            buffer.append('[');
                            buffer.append(separator);
                            buffer.append(']');
                        }
                        else
                        {
                            buffer.append(separator);
                        }

                        prevCat = pathCat;
                    }
                    else
                    {
                        last = prefixes[(len - 1)];

                        if (last != null)
                        {
                            buffer.append(formatter.getKeyText(last));
                        }
                        else
                        {
                            buffer.append(nullPlaceholder);
                        }

                        // Partial entries clear prevCat, so later child entries are written one by
                        // one.
                        prevCat = null;
                    }

                    oldPrefixes = prefixes;
                }
            }
        }

        if (oldPrefixes != null)
        {
            // Writes one bracket per group opened for the last written entry (its prefix count
            // minus one), matching the opening loop's limit.
            for (int i = 1, l = oldPrefixes.length; i < l; ++i)
            {
                buffer.append(']');
            }
        }
    }

    /**
     * Writes a comma between items, but not at the start of the buffer or straight after an
     * opening bracket.
     */
    private final static void appendSeparator(final StringBuilder buffer)
    {
        if ((buffer.length() > 0) && (buffer.charAt(buffer.length() - 1) != '['))
        {
            buffer.append(", ");
        }
    }

    @Override
    public final String toString()
    {
        if (categories == null)
        {
            return "";
        }
        else
        {
            final StringBuilder buffer;

            buffer = new StringBuilder();

            if (hierarchical)
            {
                appendHierarchical(buffer);
            }
            else
            {
                appendFlat(buffer);
            }

            return buffer.toString();
        }
    }
}

/*
 * Holds parallel lookup tables for the view settings choices. The three sort arrays share one
 * index, so entry i of the labels, the icons and the fields describes the same sort choice. The
 * three mode arrays work the same way.
 */
package it.medieval.castle.gui.viewsettings;

import it.medieval.castle.R;

/** Label, icon and value tables for the sort fields and the sort modes. */
final class ViewConstants
{
    /**
     * Twelve string ids. Adding, removing or reordering an entry needs the same change in
     * sortIconIds and sortFields, or labels will point at the wrong field.
     */
    static final int[] sortLabelIds=new int[]
    {
        R.string.vs_sort_name,
        R.string.vs_sort_nam_i,
        R.string.vs_sort_nam_w,
        R.string.vs_sort_path,
        R.string.vs_sort_itemt,
        R.string.vs_sort_filet,
        R.string.vs_sort_mimet,
        R.string.vs_sort_filex,
        R.string.vs_sort_date,
        R.string.vs_sort_size,
        R.string.vs_sort_attr,
        R.string.vs_sort_syst
    };

    /**
     * The first three entries reuse the name icon, so the three name-based fields are told apart
     * only by their labels.
     */
    static final int[] sortIconIds=new int[]
    {
        R.drawable.vs_sort_name,
        R.drawable.vs_sort_name,
        R.drawable.vs_sort_name,
        R.drawable.vs_sort_path,
        R.drawable.vs_sort_item,
        R.drawable.vs_sort_file,
        R.drawable.vs_sort_mime,
        R.drawable.vs_sort_ext,
        R.drawable.vs_sort_date,
        R.drawable.vs_sort_size,
        R.drawable.vs_sort_attr,
        R.drawable.vs_sort_system
    };

    static final SortField[] sortFields=new SortField[]
    {
        SortField.SF_NAME,
        SortField.SF_NAMEI,
        SortField.SF_NAMEW,
        SortField.SF_PATH,
        SortField.SF_ITEMTYPE,
        SortField.SF_FILETYPE,
        SortField.SF_MIMETYPE,
        SortField.SF_FILEEXT,
        SortField.SF_DATE,
        SortField.SF_SIZE,
        SortField.SF_ATTRIB,
        SortField.SF_SYSTEM
    };

    /**
     * Kept in step with modeIconIds and viewModes: index 0 is SM_BOTH, 1 is SM_PATH and 2 is
     * SM_FILE.
     */
    static final int[] modeLabelIds=new int[]
    {
        R.string.vs_view_both,
        R.string.vs_view_path,
        R.string.vs_view_file
    };

    static final int[] modeIconIds=new int[]
    {
        R.drawable.vs_view_both,
        R.drawable.vs_view_path,
        R.drawable.vs_view_file
    };

    static final SortMode[] viewModes=new SortMode[]
    {
        SortMode.SM_BOTH,
        SortMode.SM_PATH,
        SortMode.SM_FILE
    };
}

/*
 * Shows a plain list of numbered file-count entries, optionally followed by an unlimited entry,
 * and turns the tapped position into a count for the target SearchDialog. Subclasses decide how
 * many numbered entries there are, whether the unlimited entry exists, and which SearchDialog
 * setter gets the value. onCreateDialog builds the labels from getCount, and onClick maps a tapped
 * position back using the same count.
 */
package it.medieval.castle.gui.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;

/**
 * Dialog that displays a list of file counts, and that passes the chosen count
 * (or Integer.MIN_VALUE for the unlimited entry) to the target via a callback
 *
 */
public abstract class
AbstractChoiceDialog
    extends SafeDialogFragment
    implements DialogInterface.OnClickListener {

    /******************************************************************************/
    /**************************** ABSTRACTION INTERFACE ***************************/
    /******************************************************************************/

    protected abstract int      getCount        ();
    /**
     * Receives 1..getCount() for a numbered entry, or Integer.MIN_VALUE for the unlimited one.
     */
    protected abstract void     applyIndex(SearchDialog dialog, int index);
    /**
     * When true, one extra entry follows the numbered ones, at position getCount().
     */
    protected abstract boolean  allowsUnlimited ();

    /******************************************************************************/
    /************************************ LISTENERS ***********************************/
    /******************************************************************************/

    @Override
    public final void
    onClick(final DialogInterface dialog, final int which) {

        final Fragment      target;
        final int           value;

        if ((target = getTargetFragment()) instanceof SearchDialog) {
            // Positions are zero-based, so position 0 means one file. Position getCount() exists
            // only when there is an unlimited entry. With four entries plus unlimited, position 2
            // yields 3 and position 4 yields Integer.MIN_VALUE.
            value = which == getCount() ? Integer.MIN_VALUE : which+1;
            applyIndex((SearchDialog)target, value);
        }
    }

    /******************************************************************************/
    /************************************ DIALOG **********************************/
    /******************************************************************************/

    @Override
    public final Dialog onCreateDialog(Bundle args) {

        final int                           count = getCount();
        final String                        array[];
        final Resources                     res;
        final AlertDialog.Builder           builder;

        // One slot per count, plus one for the unlimited entry when it is allowed.
        array = new String[count + (allowsUnlimited() ? 1 : 0)];
        res   = getActivity().getResources();

        // Each label uses the count both to pick the plural form and as the number shown.
        for (int idx = 0  ;  idx < getCount()  ;  ++idx)
            array[idx] = res.getQuantityString(R.plurals.files, (int) (idx+1), Integer.toString(idx+1));
        // The unlimited label shows the infinity sign and uses Integer.MIN_VALUE as the plural
        // quantity.
        if (allowsUnlimited())
            array[getCount()] = res.getQuantityString(R.plurals.files, Integer.MIN_VALUE, "\u221e");

        builder = new AlertDialog.Builder(getActivity(), getTheme());

        builder.setTitle(R.string.file_count);
        builder.setIcon(R.drawable.ic_dialog_size);
        builder.setItems(array, this);
        return builder.create();
    }

    /******************************************************************************/
}

/*
 * Shows the search types as a single-choice list and remembers the tapped entry. The choice goes
 * to the target SearchDialog's setType when OK is pressed, and it survives recreation through the
 * arg_selected key.
 */
package it.medieval.castle.gui.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;

public final class SingleChoiceDialog   extends SafeDialogFragment
                                        implements DialogInterface.OnClickListener    {

    /**
     * Index into the search_type array; it is updated on each tap.
     */
    public      int     selected;  // currently selected option

    /******************************************************************************/

    @Override
    public final void   onClick(DialogInterface dialog, int which) {

        final Fragment  target;

        if (which == DialogInterface.BUTTON_POSITIVE) {
            if ((target = getTargetFragment()) instanceof SearchDialog)
                ((SearchDialog) target).setType(this.selected);
        }
        else {
            // List taps arrive with their zero-based position, while dialog buttons use negative
            // constants, so only taps change the selection.
            if (which >= 0)
                this.selected = which;
        }
    }

    @Override
    public final Dialog
    onCreateDialog(Bundle savedState) {

        final AlertDialog.Builder   builder;
        final int                   oldValue;

        // Saved state takes priority over the arguments. With neither, or without arg_selected,
        // the first entry is checked.
        if (savedState == null)
            savedState = getArguments();
        oldValue = savedState == null || !savedState.containsKey("arg_selected") ? 0 : savedState.getInt("arg_selected", 0);
        builder = new AlertDialog.Builder(getActivity(), getTheme());

        builder.setSingleChoiceItems(R.array.search_type, oldValue, this);
        builder.setTitle(R.string.fstypes);
        builder.setIcon(R.drawable.ic_action_mime_type);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, this);
        this.selected = oldValue;
        return builder.create();
    }

    @Override
    public final void   onSaveInstanceState(final Bundle bundle) {

        super.onSaveInstanceState(bundle);
        // Read back by onCreateDialog when the dialog is recreated.
        bundle.putInt("arg_selected", this.selected);
    }
}

/*
 * Configures the base size dialog as a maximum-size picker. It supplies the max-size title and
 * passes the chosen size to the search dialog.
 */
package it.medieval.castle.gui.search;

import android.os.Bundle;

import it.medieval.castle.R;

public final class SizeSliderDialog extends AbstractSizeDialog
{
    /**
     * Packs the current and maximum sizes into the arguments Bundle, with the minimum fixed at -1,
     * and attaches it to a new dialog.
     */
    public static final AbstractSizeDialog newInstance(final long curSize, final long maxSize)
    {
        final Bundle args;
        final AbstractSizeDialog dialog;

        args = new Bundle();
        args.putLong("cur_size", curSize);
        args.putLong("min_size", -1L);
        args.putLong("max_size", maxSize);

        dialog = new SizeSliderDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected final int getTitleResId()
    {
        return R.string.search_dlg_maxsize;
    }

    @Override
    protected final void applyResult(final SearchDialog searchDialog, final long size)
    {
        searchDialog.setStartDate(size);
    }
}

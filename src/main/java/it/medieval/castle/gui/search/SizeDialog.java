/*
 * Size dialog for the file size filter. The factory sets the current size and a lower bound with
 * no upper bound, and the chosen value goes to the target's setEndDate.
 */
package it.medieval.castle.gui.search;

import android.os.Bundle;

import it.medieval.castle.R;

public final class
SizeDialog
    extends AbstractSizeDialog {

    public static final AbstractSizeDialog
    newInstance(final long currentSize, final long minSize) {
        final Bundle                args        = new Bundle();
        final AbstractSizeDialog    frag;
        args.putLong("cur_size", currentSize);
        args.putLong("min_size", minSize);
        // -1 means no upper bound; the clamping in onCreateDialog leaves it as is.
        args.putLong("max_size", -1);
        (frag = new SizeDialog()).setArguments(args);
        return frag;
    }

    @Override
    protected final int  getTitleResId() {
        return R.string.file_size;
    }

    @Override
    protected final void applyResult(final SearchDialog target, final long value) {
        target.setEndDate(value);
    }
}

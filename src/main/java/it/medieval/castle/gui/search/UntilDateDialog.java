/*
 * Date dialog for the until date. The factory stores the current value and an upper bound with no
 * lower bound, and the result goes to the target's setMinSize.
 */
package it.medieval.castle.gui.search;

import android.os.Bundle;

import it.medieval.castle.R;

import java.util.UUID;

public final class
UntilDateDialog
    extends AbstractDateDialog  {

    public static final AbstractDateDialog
    newInstance(final long curDate, final long maxDate,
                final UUID uuid, final    String splKey ) {

        final AbstractDateDialog    frag;
        final Bundle                args;
        args = new Bundle();
        args.putLong("cur_date", curDate);
        // 0 means no lower bound in the OK check, so only maxDate limits the absolute date.
        args.putLong("min_date", 0);
        args.putLong("max_date", maxDate);
        args.putString("spl_key", splKey);
        args.putSerializable("uuid", uuid);
        (frag = new UntilDateDialog()).setArguments(args);
        return frag;
    }

    @Override
    protected final int  getTitleResId() {
        return R.string.until_date;
    }

    @Override
    protected final void applyResult(final SearchDialog target, final long date) {
        target.setMinSize(date);
    }
}

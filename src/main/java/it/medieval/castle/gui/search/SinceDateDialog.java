/*
 * Date dialog for the since date. The factory stores the current value and a lower bound with no
 * upper bound, and the result goes to the target's setMaxSize.
 */
package it.medieval.castle.gui.search;

import android.os.Bundle;

import it.medieval.castle.R;

import java.util.UUID;

public final class
SinceDateDialog
    extends AbstractDateDialog  {

    public static final AbstractDateDialog
    newInstance(final long curDate, final long minDate,
                final UUID uuid,    final String splKey ) {

        final AbstractDateDialog    frag;
        final Bundle                args;
        args = new Bundle();
        args.putLong("cur_date", curDate);
        args.putLong("min_date", minDate);
        // 0 means no upper bound in the OK check, so only minDate limits the absolute date.
        args.putLong("max_date", 0);
        args.putString("spl_key", splKey);
        args.putSerializable("uuid", uuid);
        (frag = new SinceDateDialog()).setArguments(args);
        return frag;
    }

    @Override
    protected final int getTitleResId() {
        return R.string.since_date;
    }

    @Override
    protected final void applyResult(final SearchDialog target, final long date) {
        target.setMaxSize(date);
    }
}

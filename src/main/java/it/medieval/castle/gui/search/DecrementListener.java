/*
 * Click handler for the minus zoom button; it moves the size dialog's seek bar down one step,
 * which fires the bar's progress listener.
 */
package it.medieval.castle.gui.search;

import android.view.View;

final class
DecrementListener
    implements View.OnClickListener {

    final AbstractSizeDialog       dialog;
    DecrementListener(final AbstractSizeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void
    onClick(View v) {
        dialog.seekBar.incrementProgressBy(-1);
    }
}

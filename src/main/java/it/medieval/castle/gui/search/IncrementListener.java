/*
 * Click handler for the plus zoom button; it moves the size dialog's seek bar up one step, which
 * fires the bar's progress listener.
 */
package it.medieval.castle.gui.search;

import android.view.View;

final class
IncrementListener
    implements View.OnClickListener {

    final AbstractSizeDialog       dialog;
    IncrementListener(final AbstractSizeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void
    onClick(View v) {
        dialog.seekBar.incrementProgressBy(1);
    }
}

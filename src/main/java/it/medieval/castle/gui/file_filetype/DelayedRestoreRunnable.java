/*
 * Runs after the sort popup closes. It clears the owner's sortPopup reference and enables the
 * anchor button again.
 */
package it.medieval.castle.gui.file_filetype;

import android.view.View;

import it.medieval.castle.gui.dialog.ViewEnabler;

final class DelayedRestoreRunnable
    implements Runnable {

    final PopupDismissListener listener;
    private final View anchorView;

    DelayedRestoreRunnable(PopupDismissListener listener,View anchorView) {
        this.listener   = listener;
        this.anchorView = anchorView;
    }

    @Override
    public final void run() {
        listener.owner.sortPopup = null;
        ViewEnabler.setViewEnabled(anchorView,true);
    }

}

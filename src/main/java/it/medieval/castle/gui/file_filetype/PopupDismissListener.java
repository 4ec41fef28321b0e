/*
 * Dismiss handler for the sort popup. It posts a DelayedRestoreRunnable on the anchor view, so the
 * button stays disabled and sortPopup stays set for 150 ms after the popup closes.
 */
package it.medieval.castle.gui.file_filetype;

import android.view.View;
import android.widget.PopupWindow;

final class PopupDismissListener
    implements PopupWindow.OnDismissListener {

    final A_FileType owner;
    private final View        anchorView;

    PopupDismissListener(A_FileType owner,View anchorView) {
        this.owner       = owner;
        this.anchorView = anchorView;
    }

    @Override
    // from PopupWindow.OnDismissListener
    public final void onDismiss() {
        // re-enable the anchor shortly after dismissal
        anchorView.postDelayed(new DelayedRestoreRunnable(this,anchorView),150);
    }

}

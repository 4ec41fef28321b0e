/*
 * Touch listener that consumes every event it receives and does nothing else; it stops touches at
 * the editor's containers.
 */
package it.medieval.castle.gui.file_filetype;

import android.view.MotionEvent;
import android.view.View;

final class NoOpTouchListener
    implements View.OnTouchListener {

    final A_FileType owner;

    NoOpTouchListener(A_FileType owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view,MotionEvent event) {
        // touches swallowed
        return true;
    }

}

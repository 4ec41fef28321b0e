/*
 * Confirm handler for leaving with unsaved edits. It finishes whichever activity
 * A_FileType.instance holds at click time, not the owner it was built with.
 */
package it.medieval.castle.gui.file_filetype;

import android.content.DialogInterface;

final class FinishOnClickListener
    implements DialogInterface.OnClickListener {

    final A_FileType owner;

    FinishOnClickListener(A_FileType owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {
        if (A_FileType.instance!=null) {
            A_FileType.instance.finish();
        }
    }

}

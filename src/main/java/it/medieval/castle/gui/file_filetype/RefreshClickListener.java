/*
 * Confirm handler for the refresh item. It reindexes the shared catalog and redraws the entry
 * list, and does nothing when the activity or the catalog is gone.
 */
package it.medieval.castle.gui.file_filetype;

import android.content.DialogInterface;

final class RefreshClickListener
    implements DialogInterface.OnClickListener {

    final A_FileType owner;

    RefreshClickListener(A_FileType owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {
        if (A_FileType.instance!=null && A_FileType.catalog!=null) {
            A_FileType.catalog.reindex();
            A_FileType.instance.entryAdapter.notifyDataSetChanged();
        }
    }

}

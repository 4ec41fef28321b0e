/*
 * Confirm handler for restoring defaults. It replaces the shared catalog with a fresh default,
 * checks and scrolls to the first row, and recreates the activity. Because catalog is non-null,
 * onCreate keeps this default instead of reloading. catalogHash keeps the loaded value, so unless
 * the loaded catalog already matched the default, a later save sees the default hash and deletes
 * the stored copy.
 */
package it.medieval.castle.gui.file_filetype;

import android.content.DialogInterface;

import it.medieval.castle.category.store.ResourceCache;

final class ResetClickListener
    implements DialogInterface.OnClickListener {

    final A_FileType owner;

    ResetClickListener(A_FileType owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {
        if (A_FileType.instance!=null) {
            if (dialog!=null) {
                dialog.dismiss();
            }
            A_FileType.catalog     = ResourceCache.createDefault(A_FileType.instance);
            A_FileType.instance.entryList.setItemChecked(0,true);
            A_FileType.instance.entryList.setSelection(0);
            // Nulling the adapter and grid makes onSaveInstanceState skip the checked keywords, so
            // the recreated screen starts with none.
            A_FileType.instance.extensionAdapter = null;
            A_FileType.instance.extensionGrid = null;
            A_FileType.instance.recreate();
        }
    }

}

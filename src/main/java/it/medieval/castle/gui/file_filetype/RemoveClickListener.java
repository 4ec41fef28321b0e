/*
 * Confirm handler for merging. It detaches child from parent in the shared catalog, resets the
 * string and drawable index of child and all its descendants to 0, and rebuilds the tree indexes.
 * The activity then reloads the list, keeps the check inside the shorter list, and redisplays the
 * current entry with no keywords checked.
 */
package it.medieval.castle.gui.file_filetype;

import android.content.DialogInterface;

import java.util.ArrayList;

import it.medieval.castle.category.store.Category;

final class RemoveClickListener
    implements DialogInterface.OnClickListener {

    final A_FileType owner;
    private final Category    parent,
                              child;

    RemoveClickListener(A_FileType owner,Category parent,Category child) {
        this.owner  = owner;
        this.parent = parent;
        this.child  = child;
    }

    @Override
    public final void onClick(DialogInterface dialog,int which) {

        final ArrayList   descendants;

        // release the selected folder
        if (A_FileType.catalog!=null && parent.removeChild(child)) {

            // update children, self included
            descendants = new ArrayList();
            TypeTreeUtils.collectDescendants(child,descendants);
            descendants.add(child);
            for (Category entry : (ArrayList<Category>)descendants) {
                A_FileType.catalog.setStringIndex(entry,0);
                A_FileType.catalog.setDrawableIndex(entry,0);
            }
            A_FileType.catalog.root.rebuildIndexes();

            // force refresh the whole tree
            if (A_FileType.instance!=null) {
                A_FileType.instance.entryAdapter.reload();
                // If the checked row now lies past the end, the last row is checked instead; for
                // example, row 4 in a list shrunk to 3 rows becomes row 2.
                if (A_FileType.instance.entryList.getCheckedItemPosition()>=A_FileType.instance.entryList.getCount()) {
                    A_FileType.instance.entryList.setItemChecked(A_FileType.instance.entryList.getCount()-1,true);
                }
                A_FileType.instance.restoreChecked(null);
            }

        }

    }

}

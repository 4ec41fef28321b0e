package it.medieval.castle.gui.worker;

import android.content.Intent;
import android.view.View;

// action button click router
// opening the rename activity
final class RenameClickListener implements View.OnClickListener {
    final FileRenameFragment owner;

    @Override
    public final void onClick(final View view) {
        // This only launches while animator shows its first child, that is, before the task has
        // completed.
        if (owner.animator.getDisplayedChild() == 0) {
            // build up the naming handles activity
            final Intent handle = new Intent(owner.getActivity(), A_TaskFragmentFileActionRename.class);

            // initialize intent
            handle.putExtra("worker_uuid", owner.getTaskId());

            // start
            owner.startActivityForResult(handle, 34944);
        }
    }

    /**
     * 34944 must match the request code that FileRenameFragment.onActivityResult checks.
     * worker_uuid tells the activity which task's data to edit.
     */
    RenameClickListener(final FileRenameFragment fragment) {
        owner = fragment;
    }
}

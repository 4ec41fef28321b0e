/*
 * A Runnable that FileBrowserFragment.onResult posts to the UI thread to apply a new listing: it
 * reloads the saved bookmark state, installs the table, switches to the listing page, refreshes
 * and syncs the book toggle.
 */
package it.medieval.castle.gui.worker;

import android.view.View;

import it.medieval.castle.gui.dialog.TypedPreferences;

final class FileListingUpdater implements Runnable {

    final FileBrowserFragment owner;

    private final TypedPreferences result;

    FileListingUpdater(final FileBrowserFragment fragment, final TypedPreferences preferences) {
        super();
        owner = fragment;
        result = preferences;
    }

    @Override
    public final void run() {
        owner.restoreState();
        owner.loadListing(result);
        owner.animator.setDisplayedChild(1);
        owner.refresh();
        // The listener is detached while the toggle is synced, so setChecked does not trigger
        // onCheckedChanged.
        owner.bookToggle.setOnCheckedChangeListener(null);
        owner.bookToggle.setChecked(owner.adapter.isBookMode());
        owner.bookToggle.setVisibility(View.VISIBLE);
        owner.bookToggle.setOnCheckedChangeListener(owner);
    }
}

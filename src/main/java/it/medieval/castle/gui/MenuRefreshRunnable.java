/*
 * Runnable that invalidates the log fragment's activity options menu, so onPrepareOptionsMenu runs
 * again on the UI thread.
 */
package it.medieval.castle.gui;

/**
 * The menu refresh runnable class.
 */
final class MenuRefreshRunnable
implements Runnable {
    MenuRefreshRunnable(
            final LogFragment logFragment) {
        super();
        this.fragment = logFragment;
    }

    @Override
    public final void run() {
        this.fragment.getActivity().invalidateOptionsMenu();
    }

    final LogFragment fragment;
}

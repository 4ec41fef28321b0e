/*
 * Holds an owner task, a file item and a direction flag, so that a later run() can hand them to
 * the static FileDetailsTask.retrieveMediaInfo.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.cache.FileItem;

/* Runs the owner's deferred action for the given item */
final class DelayedFileAction implements Runnable {

    final FileDetailsTask owner;

    DelayedFileAction(FileDetailsTask owner, FileItem item, boolean toLeft) {
        this.owner = owner;
        this.item = item;
        this.toLeft = toLeft;
    }

    private final FileItem item;
    private final boolean   toLeft;

    @Override
    public final void run() {
        FileDetailsTask.retrieveMediaInfo(owner, item, toLeft);
    }

}

/*
 * Dialog button handler that starts a disconnect worker on the host fragment, with no parameters.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.worker.OperationType;

/**
 * The listener that stops the connection when the page is loaded and ready.
 */
final class DisconnectClickListener implements DialogInterface.OnClickListener {
    DisconnectClickListener(
            final FileBrowserFragment parent) {
        super();
        this.host = parent;
    }

    /**
     * Acts only when the page's state is a LoadablePage that reports both remote and ready. In
     * every other case the click does nothing, whichever button was pressed.
     */
    @Override
    public final void onClick(
            final DialogInterface dialog, final int which) {
        final Page tmpPage = this.host.getPage();
        final LoadablePage tmpLoadable;

        if (tmpPage != null
            && tmpPage.getState() instanceof LoadablePage
            && (tmpLoadable = (LoadablePage) tmpPage.getState()).isRemote()
            && tmpLoadable.isReady()) {
            this.host.executeWorker(OperationType.OP_FILE_DISCONNECT, null);
        }
    }

    final FileBrowserFragment host;
}

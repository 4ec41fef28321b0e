/*
 * Passes the entered name, together with the file item given at construction, to the host fragment
 * as a create-folder worker operation.
 */
package it.medieval.castle.gui;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.dialog.InputResultListener;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.worker.OperationType;

/**
 * The listener that requests the creation of a folder with the entered name.
 */
final class CreatePathListener
implements InputResultListener {
    CreatePathListener(
            final FileBrowserFragment parent,
            final FileItem fileItem) {
        super();
        this.host = parent;
        this.fileItem = fileItem;
    }

    /**
     * The input is sent as typed, untrimmed, under "item_name" next to "file_item"; unchanged and
     * pickedButtonId are not read.
     */
    @Override
    public final void onInputResult(
            final String input, final boolean unchanged, final int pickedButtonId) {
        final TypedPreferences parameters = new TypedPreferences();

        parameters.put("file_item", this.fileItem);
        parameters.put("item_name", input);
        this.host.executeWorker(OperationType.OP_FILE_CREATEPATH, parameters);
    }

    private final FileItem fileItem;
    final FileBrowserFragment host;
}

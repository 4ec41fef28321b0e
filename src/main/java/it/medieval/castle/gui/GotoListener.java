/*
 * Turns text typed into a go-to dialog into a navigation worker request on the host fragment. On
 * local pages it first tries the text as a local file, resolving it through the tab with the
 * option flag false and then true. Failing that, text that parses as a FileUri is sent as a URI.
 * Remote pages get the text as a path, and local pages show an error toast.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.net.Uri;

import it.medieval.castle.cache.FileUri;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.dialog.InputResultListener;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.worker.OperationType;

import java.io.File;

/**
 * The listener that moves the file page to the entered path or URI.
 */
final class GotoListener
implements InputResultListener {
    GotoListener(
            final FileBrowserFragment parent) {
        super();
        this.host = parent;
    }

    @Override
    public final void onInputResult(
            final String input, final boolean unchanged, final int pickedButtonId) {
        final String fileTrimmedTarget = input.trim();
        final Uri fileTargetUri = Uri.parse(fileTrimmedTarget);
        final String fileTargetPath = fileTargetUri.getPath();
        final String fileTargetScheme = fileTargetUri.getScheme();
        // The text counts as a URI only when both scheme and path parse; otherwise the trimmed
        // text itself is used as the path. For example, "/sdcard" has no scheme and is used as
        // typed.
        final boolean fileTargetAppropriate = fileTargetScheme != null && fileTargetPath != null;
        final boolean fileCurrentIsLocal = this.host.settings instanceof LocalFilePage;

        // Only file: URIs or scheme-less text are tried as local files.
        if (fileCurrentIsLocal
                && (!fileTargetAppropriate || "file".equalsIgnoreCase(fileTargetScheme))) {
            final File localTarget = new File(fileTargetAppropriate ? fileTargetPath : fileTrimmedTarget);
            // false is tried before true, and the second attempt runs only when the first yields
            // null.
            String resultUri = this.host.fileContext.tab.resolveFileWithOption(localTarget, false);

            if (resultUri == null) {
                resultUri = this.host.fileContext.tab.resolveFileWithOption(localTarget, true);
            }
            if (resultUri != null) {
                final TypedPreferences parameters = new TypedPreferences();

                parameters.put("file_uri", resultUri);
                this.host.executeWorker(OperationType.OP_FILE_GOTO, parameters);
                return;
            }
        }

        // Reached when local resolution fails or the page is not local.
        if (FileUri.tryParse(fileTrimmedTarget) != null) {
            final TypedPreferences parameters = new TypedPreferences();

            parameters.put("file_uri", fileTrimmedTarget);
            this.host.executeWorker(OperationType.OP_FILE_GOTO, parameters);
        } else if (!fileCurrentIsLocal) {
            final TypedPreferences parameters = new TypedPreferences();

            parameters.put("file_path", fileTargetAppropriate ? fileTargetPath : fileTrimmedTarget);
            this.host.executeWorker(OperationType.OP_FILE_GOTO, parameters);
        } else {
            Toasts.showToast(
                this.host.getPage().getAmbientView(),
                R.string.target_goto_invalid,
                R.string.target_goto_message,
                R.drawable.error_medium);
        }
    }

    final FileBrowserFragment host;
}

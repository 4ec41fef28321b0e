package it.medieval.castle.obex.bluetooth;

import it.medieval.castle.bluetooth.StringTemplates;

/**
 * Default OBEX File Operations implementation.
 */
public final class FileOperations extends FolderBrowser {

    /**
     * Target UUID of this service.
     */
    private static final byte[] targetUuid =
            StringTemplates.hexToBytes("F9EC7BC4953C11D2984E525400DC9E09");

    @Override
    public byte[] getTargetUuid() {
        // Every call and every instance share the same static array.
        return targetUuid;
    }

    /**
     * Deletes a file or folder on the remote peer.
     *
     * Parameters:
     *
     * @param itemPath - the path of the file (or folder) to delete.
     */
    public boolean deleteItem(final String itemPath) {
        try {
            // Deletion is a put with no stream and length -1; the boolean result comes straight
            // from the client.
            return client.putStream(null, itemPath, -1);
        } catch (final Exception exc) {
            // Failures are rethrown unchecked with the path and the cause's message, without the
            // original exception.
            throw sneakyThrow(new Exception(StringTemplates.substituteText(
                "Can't delete \"%1\" item.\n\nReason:\n", itemPath) + exc.getMessage()));
        }
    }

    /**
     * Creates a folder on the remote peer, in the current folder.
     *
     * Parameters:
     *
     * @param name - the name of the folder to create in the current path.
     */
    public void createFolder(final String name) {
        if (name != null) {
            try {
                // Setting the third flag asks setPath to create the folder; a null name does
                // nothing.
                client.setPath(name, false, true);
            } catch (final Exception exc) {
                throw sneakyThrow(new Exception(StringTemplates.substituteText(
                        "Can't create \"%1\" folder.\n\nReason:\n", name) + exc.getMessage()));
            }
        }
    }

    /**
     * Rethrows the given throwable unchanged, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

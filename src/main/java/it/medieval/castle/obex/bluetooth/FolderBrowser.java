package it.medieval.castle.obex.bluetooth;

import it.medieval.castle.bluetooth.StringTemplates;

/**
 * Base class for OBEX-based folder browsing sessions.
 */
public abstract class FolderBrowser extends ObexConnection {

    /**
     * Jumps to the root folder of the remote peer.
     */
    public final void goToRoot() {
        try {
            // An empty name with both flags false reaches the root; goToParent passes null
            // instead.
            client.setPath("", false, false);
        } catch (final Exception exc) {
            // The failure is rethrown unchecked with the cause's message appended; the original
            // exception is not kept as the cause.
            throw sneakyThrow(new Exception("Can't go to root folder.\n\nReason:\n" + exc.getMessage()));
        }
    }

    /**
     * Enters a folder on the remote peer.
     *
     * Parameters:
     *
     * @param name - the name of the folder to enter into.
     */
    public final void enterFolder(final String name) {
        // A null name does nothing.
        if (name != null) {
            try {
                client.setPath(name, false, false);
            } catch (final Exception exc) {
                throw sneakyThrow(new Exception(StringTemplates.substituteText(
                    "Can't enter into \"%1\" folder.\n\nReason:\n", name) + exc.getMessage()));
            }
        }
    }

    /**
     * Jumps to the parent folder of the remote peer.
     */
    public final void goToParent() {
        try {
            // A null name with the second flag set moves up one level.
            client.setPath(null, true, false);
        } catch (final Exception exc) {
            throw sneakyThrow(new Exception("Can't go to parent folder.\n\nReason:\n" + exc.getMessage()));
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

package it.medieval.castle.gui.widget;

import android.content.DialogInterface;

import it.medieval.castle.gui.Preferences;

/**
 * This class is the listener to reset a {@link ChecksumPreference}.<br />
 * <br />
 * Package private.
 */
final class ChecksumResetListener implements DialogInterface.OnClickListener {

    /**
     * The owner preference.
     */
    final ChecksumPreference preference;

    /**
     * Constructor.
     * 
     * @param preference
     *            the owner preference.
     */
    ChecksumResetListener(final ChecksumPreference preference) {
        this.preference = preference;
    }

    /**
     * Called when the user clicks the dialog button.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        preference.setValues(Preferences.checksumAlgorithms);
    }
}

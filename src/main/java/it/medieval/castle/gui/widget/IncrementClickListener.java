package it.medieval.castle.gui.widget;

import android.view.View;

/**
 * This class is the listener to increment by 1 the progress value in {@link PercentagePreference}.<br />
 * <br />
 * Package private.
 */
final class IncrementClickListener implements View.OnClickListener {

    // The owner preference.
    final PercentagePreference preference;

    /**
     * Constructor.
     * 
     * @param preference
     *            the owner preference.
     */
    IncrementClickListener(final PercentagePreference preference) {
        this.preference = preference;
    }

    /**
     * Called when the user clicks the + button.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onClick(final View v) {
        preference.progressBar.incrementProgressBy(1);
    }
}

/*
 * Bridges task cancellation to bitmap decoding. When onCancel fires, it asks the
 * BitmapFactory.Options held since construction to cancel any decode that uses them.
 */
package it.medieval.castle.gui.worker;

import android.graphics.BitmapFactory;

import it.medieval.castle.util.CancelListener;

/* Cancels a pending bitmap decode */
final class CancelDecodeListener implements CancelListener {

    final FileDetailsTask owner;

    CancelDecodeListener(FileDetailsTask owner, BitmapFactory.Options options) {
        this.owner = owner;
        this.options = options;
    }

    private final BitmapFactory.Options options;

    @Override
    public final void onCancel() {
        options.requestCancelDecode();
    }
}

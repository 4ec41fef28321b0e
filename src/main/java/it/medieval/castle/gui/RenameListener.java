/*
 * Sets the text entered in a rename dialog as the local Bluetooth name and reports success or
 * failure with a toast on the options menu's activity.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.BluetoothManager;
import it.medieval.castle.gui.dialog.InputResultListener;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

/**
 * The listener that sets the entered name as the Bluetooth name.
 */
final class RenameListener
implements InputResultListener {
    RenameListener(
            final OptionsMenu parent) {
        super();
        this.host = parent;
    }

    /**
     * Does nothing when the input is unchanged, null or blank after trimming. A false return from
     * setName is turned into an exception. That way it and any thrown error share the failure
     * toast, which carries the error's description.
     */
    @Override
    public final void onInputResult(
            final String input, final boolean unchanged, final int pickedButtonId) {
        final String bluetoothName = (input == null ? null : input.trim());

        if (!unchanged && bluetoothName != null && !bluetoothName.isEmpty()) {
            try {
                if (!BluetoothManager.getDriver().setName(bluetoothName))
                    throw new Exception("setName() returned false: is Bluetooth ON?");
                Toasts.showToast(
                    this.host.activity,
                    R.string.bluetooth_rename_title,
                    R.string.bluetooth_rename_success,
                    R.drawable.tick);
            } catch (final Throwable error) {
                Toasts.showToast(
                    this.host.activity,
                    R.string.bluetooth_rename_title,
                    R.string.bluetooth_rename_failure,
                    ThrowableMessages.describeMessage(error),
                    R.drawable.error_medium);
            }
        }
    }

    final OptionsMenu host;
}

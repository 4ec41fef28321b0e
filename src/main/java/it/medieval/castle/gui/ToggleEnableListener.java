/*
 * Handles clicks for the enable and disable dialogs. It works out the target state from the
 * pressed button and calls setEnabled on the fragment's shared localDevice. It then shows a toast
 * on the page's ambient view, treating a false return like a thrown exception.
 */
package it.medieval.castle.gui;

import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

final class ToggleEnableListener implements android.content.DialogInterface.OnClickListener
{
    final DeviceListFragment fragment;

    ToggleEnableListener(final DeviceListFragment frag)
    {
        this.fragment = frag;
    }
    
    @Override
    public final void onClick(final android.content.DialogInterface inter, final int which)
    {
        try
        {
            // The fragment attaches this handler to the positive button only in state 2 and to the
            // neutral button only in state 0. So positive gives false, meaning disable, and
            // neutral gives true, meaning enable.
            final boolean enable = (which != android.app.AlertDialog.BUTTON_POSITIVE);
            
            if (!this.fragment.localDevice.setEnabled(enable))
                throw new Exception("setEnabled(" + Boolean.toString(enable) + ") returned false.");
            
            // The success message is picked by the requested state, not by reading the adapter
            // again.
            Toasts.showToast(fragment.getPage().getAmbientView(), 2131296924, enable ? 2131297027 : 2131297030, 2130837710);
        }
        catch (final Throwable ex)
        {
            Toasts.showToast(fragment.getPage().getAmbientView(), 2131296924, 2131297116, ThrowableMessages.describeMessage(ex), 2130837696);
        }
    }
}

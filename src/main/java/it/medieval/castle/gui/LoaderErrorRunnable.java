/*
 * Shows a failure toast on the given activity for an error left by a ResultLoader. Reading the
 * error clears it, so running this twice for one failure shows a single toast.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.content.Loader;

import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;

final class LoaderErrorRunnable implements Runnable
{
    private final Loader loader;
    
    final A_ManualSorting activity;
    
    LoaderErrorRunnable(
    	final A_ManualSorting activity,
    	final Loader loader)
    {
        this.activity = activity;
        this.loader = loader;
    }
    
    /********************
     * Interfaces:
     ********************/
    
    @Override
    public final void run()
    {
        final Throwable th;
        
        // The loader must be a ResultLoader, as it is cast without a check.
        if ((th = ((ResultLoader) loader).getError()) != null)
        {
            Toasts.showToast(activity,
                R.string.error_desc,
                ThrowableMessages.describe(th),
                R.drawable.ic_message_failure);
        }
    }
}

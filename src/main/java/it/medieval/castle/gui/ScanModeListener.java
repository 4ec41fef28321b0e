/*
 * Handles clicks for both the scan-mode chooser and the plain confirm dialog that the fragment
 * shows in mode 3. It takes the checked list row as the id when the dialog has one, and otherwise
 * the button code. It makes one call on the fragment's shared localDevice for that id, then shows
 * a success or failure toast on the page's ambient view. A false result, an id with no case, and
 * any exception all lead to the failure toast.
 */
package it.medieval.castle.gui;

import android.content.DialogInterface;

import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ThrowableMessages;

final class ScanModeListener implements android.content.DialogInterface.OnClickListener
{
    final DeviceListFragment fragment;

    ScanModeListener(final DeviceListFragment frag)
    {
        this.fragment = frag;
    }
    
    @Override
    public final void onClick(final android.content.DialogInterface inter, final int which)
    {
        try
        {
            boolean success = false;
            // Starts as the button code and is replaced by the checked row only when the dialog is
            // an AlertDialog whose list view is not null.
            int id = which;

            if (inter instanceof android.app.AlertDialog)
            {
                final android.widget.ListView listView = ((android.app.AlertDialog)inter).getListView();

                // With no row checked, getCheckedItemPosition returns -1, the same value as
                // BUTTON_POSITIVE, so that case is taken.
                if (listView != null)
                    id = listView.getCheckedItemPosition();
            }
            
            // Rows 0 to 4 each map to one call. Any other id leaves success false, for example row
            // 5 or a negative code other than BUTTON_POSITIVE.
            switch (id)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    success = this.fragment.localDevice.isProfileSupported(1);

                    break;
                }

                case 0:
                {
                    success = this.fragment.localDevice.isProfileSupported(3);

                    break;
                }

                case 1:
                {
                    success = this.fragment.localDevice.isProfileConnected(120);

                    break;
                }

                case 2:
                {
                    success = this.fragment.localDevice.isProfileConnected(300);

                    break;
                }

                case 3:
                {
                    success = this.fragment.localDevice.isProfileConnected(1200);

                    break;
                }

                case 4:
                {
                    success = this.fragment.localDevice.isProfileConnected(0);

                    break;
                }
            }

            // Raised as an exception so a false result shares the failure toast with exceptions
            // thrown by the calls, such as one caused by a null localDevice.
            if (!success)
                throw new Exception("setScanMode() returned false.");
            
            Toasts.showToast(this.fragment.getPage().getAmbientView(), 2131296923, 2131297041, 2130837709);
        }
        catch (final Throwable ex)
        {
            Toasts.showToast(this.fragment.getPage().getAmbientView(), 2131296923, 2131297117, ThrowableMessages.describeMessage(ex), 2130837696);
        }
    }
}

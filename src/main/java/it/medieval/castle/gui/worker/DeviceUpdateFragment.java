/*
 * Shows progress while updating a Bluetooth device. The dialog displays the device's icon and name
 * once, then a state line refreshed on each setData call. newInstance only packs the worker, page
 * and preferences into arguments. inflateContent binds the three views and creates the icon loader
 * that setData uses, and every button just calls validate().
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.DeviceClass;
import it.medieval.castle.gui.filename.ItemDescriptions;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

// ==========================================================================
// Progress dialog fragment class for device update                          
// ==========================================================================

public final class DeviceUpdateFragment extends BaseFragment
{
    /**
     * Built in inflateContent from the parent's context; it turns a DeviceClass into the icon
     * shown.
     */
    private ItemDescriptions   iconLoader;
    private TextView           nameView;
    private ImageView          iconView;
    private TextView           stateView;

    /**
     * Set after the first "device_update" payload, so the name and icon are filled once even if
     * that attempt failed.
     */
    private boolean            initialized;


    public static final DeviceUpdateFragment newInstance(UUID worker, Page page, TypedPreferences parms)
    {
        final DeviceUpdateFragment instance = new DeviceUpdateFragment();

        final Bundle arguments = createArguments(worker, page, parms);

        instance.setArguments(arguments);

        return instance;
    }

    // ======================================================================
    // UI DIALOG                                                             
    // ======================================================================

    @Override public final Float inflateContent(LayoutInflater inflater, ViewGroup extra, ViewGroup parent, Bundle b)
    {
        iconLoader = new ItemDescriptions(parent.getContext());

        final View content = inflater.inflate(R.layout.i_page_update, parent, true);

        iconView  = (ImageView)content.findViewById(R.id.pup_logo);
        nameView  = (TextView)content.findViewById(R.id.pup_info1);
        stateView = (TextView)content.findViewById(R.id.pup_info2);

        // The returned dimension is the dialog width; this page uses the regular one.
        return getResources().getDimension(R.dimen.dialog_width_regular);
    }


    @Override protected final void setData(TypedPreferences parms, boolean force)
    {
        super.setData(parms, force);

        // Name and icon are read only from the first payload that carries "device_update"; later
        // payloads only update the state line.
        if (initialized == false && parms.containsKey("device_update") == true)
        {
            try
            {
                // The integer under device_cod is wrapped in a DeviceClass for iconLoader.
                final DeviceClass info = new DeviceClass(parms.getInt("device_cod"));

                nameView.setText(parms.getString("device_name"));
                iconView.setImageDrawable(iconLoader.getIcon(info));
            }
            catch (Throwable e)
            {
                // Ignore exceptions
            }
            finally
            {
                // Runs in finally, so a missing key or a failed lookup still marks the header as
                // done and it is not tried again.
                initialized = true;
            }
        }

        if (parms.containsKey("state") == true)
        {
            // States 0 to 2 map to pgd_state1 through pgd_state3 (for example 1 shows pgd_state2);
            // any other value clears the line.
            switch (parms.getInt("state"))
            {
                case 0: stateView.setText(R.string.pgd_state1); break;
                case 1: stateView.setText(R.string.pgd_state2); break;
                case 2: stateView.setText(R.string.pgd_state3); break;
                default: stateView.setText("");
            }
        }
    }


    // ======================================================================
    // PROGRESS DIALOG                                                       
    // ======================================================================

    @Override public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Info dialog
        showProgress(R.drawable.dialog_icon_device);

        // Set dialog params
        setMessageRes(R.string.pgd_selectdev);

        // Adjust button texts
        setButtonText(DialogButton.BTN_NEGATIVE, R.string.alert_cancel);
    }

    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override protected final void onButtonClick(DialogButton button)
    {
        // Every button, Cancel included, only calls validate().
        validate();
    }
}

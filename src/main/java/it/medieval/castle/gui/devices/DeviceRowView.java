package it.medieval.castle.gui.devices;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.DeviceClass;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.filename.ItemDescriptions;

/**
 * A view which draws a single line in the device list.
 */final class DeviceRowView extends LinearLayout implements EnabledControl {
    
    private final ItemDescriptions colors;
    private final Resources resources;
    private final ImageView stateIcon;
    private final ImageView colorIcon;
    private final TextView  nameText;
    private final TextView  detailText;
    
    DeviceRowView (final Context context) {
        super (context);
        
        // Set the orientation
        this.setOrientation (HORIZONTAL);
        
        // Get a colors extractor
        this.resources = context.getResources ();
        // Supplies the icon, type name and detail for a device class.
        this.colors = new ItemDescriptions (context);
        
        // Load the layout
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            
            // Inflate the view
            inflater.inflate (R.layout.layout_device_row, (LinearLayout) this, true);
        }
        
        // Get the layout GUI items
        this.nameText   = (TextView)  this.findViewById (R.id.label_devices_name);
        this.detailText = (TextView)  this.findViewById (R.id.label_devices_detail);
        this.colorIcon  = (ImageView) this.findViewById (R.id.image_devices_type);
        this.stateIcon  = (ImageView) this.findViewById (R.id.image_devices_state);
    }
    
    public final void setDevice (final RemoteDevice device) {
        // Stored as the view tag so click handlers can read the device back from the row.
        this.setTag (device);
    }
    
    /**
     * A null device leaves the previous contents, which matters when a row is reused.
     */
    public final void bindDevice (final RemoteDevice device) {
        
        String name;
        DeviceClass deviceClass;
        
        // If the device is valid
        if (device != null) {
            
            // Get the device class or retrieve it from the system
            try { deviceClass = device.readDeviceClass (true); }
            catch (final Throwable th) {
                
                // Use an empty device class
                deviceClass = new DeviceClass (-16777216);
            }
            
            // Draw a device color icon
            this.colorIcon.setImageDrawable (this.colors.getIcon (deviceClass));
            
            // Try to set the device name for the associated reference to the device
            try {
                
                // Read device name
                name = device.readName (true);
                
                // If a null name has been retrieved
                if (name == null) {
                    
                    // Set the name to the device address
                    name = device.getAddress ();
                }
                
                // Show the name
                this.nameText.setText (name);
            }
            catch (final Throwable th) {
                
                // Use the "Unknown" resource
                this.nameText.setText (this.resources
                        .getString (R.string.resolve_data_field_unknown));
            }
            
            // Try to set the device detailed description for the associated reference to the device
            try {
                
                // Build the description string
                name = this.colors.getTypeName (deviceClass) + " > " + this.colors.getDetail (deviceClass);
                
                // Show the description
                this.detailText.setText (name);
            }
            catch (final Throwable th) {
                
                // Use the "Unknown" resource
                this.detailText.setText (this.resources
                        .getString (R.string.resolve_data_field_unknown));
            }

            // Try to set the bound state
            try {
                // Bond state 0 shows the paired icon and 1 the connecting icon. Any other value
                // shows disconnected. If reading the state fails, the paired icon is shown.
                switch (device.getBondState ()) {

                case 0:
                    this.stateIcon.setImageResource (R.drawable.ic_state_paired);
                    break;

                case 1:
                    this.stateIcon.setImageResource (R.drawable.ic_state_connecting);
                    break;

                default:
                    this.stateIcon.setImageResource (R.drawable.ic_state_disconnected);
                    break;
                }
            }
            catch (final Throwable th) {

                // No bond state info
                this.stateIcon.setImageResource (R.drawable.ic_state_paired);
            }
        }
    }
    
    @Override
    public final void setOwnEnabled (final boolean enabled) {
        // Bypasses the overridden setEnabled, so ViewEnabler isn't applied here.
        super.setEnabled (enabled);
    }
    
    @Override
    public final void setEnabled (final boolean enabled) {
        ViewEnabler.setViewEnabled ((View) this, enabled);
    }
}

/*
 * Draws one group title in the device list by inflating a label layout into this horizontal layout
 * and keeping its text view, which setLabel fills. DeviceListAdapter creates or reuses these
 * views, then sets each group's label and enabled state.
 */
package it.medieval.castle.gui.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.EnabledControl;
import it.medieval.castle.gui.dialog.ViewEnabler;

/**
 * A view which draws a single, independent group title.
 */final class DeviceLabelView extends LinearLayout implements EnabledControl {
    
    private final TextView label;
    
    DeviceLabelView (final Context context) {
        super (context);
        
        // Set the orientation
        this.setOrientation (HORIZONTAL);
        
        // Load the layout
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            
            // Inflate the view
            inflater.inflate (R.layout.layout_device_label, (LinearLayout) this, true);
        }
        
        // Get the reference to the label object
        this.label = (TextView) this.findViewById (R.id.label_device_list_group);
    }
    
    public final void setLabel (final String label) {
        // A null label keeps the previous text, so a reused view may still show an earlier group's
        // title.
        if (label != null) {
            this.label.setText (label);
        }
    }

    @Override
    public final void setOwnEnabled (final boolean enabled) {
        // Calls the LinearLayout implementation directly, changing only this view's own state,
        // unlike the override below, which hands the work to ViewEnabler.
        super.setEnabled (enabled);
    }
    
    @Override
    public final void setEnabled (final boolean enabled) {
        ViewEnabler.setViewEnabled ((View) this, enabled);
    }
}

package it.medieval.castle.gui.devices;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.medieval.castle.R;
import it.medieval.castle.bluetooth.RemoteDevice;
import it.medieval.castle.gui.FilterableExpandableAdapter;

/**
 * This class handles the expandable adapter for
 * the device list.
 */
public final class DeviceListAdapter extends FilterableExpandableAdapter {
    
    /**
     * Array of icon IDs.
     */
    private final static int[] icons = {
        
        R.drawable.ic_context_menu_item_start,
        R.drawable.ic_context_item_save,
        R.drawable.ic_context_item_delete,
        R.drawable.ic_context_menu_item_stop
    };
    
    /**
     * All adapters share the one global cache, so a change from any adapter shows in every
     * listener.
     */
    private final DeviceCache cache;
    
    /**
     * Creates the group/child source adapter.<br />
     * The device cache interface used by this adapter is
     * connected to a single global cache holder.
     * @param context the creation context for this view.
     * @param filters the groups filter.
     */
    public DeviceListAdapter (final Context context, final boolean[] filters) {
        // The group labels are passed to the superclass. getChildIndices supplies their icons.
        super (context, R.array.context_menu_devices);
        this.cache = DeviceCache.getInstance ();
        this.applyFilterAndNotify (filters, false);
    }
    
    @Override
    public final int[] getChildIndices () {
        // Returns the shared static array, not a copy.
        return (DeviceListAdapter.icons);
    }
    
    @Override
    public final Object getChild (final int group, final int child) {
        return this.getDevice (group, child);
    }
    
    @Override
    public final int getChildrenCount (final int group) {
        // The group position is mapped with toSourceIndex before use as a cache list index.
        return this.cache.getCount (this.toSourceIndex (group));
    }
    
    /**
     * Gets the Nth device in the given group source.<br />
     * @param group a zero-based group index.
     * @param child a zero-based device index.
     * @return a {@link RemoteDevice} object, or null if errors occur.
     */
    public final RemoteDevice getDevice (final int group, final int child) {
        return this.cache.getDevice (this.toSourceIndex (group), child);
    }
    
    @Override
    public final long getChildId (final int group, final int child) {
        // The child position is used as the ID, so IDs repeat across groups and follow list order.
        return child;
    }
    
    @Override
    public final View getChildView (final int group, final int child,
            final boolean lastClicked, View existing, final ViewGroup parent) {
        
        DeviceRowView layout;
        // Null when the index is out of range. bindDevice then leaves the row contents unchanged.
        RemoteDevice remote = this.getDevice (group, child);
        
        // If the row view should be created
        if (parent != null) {
            
            // Create or re-use the view
            if (existing instanceof DeviceRowView) {
                
                // Re-use the device row view layout
                layout = (DeviceRowView) existing;
                // Only a DeviceRowView can be reused. Any other view is replaced with a new row.
                existing = (View) layout;
            }
            else {
                
                // Create a new layout with the given context
                layout = new DeviceRowView (parent.getContext ());
                // A new row is built from the parent's context, which is only reachable when
                // parent is non-null.
                existing = (View) layout;
            }
            
            // Ensure the layout is correctly enabled or disabled
            layout.setEnabled (parent.isEnabled ());
            
            // Initialize its contents
            layout.bindDevice (remote);
            // The device is kept as the row's tag so handlers can recover it from the view.
            layout.setDevice (remote);
        }
        
        // Returns the layout
        return existing;
    }

    @Override
    public final View createGroupView (final int group, final View existing,
            final ViewGroup parent) {
        
        DeviceLabelView layout;
        
        // If the group view can be re-used
        if (existing instanceof DeviceLabelView) {
            
            // Re-use the label view layout
            layout = (DeviceLabelView) existing;
        }
        else {
            
            // Create a new layout with the given context
            layout = new DeviceLabelView (parent.getContext ());
        }
        
        // Set the text and the enabled state
        layout.setLabel   (this.getLabel   (group));
        // Group headers follow the enabled state of the list they belong to.
        layout.setEnabled (parent.isEnabled ());
        
        // Return the created or re-used layout
        return (View) layout;
    }
}

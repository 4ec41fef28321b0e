/*
 * Extends the file selection list adapter for manual reordering. Rows get a drag handle in place
 * of their selection checkbox, and moves reported through a(from, to) are applied to the adapter's
 * item list. The list is changed in place and the view is refreshed right after each move, so the
 * on-screen order follows the list.
 */
package it.medieval.castle.gui;

import it.medieval.castle.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.n;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.file_explorer.ExplorerListView;
import it.medieval.castle.gui.file_explorer.FileSelectionAdapter;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.thumbnail.ThumbManager;

final class DragSortAdapter extends FileSelectionAdapter
    implements n
{
    // This class provides "reordering" features for the default list view adapter.
    
    private final LayoutInflater inflater;
    
    /*******************
     * Constructor:
     *******************/
    
    public DragSortAdapter(
        final Activity activity,
        final ExplorerListView explorer,
        final ItemThumbnails itemBinder,
        final ThumbManager loaderBinder,
        final Boolean initLock)
    {
        super(explorer, itemBinder, loaderBinder, initLock);
        this.inflater = LayoutInflater.from(activity);
    }
    
    @Override
    public final void a(final int from, final int to)
    {
        final ItemList items;
        final FileItem temp;
        
        // Replace item into new position:
        items = getItems();
        // The target index counts positions after the removal: with items A B C D, a(0, 2) removes
        // A to give B C D, then inserts it at 2 to give B C A D.
        temp = (FileItem) items.remove(from);
        items.insertElementAt(temp, to);
        notifyDataSetChanged();
    }
    
    /*******************
     * Inherited methods:
     *******************/
    
    @Override
    public final View getView(
        final int position, 
        final View convertView,
        final ViewGroup adaptView)
    {
        final View baseView;
        
        baseView = super.getView(position, convertView, adaptView);
        // Only a view that differs from convertView is changed, so a row handed back unchanged is
        // not given a second drag handle.
        if (baseView != null && baseView != convertView)
        {
            // Replace checkbox with drag handle:
            baseView.findViewById(R.id.fvl_selected).setVisibility(View.INVISIBLE);
            // The checkbox stays in the layout as an invisible placeholder, and its container no
            // longer takes clicks.
            baseView.findViewById(R.id.row_filename_checkbox_container).setClickable(false);
            // Passing true attaches the handle layout straight into the row.
            inflater.inflate(R.layout.manual_sorting_item_dragger, (ViewGroup) baseView, true);
            
            // Match the enabled state of the overridden check view to the list:
            ViewEnabler.setViewEnabled(
                (View) baseView.findViewWithTag("overridden_check"),
                adaptView.isEnabled());
        }
        
        return baseView;
    }
}

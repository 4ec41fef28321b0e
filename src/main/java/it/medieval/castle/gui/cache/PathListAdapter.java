/*
 * Feeds a drop-down of the navigation path. Positions from 0 up to the history size minus one map
 * to earlier folders, and the position equal to the history size maps to the current folder, so
 * the count is one more than the history size. Drop-down rows show each item's full name with a
 * thumbnail bound through the ItemThumbnails loader, while the non-drop-down view is an empty
 * Space.
 */
package it.medieval.castle.gui.cache;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.filename.ItemThumbnails;
import it.medieval.castle.gui.widget.ThumbView;

public final class PathListAdapter extends BaseAdapter {
    private final ExplorerNavigation navigation;
    private final ItemThumbnails     thumbLoader;
    private final LayoutInflater     inflater;
    private final Context            context;
    
    public PathListAdapter(Context context, ItemThumbnails thumbLoader, ExplorerNavigation navigation) {
        this.inflater    = LayoutInflater.from(context);
        this.context     = context;
        this.thumbLoader = thumbLoader;
        this.navigation  = navigation;
    }

    /**
     * Positions outside 0 to the history size give null. For example, with three history entries,
     * index 3 gives the current folder and index 4 gives null.
     */
    public final FileItem getItemAt(int index) {
        final int size = navigation.history.size();
        
        if ((index>=0) && (index<=size)) {
            return (index==size) ? navigation.getCurrentDir() : (FileItem)navigation.history.get(index);
        }
        else {
            return null;
        }
    }
    
    public final ItemThumbnails getThumbLoader() {
        return thumbLoader;
    }
    
    public final FileItem getCurrentItem() {
        return navigation.getCurrentDir();
    }
    
    @Override
    public final int getCount() {
        return navigation.history.size() + 1;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Only a missing row is inflated; a recycled row gets its icon and text set again below.
        if (convertView==null) {
            convertView = inflater.inflate(2130903141, null);
        }
        
        final ThumbView      icon = (ThumbView )convertView.findViewById(2131231148);
        final TextView       text = (TextView  )convertView.findViewById(2131231149);
        
        // the last row of the open list is the home entry
        if ((parent instanceof ListView) && (position==navigation.history.size())) {
            icon.setThumbResource(2130837695);
            text.setText(2131296665);
            icon.unbind();
        }
        else {
            FileItem item = getItemAt(position);
        
            if (item!=null) {
                text.setText(item.getFullName());
                thumbLoader.bindThumb(item, icon);
            }
        }
        
        return convertView;
    }
    
    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they shift whenever the history changes.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return (convertView==null) ? new Space(context) : convertView;
    }
    
}

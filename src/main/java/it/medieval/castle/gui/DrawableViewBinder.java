/*
 * Lets a SimpleAdapter show Drawable values in ImageViews: returning true marks the view as bound,
 * and returning false leaves the adapter to bind it its own way.
 */
package it.medieval.castle.gui;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

final class DrawableViewBinder implements SimpleAdapter.ViewBinder
{
    final A_Resolver resolver;
    
    /*******************
     * Constructor:
     *******************/
    
    DrawableViewBinder(final A_Resolver resolver)
    {
        this.resolver = resolver;
    }
    
    /*******************
     * Inherited methods:
     *******************/
    
    @Override
    public final boolean setViewValue(
        final View view, final Object data, final String textRepresentation)
    {
        if (view instanceof ImageView && data instanceof Drawable)
        {
            // A failure while setting the image is ignored and falls through to false, handing the
            // view back to the adapter's own binding.
            try
            {
                ((ImageView) view).setImageDrawable((Drawable) data);
                return true;
            }
            
            catch (final Throwable th) {}
        }
        
        return false;
    }
}

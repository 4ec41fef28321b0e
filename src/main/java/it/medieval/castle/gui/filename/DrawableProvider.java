/*
 * Resolves the icon for a file item by looking up its source-type path in a ResourceCache, and
 * falls back to a fixed built-in drawable when there is no cache or the cache has no entry for the
 * key.
 */
package it.medieval.castle.gui.filename;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

public final class DrawableProvider {
    private final Resources resources;
    private final ResourceCache iconSource;

    public DrawableProvider(Context ctx) {
        resources = ctx.getResources();
        iconSource = ResourceCache.getInstance();
    }

    /**
     * Takes the cache to use; passing null makes every lookup fall back to the built-in icon.
     */
    public DrawableProvider(Context ctx, ResourceCache iconSource) {
        resources = ctx.getResources();
        this.iconSource = iconSource;
    }

    public final Drawable getItemDrawable(FileItem item) {
        return getKeyDrawable((item == null) ? null : item.getSourceType());
    }

    public final Drawable getKeyDrawable(TreePath key) {
        Drawable drwbl = (iconSource == null) ? null : iconSource.getDrawable(key);
        return (drwbl != null) ? drwbl : resources.getDrawable(R.drawable.fi_38);
    }   
}

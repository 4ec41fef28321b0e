/*
 * Fetches the display text for a type key from a ResourceCache, or returns the unknown-type string
 * when no cache is set or the cache returns null for the key.
 */
package it.medieval.castle.gui.filename;

import android.content.Context;
import android.content.res.Resources;

import it.medieval.castle.R;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;

public final class TextProvider {
    private final Resources resources;
    private final ResourceCache textSource;

    public TextProvider(Context ctx) {
        resources = ctx.getResources();
        textSource = ResourceCache.getInstance();        
    }

    /**
     * A null cache makes getKeyText always return the fallback text.
     */
    public TextProvider(Context ctx, ResourceCache textSource) {
        resources = ctx.getResources();
        this.textSource = textSource;
    }

    public final String getKeyText(TreePath key) {
        String str = (textSource == null) ? null : textSource.getString(key);
        return (str != null) ? str : resources.getString(R.string.unknown_type);
    }
}

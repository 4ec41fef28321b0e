/*
 * Callback that receives a file item together with whether it is now selected or deselected.
 */
package it.medieval.castle.gui.file_explorer.widget;

import it.medieval.castle.cache.FileItem;

public interface BreadCrumbListener
{
   public abstract void onSelectionChanged (final FileItem file, final boolean selected);
}

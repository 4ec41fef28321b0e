/*
 * Receives the choice made in ItemActionDialog2. The name and category may be null, and overwrite
 * is either null or TRUE.
 */
package it.medieval.castle.gui;

import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.cache.FileItem;

public interface ItemActionListener {
	public abstract void onSelected (FileItem item, String name, Boolean overwrite, TreePath category);
}

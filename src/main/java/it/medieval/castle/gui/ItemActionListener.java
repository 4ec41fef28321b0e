package it.medieval.castle.gui;

import it.medieval.castle.core.storage.category.CategoryNode;
import it.medieval.castle.cache.FileItem;

/**
 * Receives the dialog's choice. Name, overwrite and category may each be null.
 */
public interface ItemActionListener {
	public abstract void onSelected (FileItem item, String name, Boolean overwrite, CategoryNode category);
}

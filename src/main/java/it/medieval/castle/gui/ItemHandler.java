/*
 * Callback taking one FileItem per call, with no result returned.
 */
package it.medieval.castle.gui;

import it.medieval.castle.cache.FileItem;

public interface ItemHandler {

  // Handle an item
  public void handleItem(FileItem item);
}

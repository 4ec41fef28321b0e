/*
 * Immutable snapshot of a listing that counts its folder and file entries once, at construction.
 */
package it.medieval.castle.gui;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.bluetooth.model.ServiceChannel;

import java.util.Iterator;

// Listing information container
public final class ListingInfo {
  public final ServiceChannel connection;
  public final FileItem item;
  public final ItemList listing;
  public final int folderCount;
  public final int fileCount;
  public final int totalCount;

  // Constructor with parameters and computed values
  public ListingInfo(ServiceChannel connection, FileItem item, ItemList listing) {
    int folders = 0;
    int files = 0;
    int total = 0;
    // A null listing leaves all three counts at zero.
    if (listing != null) {
      // The total counts null entries too, so it can exceed folders plus files. For example, a
      // list of three with one null gives total 3 and a sum of 2.
      total = listing.size();
      FileItem listedItem;
      for (Iterator i = listing.iterator(); i.hasNext(); ) {
        listedItem = (FileItem)i.next();
        if (listedItem != null) {
          if (listedItem.getType().isContainer()) {
            folders += 1;
          } else {
            files += 1;
          }
        }
      }
    }
    this.connection = connection;
    this.item = item;
    this.listing = listing;
    this.folderCount = folders;
    this.fileCount = files;
    this.totalCount = total;
  }
}

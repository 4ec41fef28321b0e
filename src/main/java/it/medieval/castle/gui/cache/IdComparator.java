package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for the item name
final class IdComparator implements Comparator
{
   // Compare items using their names
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Compare item names
      return (( FileItem)leftItem).getFullName().compareTo
             ((( FileItem)rightItem).getFullName());
     }
}

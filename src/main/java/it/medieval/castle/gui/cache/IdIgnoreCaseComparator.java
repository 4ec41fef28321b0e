package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for case-insensitive item name
final class IdIgnoreCaseComparator implements Comparator
{
   // Compare item names ignoring the case
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Compare item names ignoring the case sensitivity
      return (( FileItem)leftItem).getFullName().compareToIgnoreCase
             ((( FileItem)rightItem).getFullName());
     }
}

package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for the item extension
final class KeyComparator implements Comparator
{
   // Compare items using its filename extension
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Just sort items alphabetically by extension
      return (( FileItem)leftItem ).getExtension().compareTo
             ((( FileItem)rightItem).getExtension());
     }
}

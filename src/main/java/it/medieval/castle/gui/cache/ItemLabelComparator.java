package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileAttributes;
import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for the item attributes
final class ItemLabelComparator implements Comparator
{
   // Compare items by using their attributes text
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Get attributes info from both items
      final FileAttributes leftInfo  = ((FileItem)leftItem).getInfo();
      // Missing attributes compare as the empty string, so items without attribute info sort
      // before any with non-empty text.
      final FileAttributes rightInfo = ((FileItem)rightItem).getInfo();

      // Use string comparison
      return (( leftInfo  != null ) ?  leftInfo.toString() : "" ).compareTo
             (( rightInfo != null ) ? rightInfo.toString() : "" );
     }
}

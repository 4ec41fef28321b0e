package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for the item's MIME type
final class TextComparator implements Comparator
{
   // Compare items using their MIME type
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Get item's MIME types from both items
      String leftMIME = ((FileItem)leftItem).getMimeType();
      // A null MIME type compares as the empty string, so such items sort first; the comparison is
      // case-sensitive.
      String rightMIME = ((FileItem)rightItem).getMimeType();

      // Use string comparison (sort items alphabetically by MIME)
      return (( leftMIME  !=  null ) ? leftMIME  : "" ).compareTo
             (( rightMIME !=  null ) ? rightMIME : "" );
     }
}

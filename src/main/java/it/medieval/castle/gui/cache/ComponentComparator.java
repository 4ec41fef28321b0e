package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.category.store.TreePath;

import java.util.Comparator;

// Actual comparator for the item's file type
final class ComponentComparator implements Comparator
{
   // Compare items using their file type text
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Get item's file types from both items
      final TreePath leftType  = ((FileItem)leftItem ).getSourceType();
      // Null source types compare as the empty string and sort first; others compare by their
      // toString() text.
      final TreePath rightType = ((FileItem)rightItem).getSourceType();

      // Use string comparison
      return (( leftType  != null ) ? leftType.toString()  : "" ).compareTo
             (( rightType != null ) ? rightType.toString() : "" );
     }
}

package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemType;

import java.util.Comparator;

// Actual comparator for the item type
final class ItemTypeComparator implements Comparator
{
   // Compare items using their type
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // If the extra flag is false, use a virtual IT_FSYS type
      final ItemType leftType  = (((FileItem)leftItem).getExtra ( 57349 ) == Boolean.FALSE ) ? ItemType.IT_FSYS : ((FileItem)leftItem ).getType();
      // Only a value identical to Boolean.FALSE under key 57349 substitutes IT_FSYS; null or TRUE
      // uses the real type. Results follow enum declaration order, so reordering ItemType changes
      // the sort.
      final ItemType rightType = (((FileItem)rightItem).getExtra( 57349 ) == Boolean.FALSE ) ? ItemType.IT_FSYS : ((FileItem)rightItem).getType();

      // Use enum comparison (declaration order)
      return leftType.compareTo( rightType );
     }
}

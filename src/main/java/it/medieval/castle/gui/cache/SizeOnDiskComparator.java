package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for item size
final class SizeOnDiskComparator implements Comparator
{
   // Compare items size (unknown is considered as "minimal size")
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Get item content length
      long v1 = ((FileItem)leftItem ).getContentLength();
      long v2 = ((FileItem)rightItem).getContentLength();

      // Zero items when value is considered unknown
      if ( v1 < 0L ) v1 = 0L;
      // Negative lengths count as zero, so unknown sizes tie with empty items. Relational tests
      // avoid overflow from casting a long difference.
      if ( v2 < 0L ) v2 = 0L;

      // Return result as an int value
      if ( v1 > v2 ) return 1;
      if ( v1 == v2 ) return 0;
      return -1;
     }
}

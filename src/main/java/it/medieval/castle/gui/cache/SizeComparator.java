package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for file item date
final class SizeComparator implements Comparator
{
   // Compare items date (unknown is considered as the minimal value)
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Get item dates
      long v1 = ((FileItem)leftItem ).getContentDate();
      long v2 = ((FileItem)rightItem).getContentDate();

      // Zero items when value is considered unknown
      if ( v1 < 0L ) v1 = 0L;
      // Negative dates count as zero, so unknown dates tie with a zero date. Relational tests
      // avoid the overflow an int cast of a long difference could cause.
      if ( v2 < 0L ) v2 = 0L;

      // Return result as an int value
      if ( v1 > v2 ) return 1;
      if ( v1 == v2 ) return 0;
      return -1;
     }
}

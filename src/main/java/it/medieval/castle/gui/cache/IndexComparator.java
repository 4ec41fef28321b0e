package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

//**************************************************************************
// Actual comparator for the "SF_SYSTEM" sort field case, using the integer
// value stored in the item extra data (missing values count as zero)
//**************************************************************************
final class IndexComparator implements Comparator
{
   // Compare items by their extra integer value
   @Override
   public final int compare( final Object leftModel, final Object rightModel )
     {
      // Get nodes in pure cast
      final FileItem leftNode  = (FileItem)leftModel;
      final FileItem rightNode = (FileItem)rightModel;

      // Get the stored values
      final Integer leftVal  = (Integer)leftNode .getExtra( 57357 );
      // The value under extra key 57357 must be an Integer or null; any other type throws
      // ClassCastException.
      final Integer rightVal = (Integer)rightNode.getExtra( 57357 );

      // Treat missing values as zero
      final int v1 = ( leftVal  == null ) ? 0 : leftVal;
      // Missing values count as zero, so they tie with items storing 0.
      final int v2 = ( rightVal == null ) ? 0 : rightVal;

      // Return result as an int value
      if ( v1 > v2 ) return 1;
      if ( v1 == v2 ) return 0;
      return -1;
     }
}

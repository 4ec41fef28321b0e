package it.medieval.castle.gui.cache;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.viewsettings.FolderViewConfig;
import it.medieval.castle.gui.viewsettings.SortConfig;
import it.medieval.castle.gui.viewsettings.SortCriteriaList;
import it.medieval.castle.gui.viewsettings.SortCriterion;
import it.medieval.castle.gui.viewsettings.SortMode;

import java.util.Collections;
import java.util.Comparator;

//****************************************************************************
// ListSorter class defines static methods to perform item list sorting,
// based on visualization settings described in the FolderViewConfig object.
//****************************************************************************

public final class ListSorter
{
   //=========================================================================
   // Performs the sorting of the specified files/directories list <items>
   // based on information inside current folder's visual settings. If
   // <items> or <viewInfo> is null, or if the view has no sort settings,
   // false is returned; false is also returned when the operation is
   // cancelled.
   //=========================================================================
   @SuppressWarnings("unchecked")
   public final static boolean sortItems( final ItemList items, final FolderViewConfig viewInfo, final CancelToken cancelToken )
     {
      // Check parameters
      if ( items == null || viewInfo == null ) return false;

      // Check if sorting is delegated for this view
      if ( viewInfo.isLutEnabled() )
        {
         // Perform delegated sorting and quit
         return LutDatabase.sortByOrder( items, viewInfo.files, cancelToken );
        }

      // Localize sort data
      final SortConfig sortInfo = viewInfo.sort;

      // Sort using criteria that have been defined for "BOTH"
      if ( items != null && sortInfo != null )
        {
         // Do the sorting job using each criterion that is defined for "BOTH" modes
         for ( SortCriterion mainCriterion : sortInfo.getForKind( SortMode.SM_BOTH ) )
           {
            // Collections.sort is stable, so each later criterion becomes the primary key and
            // earlier ones only break its ties. A criterion without a comparator is skipped.
            final Comparator comparator = ComparatorFactory.comparatorFor( mainCriterion );
            if ( comparator != null ) Collections.sort( items, comparator );
            // Every cancel check returns false, leaving items in whatever order the completed
            // steps produced.
            if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
           }

         // Now iterate over sort criteria that have been defined for either
         // "PATH" or "FILE" modes; this is done as a separate process that
         // first splits the original list in two sub-lists (one with all
         // items receiving directory-sort and the other with items receiving
         // file-sort), do the sorting for each sub-list separately, and then
         // restore the original ordering. To do it until the end, we need an
         // array of flags ("isContainer") to check wether an item is to be
         // inserted in the "dirs" or in the "files" list, and iteration
         // integers ("dirIndex" and "fileIndex") to keep track of the index
         // inside the two partial lists ("dirsList" and "filesList").
         final SortCriteriaList pathCriteria = sortInfo.getForKind( SortMode.SM_PATH );
         final SortCriteriaList fileCriteria = sortInfo.getForKind( SortMode.SM_FILE );
         // The split pass runs after the BOTH pass and only when PATH or FILE criteria exist; it
         // reorders items within each kind but never moves a directory into a file slot.
         if ( pathCriteria.isEmpty() == false || fileCriteria.isEmpty() == false )
           {
            // Get the amount of objects to be split, and create the array of flags and the two sub-lists
            final int itemCount = items.size();
            // Flags record where containers were, so the merge puts each kind back into its own
            // slots. Example: [f1, d1, f2] keeps a directory at index 1 and files at 0 and 2,
            // whatever the sublist order.
            final boolean isContainer[] = new boolean[itemCount];
            final ItemList dirsList  = new ItemList();
            final ItemList filesList = new ItemList();

            // Partition the sublists
            for ( int i = 0 ; i < itemCount; i++ )
              {
               // Split element in the correct list, and keep track of
               // its kind (file/dir) for later step of the process
               FileItem currItem = items.get( i );
               isContainer[i] = currItem.getType().isContainer();
               if ( isContainer[i] ) dirsList.add( currItem );
               else filesList.add( currItem );
               if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
              }

            // Iterate over criteria defined for PATH kind
            for ( SortCriterion criterion : pathCriteria )
              {
               final Comparator comparator = ComparatorFactory.comparatorFor( criterion );
               if ( comparator != null ) Collections.sort( dirsList, comparator );
               if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
              }

            // Iterate over criteria defined for FILE kind
            for ( SortCriterion criterion : fileCriteria )
              {
               final Comparator comparator = ComparatorFactory.comparatorFor( criterion );
               if ( comparator != null ) Collections.sort( filesList, comparator );
               if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
              }

            // Recreate the original list from the two sorted sublists
            int dirIndex = 0;
            // Each index advances only on its own kind; the flag counts equal the sublist sizes,
            // so neither index runs past its list.
            int fileIndex = 0;

            // Iterate over original overall list
            for ( int i = 0 ; i < itemCount; i++ )
              {
               // Expect a directory or a file according to current flag
               if ( isContainer[i] ) items.set( i, dirsList.get( dirIndex++ ) );
               else items.set( i, filesList.get( fileIndex++ ) );
              }
            // A cancel is checked only once the merge is over, so every item is back in the list.
            if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
           }
        }
      else return false;

      // Done
      return true;
     }
}

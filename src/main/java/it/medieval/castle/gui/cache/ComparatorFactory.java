package it.medieval.castle.gui.cache;

import it.medieval.castle.gui.viewsettings.SortCriterion;

import java.util.Collections;
import java.util.Comparator;

//****************************************************************************
// The ComparatorFactory class creates the comparator matching a sort
// criterion, keeping the implementation of each comparator in a separated
// class
//****************************************************************************
public final class ComparatorFactory
{
   // Factory method returns the comparator for the specified sort criterion
   @SuppressWarnings("unchecked")
   final static Comparator comparatorFor( final SortCriterion sortCrit )
     {
      // Check parameters
      Comparator sortFunc = null;
      // A null criterion, SF_NONE or any unlisted field yields null, which sortItems skips. Each
      // call builds a new comparator instance.
      if ( sortCrit != null )
        {
         // Get proper comparator
         switch ( sortCrit.field )
           {
            case SF_FILEEXT: sortFunc = new KeyComparator();              break;
            case SF_MIMETYPE: sortFunc = new TextComparator();            break;
            case SF_DATE: sortFunc = new SizeComparator();                break;
            case SF_SIZE: sortFunc = new SizeOnDiskComparator();          break;
            case SF_ATTRIB: sortFunc = new ItemLabelComparator();         break;
            case SF_SYSTEM: sortFunc = new IndexComparator();             break;
            case SF_NAMEI: sortFunc = new IdIgnoreCaseComparator();       break;
            case SF_NAMEW: sortFunc = new NaturalOrderComparator();       break;
            case SF_PATH: sortFunc = new ParentPathComparator();          break;
            case SF_ITEMTYPE: sortFunc = new ItemTypeComparator();        break;
            case SF_FILETYPE: sortFunc = new ComponentComparator();      break;
            case SF_NAME: sortFunc = new IdComparator();                    break;

            // No comparator for these cases
            case SF_NONE:
            // Returning here skips the isAscending() wrapping, so only fields with a comparator
            // are ever wrapped by reverseOrder.
            default: return sortFunc;
           }

         // Reverse the comparator when the criterion asks for it
         if ( sortCrit.isAscending() ) sortFunc = Collections.reverseOrder( sortFunc );
        }

      // Return the comparator (null if none)
      return sortFunc;
     }
}

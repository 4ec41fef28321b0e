package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

// Actual comparator for the "SF_NAMEW" sort field case
final class NaturalOrderComparator implements Comparator
{
   //=========================================================================
   // Compare items using alphabetical and numerical way for file names
   //=========================================================================
   @Override
   public final int compare( final Object leftItem, final Object rightItem )
     {
      // Assume equal values
      int compareValue = 0;

      // Perform comparison
      final NumberScanner leftName  = new NumberScanner(((FileItem)leftItem ).getFullName());
      // Names are scanned in step: digit runs compare by numeric value, digits sort before any
      // other character, and other characters compare case-insensitively. Examples: "file2"
      // precedes "file10" since 2 < 10; "a07" equals "a7"; "0x10" equals "16"; "Abc" equals "abc".
      final NumberScanner rightName = new NumberScanner(((FileItem)rightItem).getFullName());
      while ( leftName.hasMore() )
        {
         // Left name is longer than right name
         if ( rightName.atEnd() ) { compareValue =  1; break; }

         // Get left and right character to compare next
         final char leftChar  = leftName.nextChar();
         // The right character is read only after atEnd() was checked, so nextChar() stays inside
         // the right name.
         final char rightChar = rightName.nextChar();

         // Numbers are alphabetically before other characters
         if ( Character.isDigit( leftChar ) )
           {
            // Right char is numerical too?
            if ( Character.isDigit( rightChar ) )
              {
               // Both number-typed, compare them
               final long leftVal  = leftName.parseNumber( leftChar );
               // Each parse moves its scanner past the whole number, so the loop resumes after
               // both runs.
               final long rightVal = rightName.parseNumber( rightChar );
               if ( leftVal > rightVal ) { compareValue =  1; break; }
               if ( leftVal < rightVal ) { compareValue = -1; break; }

               // Numbers are equal, just continue
               continue;
              }

            // Left number is "smaller" anyway
            compareValue = -1; break;
           }
         else if ( Character.isDigit( rightChar ) )
           {
            // Left char is not numerical but right one is a number: then string
            // is ordered after number, so is "greater" than the first one, and
            // we are done without look deeper into string contents
             compareValue = 1; break;
           }
         else
           {
            // Both characters are not numbers, compare them as normal chars
            final Character leftCaseInsensitiveChar  = Character.toLowerCase( leftChar );
            final Character rightCaseInsensitiveChar = Character.toLowerCase( rightChar );
            compareValue = leftCaseInsensitiveChar.compareTo( rightCaseInsensitiveChar );
            if ( compareValue != 0 ) break;
            // Characters are equal, just continue
           }
        }

      // Left name is exhausted with no difference: the right name is "greater" if it has more to parse
      if ( compareValue == 0 && rightName.hasMore() ) compareValue = -1;

      // Return final result
      return compareValue;
     }
}

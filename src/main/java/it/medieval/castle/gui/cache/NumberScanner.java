package it.medieval.castle.gui.cache;

//*************************************************************************
// Helper class to parse numbers during item list numerical sorting
//*************************************************************************
final class NumberScanner
{
   // Internal data
   private final StringBuilder text;
   /**
    * index always points at the next unread character; parseNumber expects it just past firstChar.
    */
   private       int index;

   // Parses a series of digits inside a string to get a long value
   public final long parseNumber( final char firstChar )
     {
      // Handle hexadecimal numbers starting with "0x" or "0X" sequence;
      // if no hex digit follows, the "0" alone is read as a decimal value
      if ( firstChar == '0' && index < text.length() && Character.toLowerCase( text.charAt( index )) == 'x' )
        {
         // Read hex digit sequence and return its long value
         final StringBuilder builder = new StringBuilder();
         // restoreIndex lets a bare "0x" fall back: the index returns to the "x", "0" is read as
         // decimal zero, and "x" is compared next as a normal character. Example: "0x1F" parses to
         // 31.
         final int restoreIndex = index;

         // Skip the "x" and fill in the buffer with valid hex digits
         index++;
         while ( index < text.length() )
           {
            // Search for a sequence of digit and store it's value
            final char currChar = text.charAt( index );
            if ( Character.isDigit( currChar ) || ( currChar >= 'a' && currChar <= 'f' ) || ( currChar >= 'A' && currChar <= 'F' ) )
              {
               builder.append( currChar );
               index++;
              }
            else break;
           }

         // Resulting value
         if ( builder.length() > 0 ) return parseClamped( builder.toString(), 16 );
         else index = restoreIndex;
        }

      // If here, just read a normal decimal number, including the first digit
      final StringBuilder builder = new StringBuilder();
      builder.append( firstChar );
      while ( index < text.length() )
        {
         // Search for a sequence of digit and store it's value
         final char currChar = text.charAt( index );
         // Runs are unbounded: a decimal value beyond long range, or hex above 7fffffffffffffff,
         // is clamped to Long.MAX_VALUE.
         if ( Character.isDigit( currChar ) ) { builder.append( currChar ); index++; } else break;
        }

      // Return parsed number value
      return parseClamped( builder.toString(), 10 );
     }

   // Parses a digit run, clamping values beyond long range to Long.MAX_VALUE
   private static long parseClamped( final String digits, final int radix )
     {
      try { return Long.parseLong( digits, radix ); }
      catch ( final NumberFormatException e ) { return Long.MAX_VALUE; }
     }

   // True if there are more characters
   public final boolean hasMore() { return index < text.length(); }

   // True if index points beyond name
   public final boolean atEnd() { return index >= text.length(); }

   // Get next character
   public final char nextChar() { return text.charAt( index++ ); }

   // Construtor at a string
   public NumberScanner( final String name ) { text = new StringBuilder( name ); index = 0; }
}

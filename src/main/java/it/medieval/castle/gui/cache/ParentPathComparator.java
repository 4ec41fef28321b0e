package it.medieval.castle.gui.cache;

import it.medieval.castle.cache.FileItem;

import java.util.Comparator;

//**************************************************************************
// Actual comparator for a file URI parent path
//**************************************************************************
final class ParentPathComparator implements Comparator
{
   // Helper method: extract containing path from file's URI
   private final static String parentOf( String fileUri )
     {
      // URIs ending with a slash are kept as they are
      if ( fileUri.endsWith( "/" ) == false )
        {
         // Remove file name from the URI
         final int index = fileUri.lastIndexOf( '/' );
         // Text after the last slash is cut, keeping the slash: "a/b/c.txt" becomes "a/b/". A URI
         // without a slash is compared whole; one ending in a slash is its own parent.
         if ( index != -1 ) fileUri = fileUri.substring( 0, index + 1 );
        }

      // Return new URI
      return fileUri;
     }

   // Compare only the folder portion of the URI
   @Override
   public final int compare( final Object leftModel, final Object rightModel )
     {
      // Get nodes in pure cast
      final FileItem leftNode  = (FileItem)leftModel;
      final FileItem rightNode = (FileItem)rightModel;

      // Get left/right parent path
      return parentOf( leftNode.getUri( false )).compareTo
             ( parentOf( rightNode.getUri( false )));
     }
}

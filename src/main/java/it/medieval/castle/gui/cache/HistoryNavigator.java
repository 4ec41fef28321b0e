package it.medieval.castle.gui.cache;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.viewsettings.FolderViewConfig;

import java.util.ArrayList;
import java.util.HashMap;

//****************************************************************************
// The HistoryNavigator class combines the ExplorerNavigation with the
// NavigationHistory class to manage current directory history and content,
// including sorting based on actual view settings.
//****************************************************************************
public final class HistoryNavigator extends NavigationHistory
{
   //=========================================================================
   // Frequently used constants
   //=========================================================================
   public final static FileUriType fileUriType = FileUriType.FUT_URI;

   //=========================================================================
   // Reloads node children from new data
   //=========================================================================
   public final void reloadNode( final ItemList loadedChildren, final ExplorerNode parentNode, final CancelToken cancelToken )
     {
      // There is something to load?
      if ( parentNode != null )
        {
         // Load new nodes, without forcing the expanded state
         loadNodes( loadedChildren, parentNode.getPathFor( fileUriType ), fileUriType, null, cancelToken );
        }
     }

   //=========================================================================
   // Loads or reloads node children from new data
   //=========================================================================
   public final void loadNodes( final ItemList loadedChildren, final String targetPath, final FileUriType targetType,
                                final Boolean setExpanded, final CancelToken cancelToken ) {
      // Check parameters
      if ( loadedChildren != null )
        {
         // Collect the explorer nodes matching the target path
         final boolean markExpanded    = setExpanded == Boolean.TRUE;
         // setExpanded is compared by identity with Boolean.TRUE, so only TRUE forces expansion;
         // null and FALSE leave each node's expanded state as it is. Several explorer nodes can
         // match one path, and each gets the same children.
         final ArrayList<ExplorerNode> nodeList = getFileExplorer().findNodes( targetPath, targetType, null, markExpanded, cancelToken );

         // Load the children of all collected nodes from the loaded data
         if ( nodeList.isEmpty() == false && CancelToken.isCancelledSafely( cancelToken ) == false )
           {
            // Create a name map for pre-loaded nodes
            final HashMap<String, ExplorerNode> nameMap = ExplorerNode.buildNameMap( loadedChildren, cancelToken );
            // The name map is built once and shared by every matching node; a cancel while
            // building it stops before any node is touched.
            if ( CancelToken.isCancelledSafely( cancelToken ) == false )
              {
               // Iterate over all nodes...
               for ( ExplorerNode node : nodeList )
                 {
                  // Force node expanded state when requested and load its children
                  if ( markExpanded && node.isLoaded() == false && node.isExpandable() ) node.setExpanded( true );
                  // Cancellation is checked between nodes, so a cancel can leave earlier nodes
                  // reloaded and later ones unchanged.
                  if ( CancelToken.isCancelledSafely( cancelToken ) ) break;
                  node.loadChildren( nameMap, cancelToken );
                 }
              }
           }
        }
     }

   //=========================================================================
   // Collapses the tree nodes shown at the given url
   //=========================================================================
   public final void collapseTo( final String targetUrl, final CancelToken cancelToken )
     {
      for ( ExplorerNode node : (ArrayList<ExplorerNode>) getFileExplorer().findNodes( targetUrl, FileUriType.FUT_URL, null, false, cancelToken ) )
        {
         if ( CancelToken.isCancelledSafely( cancelToken ) ) break;
         node.setExpanded( false );
        }
     }

   //=========================================================================
   // Go back at the last item in the list, following navigation history
   //=========================================================================
   public final boolean goBack()
     {
      // Unstack the last FileItem
      if ( history.isEmpty() ) return false;
      // An empty history returns false and leaves the current directory unchanged.
      currentDir.set( history.pop() );
      return true;
     }

   //=========================================================================
   // Navigates to a new point in path
   //=========================================================================
   public final boolean navigateTo( final FileItem pointInPath )
     {
      // Go to a new container?
      if ( pointInPath != null && pointInPath.getType().isContainer() )
        {
         // Store current item in the history, and replace current item
         history.push( currentDir.get() );
         // Null or non-container items return false without touching the history. The previous
         // current directory is pushed even when it is null.
         currentDir.set( pointInPath );
         return true;
        }
      return false;
     }

   //=========================================================================
   // Sets new current directory and builds the navigation history from a
   // sequence of items. Returns true on success.
   //=========================================================================
   public final boolean setPath( final ItemList pointInPath )
     {
      // Force an empty history and get the current dir as default
      final FileItem currentItem;
      // Only the history item at index 0 survives the reset, or the current directory when the
      // history is empty; it becomes the current directory when the path is null or empty.
      if ( history.isEmpty() ) currentItem = (FileItem)currentDir.get(); else currentItem = (FileItem)history.get( 0 );
      history.clear();

      // Check parameters...
      if ( pointInPath == null || pointInPath.isEmpty() )
        {
         // Set to current dir and exit
         currentDir.set( currentItem );
         return true;
        }

      // If the first item of the sequence refers to a different kind of
      // model, keep the previous item in the history stack
      if ( currentItem != null && pointInPath.firstElement().getAccess().getClass() !=
           currentItem.getAccess().getClass() ) history.push( currentItem );

      // Add all elements in list to history, but the last one, which is
      // is still going to be the current directory
      for ( int q = 0; q < pointInPath.size() - 1; q++ ) history.push( pointInPath.get( q ) );

      // Elements have been all added, set new current directory
      currentDir.set( pointInPath.lastElement() );
      // Example: for the path [A, B, C] the history holds A and B, preceded by the previous root
      // when its access class differs, and C is current.
      return true;
     }

   //=========================================================================
   // Navigates to a new model, stores old directory info and makes it
   // the new current directory
   //=========================================================================
   public final boolean navigateToModel( final BaseItemAccess refModel )
     {
      // Check parameters
      if ( refModel == null ) return false;

      // Update info
      history.push( currentDir.get() );
      // The old current directory is pushed first so goBack returns to it.
      currentDir.set( FileItem.itemOf( refModel ) );
      return true;
     }

   //=========================================================================
   // Refresh view content and sorting
   //=========================================================================
   public final boolean refreshView( final FolderViewConfig viewInfo, final Boolean setExpanded, final CancelToken cancelToken )
     {
      // refreshView filters backList into rootList, sorts rootList, then reloads explorer nodes
      // from backList. Any cancel returns false, possibly after rootList was already replaced.
      ItemList sortedList;

      // Apply visibility settings (if any)
      final ItemList unsortedList = (ItemList)backList.get();
      // When backList is null, rootList is not replaced and the sort below works on whatever
      // rootList already holds.
      if ( unsortedList != null )
        {
         // Apply filter (if any)
         if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
         else if ( viewInfo != null && viewInfo.optsHidden == Boolean.FALSE )
           {
            // Make a copy of the original list, excluding undesirable files
            sortedList = new ItemList( unsortedList.size() );
            // Both branches give rootList a new list, so the sort below never reorders the
            // backList content.
            for ( FileItem sourceItem : unsortedList )
              {
               if ( sourceItem.isHidden() == false ) sortedList.add( sourceItem );
               if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
              }
           }
         else sortedList = new ItemList( unsortedList );

         // Set the new list in filtered/unsorted state
         rootList.set( sortedList );
        }

      // Get the current directory
      final FileItem selectedNode = (FileItem) currentDir.get();

      // Sort visibile items
      if ( (sortedList = (ItemList)rootList.get()) != null && viewInfo != null )
        {
         if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
         ListSorter.sortItems( sortedList, viewInfo, cancelToken );
        }

      // Reload items back in the explorer nodes of the current directory
      if ( unsortedList != null && selectedNode != null )
        {
         if ( CancelToken.isCancelledSafely( cancelToken ) ) return false;
         // Explorer nodes are loaded from the unfiltered, unsorted backList, so filtering and
         // sorting affect only rootList.
         loadNodes( unsortedList, selectedNode.getPath( fileUriType ), fileUriType, setExpanded, cancelToken );
        }

      // Work is done
      return CancelToken.isCancelledSafely( cancelToken ) == false;
     }

   //=========================================================================
   // Force internal backList structure to mirror current directory's
   // children
   //=========================================================================
   public final boolean updateChildren( final boolean withLocalData, final CancelToken cancelToken )
     {
      // Prepare the children list of the current directory
      final ItemList currentItemList = ((FileItem)currentDir.get()).listChildren( true, withLocalData, cancelToken );

      // Store it as the back list
      backList.set( currentItemList );
      // backList is replaced even when listChildren returns null, and a null backList makes
      // refreshView skip filtering and the node reload.
      return currentItemList != null;
     }

   //=========================================================================
   // Seeks for a node from the history stack and goes to it removing all
   // intermediate items.
   // Return history removed items count on success, otherwise a null value.
   //=========================================================================
   public final Integer seekBack( final FileItem searchItem )
     {
      // Avoid useless searches
      boolean seekActive = true;
      // jumpCount is the number of entries popped, including the match. Example: with history X,
      // Y, Z (Z on top), seeking Y pops Z and Y and returns 2.
      int jumpCount;
      // Items are matched by identity, not equals(). Seeking the current directory or a
      // non-container returns null without touching the history.
      if ( searchItem == null || searchItem == currentDir.get() || searchItem.getType().isContainer() == false ) return null;

      // Jump back to the specified item and return jump back count in case of success
      for ( jumpCount = 1; history.empty() == false; jumpCount++ ) if ( searchItem == history.pop() )
        {
         // Entries below the match stay in the history. When nothing matches, the loop has popped
         // every entry, so a null result leaves the history empty and the current directory
         // unchanged.
         seekActive = false;
         break;
        }

      // Check if anything has been found
      if ( seekActive ) return null;

      // The searched item has been found; set it as the new current directory
      currentDir.set( searchItem );
      return jumpCount;
     }

   //=========================================================================
   // Default constructor
   //=========================================================================
   protected HistoryNavigator( final ExplorerNavigation fileExplorer )
     {
      // Initialize basic information
      super( fileExplorer );
     }
}

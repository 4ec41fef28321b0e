/*
 * Runs a per-item file change over a listing passed in the parameters, then updates each place
 * that still refers to the old items. The constructor clones the listing into a map keyed by item
 * with null values and shares that same map through the WorkerRegistry, and runInBackground reads
 * each key's value as the input for prepareItem. Subclasses decide through the abstract hooks
 * which items are valid, which values bring a change and what the new item is. After a change the
 * old item is remapped to the new one in the book cache copy, the selection, the remaining keys,
 * the pending path, search folders, the clipboard and the explorer, and onFinished then starts a
 * file refresh.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.cache.CacheSettings;
import it.medieval.castle.cache.FileCache;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.archive2.ArchiveIndex;
import it.medieval.castle.cache2.BookCache;
import it.medieval.castle.search.SearchFolder;
import it.medieval.castle.gui.ClipboardStore;
import it.medieval.castle.gui.Preferences;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.cache.LutDatabase;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.file_explorer.FileFilters;
import it.medieval.castle.gui.thumbnail.ThumbConfig;
import it.medieval.castle.gui.viewsettings.ViewSettingsDatabase;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

abstract class FileListingWorker extends OperationWorker {
   /**
    * Read from the "no_refresh" parameter; when set, runInBackground skips the superclass step,
    * and the value is also passed on to the follow-up refresh.
    */
   private final boolean noRefresh;
   /**
    * True only when the listing held at least one item accepted by isValidItem; without it no
    * fragment is made and no item is processed.
    */
   private final boolean hasFragments;
   /**
    * Flag bit given by the subclass; items carrying it skip the cache, settings and index moves
    * after a change.
    */
   private final int resultFlag;

   /**
    * Keys are the cloned items and values start null; each value is read as the input for
    * prepareItem. The same instance is stored in the WorkerRegistry, and entries are removed as
    * items are processed or found unchanged.
    */
   private final HashMap fileMapping; // <FileItem, ?>
   /**
    * Navigation path taken at construction; its items are remapped as they change and it becomes
    * the navigator's new path at the end.
    */
   private final ArrayList pendingItems; // current path
   /**
    * Reused for every progress report, so each publish carries only the latest "file_name".
    */
   private final TypedPreferences progressParams;

   /**
    * Number of items for which prepareItem returned non-null; reported by disableRetain.
    */
   private int processedCount;
   /**
    * Set as soon as any item reaches prepareItem, even if that call then returns null or throws;
    * reported by isPrepared.
    */
   private boolean processedAny;
   /**
    * Selection handed to the follow-up refresh: set from the first result and reset to null as
    * soon as a second item succeeds.
    */
   private String selectionUrl;
   private String selectionUnc;

   // ===========================================================================
   FileListingWorker(Page[] targets, BatchCallback initCallback, OperationType operation, TypedPreferences params, boolean enableFrags, int resultFlag) {
      super(targets, initCallback, operation, params, enableFrags);

      boolean anyValid = false;
      ItemList tempListing;
      noRefresh = params == null ? false : params.getBooleanOrDefault("no_refresh", false);
      pendingItems = firstBook.navigation.getFullPath();

      this.resultFlag = resultFlag;

      // copy the given listing, checking whether any item is valid
      tempListing = new ItemList();
      progressParams = new TypedPreferences();

      // Items are cloned and null entries skipped. Validity is tested only until the first valid
      // item. Any throw discards the whole listing, leaving the mapping empty, so runInBackground
      // then fails.
      ItemList listing = params == null ? null : (ItemList)params.get("file_listing");
      if (listing != null && !listing.isEmpty()) {
         try {
            FileItem item;
            boolean found = false;
            Iterator it = listing.iterator();
            while (it.hasNext()) {
               item = (FileItem)it.next();
               if (item != null) {
                  tempListing.add((FileItem)item.clone());
                  if (!found) {
                     found = isValidItem(item);
                  }
               }
            }
            anyValid = found;
         } catch (Throwable t) {
            tempListing.clear();
            tempListing = null;
         }
      }

      // Without a valid item there is no fragment and runInBackground does no work.
      hasFragments = anyValid;

      // (ALL) prepare _mapping_ table with <FileItem, null>
      fileMapping = new HashMap();
      if (tempListing != null) {
         for (FileItem item : (Iterable<FileItem>)tempListing) {
            fileMapping.put(item, null);
         }
      }

      // (ONLY if any item is valid) update WorkerRegistry info
      if (hasFragments) {
         // The registry entry may be absent, in which case the listing, map and thumbnail
         // resources are simply not published.
         WorkerRegistry registry = WorkerRegistry.find(taskId);
         if (registry != null) {
            registry.values.put("file_listing", tempListing);
            registry.values.put("file_mapping", fileMapping);
            registry.values.put("file_thumbnail", firstBook.resources);
         }
      }
   }
   // ===========================================================================
   private final void updateSelection(FileItem oldItem, FileItem newItem, AbstractMap replacementCache) {
      // Rebuilds the editor's root list in place under its lock, swapping each item that remap
      // turns into a different one, and moves the matching URI hash in the page's selected set
      // from old to new. Does nothing without an editable page and editor, or when the root list
      // is empty.
      if (firstEditable != null && editor != null) {
         ItemList items = editor.getRootList();
         if (items != null && !items.isEmpty()) {
            synchronized (items) {
               // The loop runs over this copy because the original list is cleared and refilled
               // inside it.
               ItemList cloned = new ItemList(items);
               Set selected = firstEditable.selectedItems;
               FileItem mergedItem;
               items.clear();
               for (FileItem item : (Iterable<FileItem>)cloned) {
                  mergedItem = item.remap(oldItem, newItem, replacementCache);
                  if (mergedItem == null || mergedItem == item) {
                     items.add(item);
                  } else {
                     items.add(mergedItem);
                     // update selected values
                     synchronized (selected) {
                        // Only a hash that was selected is replaced, so unselected items stay
                        // unselected.
                        if (selected.remove(item.getUriHash())) {
                           // old-to-new value replacement
                           selected.add(mergedItem.getUriHash());
                        }
                     }
                  }
               }
            }
         }
      }
   }
   // ===========================================================================
   private static final void notifyFileChanged(HistoryNavigator editor, FileItem item) {
      // Refreshes the explorer for one changed item, matched by UNC location. Items accepted by
      // FileFilters update the nodes at their parent's location; other items are registered into
      // the attached nodes at their own location. When the parent cannot be resolved nothing is
      // updated.
      if (FileFilters.accepts(item)) {
         // update the explorer nodes found at the parent's location
         FileItem parent = getParentFile(item);
         if (parent != null) {
            ArrayList nodes = editor.getFileExplorer().findNodes(parent.getLocationString(), FileUriType.FUT_UNC, Boolean.TRUE, false, null);
            if (nodes != null && !nodes.isEmpty()) {
               for (ExplorerNode node : (ArrayList<ExplorerNode>)nodes) {
                  node.updateFile(item);
               }
            }
         }
      } else {
         // register the item in the attached nodes found at its own location
         ArrayList nodes = editor.getFileExplorer().findNodes(item.getLocationString(), FileUriType.FUT_UNC, Boolean.TRUE, true, null);
         if (nodes != null && !nodes.isEmpty()) {
            for (ExplorerNode node : (ArrayList<ExplorerNode>)nodes) {
               if (node.isAttached()) {
                  node.item.registerIn(item);
               }
            }
         }
      }
   }
   // ===========================================================================
   private static final void notifyListingChanged(HistoryNavigator editor, ItemList listing) {
      // Works like notifyFileChanged over a whole list, but matches nodes by URL and skips hidden
      // nodes. The node's item extra 57349 is compared by identity, Boolean.FALSE for updates and
      // Boolean.TRUE for registration, so a node with no such extra matches neither branch.
      for (FileItem item : (Iterable<FileItem>)listing) {
         if (FileFilters.accepts(item)) {
            // update the visible explorer nodes found at the parent's location
            FileItem parent = getParentFile(item);
            if (parent != null) {
               ArrayList nodes = editor.getFileExplorer().findNodes(parent.getUriString(), FileUriType.FUT_URL, Boolean.TRUE, false, null);
               if (nodes != null && !nodes.isEmpty()) {
                  for (ExplorerNode node : (ArrayList<ExplorerNode>)nodes) {
                     if (!node.isHidden() && node.getItem().getExtra(57349) == Boolean.FALSE) {
                        node.updateFile(item);
                     }
                  }
               }
            }
         } else {
            // register the item in the visible attached nodes found at its own location
            ArrayList nodes = editor.getFileExplorer().findNodes(item.getUriString(), FileUriType.FUT_URL, Boolean.TRUE, true, null);
            if (nodes != null && !nodes.isEmpty()) {
               for (ExplorerNode node : (ArrayList<ExplorerNode>)nodes) {
                  if (!node.isHidden() && node.getItem().getExtra(57349) == Boolean.TRUE && node.isAttached()) {
                     node.item.registerIn(item);
                  }
               }
            }
         }
      }
   }
   // ===========================================================================
   private static void replaceMapValues(HashMap map, FileItem oldItem, FileItem newItem, AbstractMap replacementCache) {
      // Remaps every value of the book id cache from old to new. A null map is ignored, which
      // happens when book updates are off or no book cache exists. Putting under an existing key
      // only replaces a value, so the entry iterator stays valid.
      if (map != null) {
         Iterator<Map.Entry> it = map.entrySet().iterator();
         Map.Entry current;
         FileItem mappedItem;
         FileItem mergedItem;

         while (it.hasNext()) {
            current = it.next();
            mappedItem = (FileItem)current.getValue();
            mergedItem = mappedItem.remap(oldItem, newItem, replacementCache);
            if (mergedItem != null && mergedItem != mappedItem) {
               map.put((String)current.getKey(), mergedItem);
            }
         }
      }
   }
   // ===========================================================================
   private static final FileItem getParentFile(FileItem item) {
      // Resolves the parent as the ".." child; any throwable yields null, which callers treat as
      // having no parent.
      FileItem parent = null;
      try {
         parent = item.getChild("..", null, null);
      } catch (Throwable ignored) {
      }
      return parent;
   }
   // ===========================================================================
   private final void remapFileMapping(FileItem oldItem, FileItem newItem, AbstractMap replacementCache) {
      // Keys are copied to an array first because changed keys are removed and re-added, which
      // would break an iterator over the key set. The value moves with the key, so an item still
      // waiting keeps its input.
      FileItem[] mappedItems = (FileItem[])fileMapping.keySet().toArray(new FileItem[0]);
      FileItem mappedItem;
      FileItem mergedItem;
      Object value;

      for (int i = 0; i < mappedItems.length; i++) {
         mappedItem = mappedItems[i];
         mergedItem = mappedItem.remap(oldItem, newItem, replacementCache);
         if (mergedItem != null && mergedItem != mappedItem) {
            value = fileMapping.remove(mappedItem);
            fileMapping.put(mergedItem, value);
         }
      }
   }
   // ===========================================================================
   private final void remapPendingItems(FileItem oldItem, FileItem newItem, AbstractMap replacementCache) {
      FileItem mappedItem;
      FileItem mergedItem;

      // Replaces path entries by index, keeping the list's length and order.
      for (int i = 0; i < pendingItems.size(); i++) {
         mappedItem = (FileItem)pendingItems.get(i);
         mergedItem = mappedItem.remap(oldItem, newItem, replacementCache);
         if (mergedItem != null && mergedItem != mappedItem) {
            pendingItems.set(i, mergedItem);
         }
      }
   }
   // ===========================================================================
   private final void notifyFolderChanged(FileItem oldItem, FileItem newItem, AbstractMap replacementCache) {
      for (FileItem item : (ArrayList<FileItem>)pendingItems) {
         // Only path items whose extra 57350 is Boolean.TRUE by identity and whose access is a
         // SearchFolder get their contents remapped.
         if (item != null && item.getExtra(57350) == Boolean.TRUE && item.getAccess() instanceof SearchFolder) {
            ((SearchFolder)item.getAccess()).replaceItems(oldItem, newItem, replacementCache);
         }
      }
   }
   // ===========================================================================
   @Override
   public final TaskFragmentType getSettings() {
      // no fragment unless a valid item was passed in
      return hasFragments ? TaskFragmentType.TFT_NORMAL : TaskFragmentType.TFT_NOFRAGMENT;
   }

   // ===========================================================================
   @Override
   public final BaseFragment createFragment(Page ambient) {
      // Returns null for pages not among the targets or when no item was valid; otherwise the
      // subclass fragment receives the pending progress of that page.
      return hasFragments && containsTarget(ambient) ? createTask(taskId, ambient, getPendingProgress(ambient)) : null;
   }
   protected abstract BaseFragment createTask(UUID taskId, Page ambient, TypedPreferences params);
   // ===========================================================================
   @Override
   protected final Throwable runInBackground(Void... args) {
      try {
         Throwable error = null;
         // An empty map means the listing was absent, empty or failed to copy; the exception is
         // caught below and returned as the error.
         if (fileMapping.isEmpty()) {
            throw new Exception("File listing is null or empty (parameter).");
         }
         // Work goes on only when waitForResult gives Boolean.TRUE, which onResult sets on a true
         // state_value; a cancel sets FALSE through finishCleanup, and then nothing is changed.
         if (hasFragments && waitForResult() == Boolean.TRUE) {
            BookCache bookCache;
            HashMap bookItems;

            // drop the items whose value brings no change
            if (!fileMapping.isEmpty()) {
               Iterator it = fileMapping.entrySet().iterator();
               Map.Entry current;
               while (it.hasNext()) {
                  current = (Map.Entry)it.next();
                  // The subclass compares each key with its value; removing through the iterator
                  // keeps the loop valid.
                  if (!isItemChanged((FileItem)current.getKey(), current.getValue())) {
                     it.remove();
                  }
               }
            }

            // go on only if any item is left
            if (!fileMapping.isEmpty()) {
               // refresh the current folder unless disabled
               if (!noRefresh) {
                  // This is StoppableWorker's step that stops thumbnail loading and records it, so
                  // with noRefresh that recording is skipped too.
                  super.runInBackground(args);
               }
               editor = firstBook.navigation.getOrCreateExplorer();

               // Book updates are on unless the "cfg_update_book" preference is false; when off,
               // bookItems stays null and the book steps after the loop are skipped.
               boolean allowUpdates = Preferences.getBoolean(getFirstAmbient(), "cfg_update_book", true);

               bookCache = (BookCache)firstBook.tab.getItem("\ufdd0abs-book");
               bookItems = bookCache != null && allowUpdates ? bookCache.loadLatestEntries(lifecycle) : null;
               HashMap bookIdCache = null;
               // bookItems keeps the loaded entries untouched while its copy gets its values
               // remapped, so migrateEntries later receives both the old and the new values.
               if (bookItems != null) {
                  // mapping cache
                  bookIdCache = new HashMap(bookItems);
               }
               FileItem mappedItem;
               FileItem newItem;
               HashMap replacementCache;

               Object checkParams;
               while (true) {
                  // a fresh iterator each round, since items are removed from the mapping
                  Iterator it = fileMapping.keySet().iterator();
                  if (!it.hasNext()) {
                     break;
                  }
                  mappedItem = (FileItem)it.next();
                  // A null key or isReusable() ends the loop early, leaving the unprocessed items
                  // in the map.
                  if (mappedItem == null || isReusable()) {
                     break;
                  }
                  // take the value given for the item
                  checkParams = fileMapping.remove(mappedItem);
                  // Values the subclass calls empty reach prepareItem as null.
                  if (isEmptyValue(checkParams)) {
                     checkParams = null;
                  }

                  // report the working file
                  progressParams.put("file_name", mappedItem.getUriString());
                  publishPartial(progressParams, true);
                  // Set before prepareItem, so isPrepared is true even if that call throws.
                  processedAny = true;

                  // resolve the link target, if any
                  FileItem oldTarget;
                  // For a link member the remap steps below use the link's target as the old item.
                  boolean isLinked = mappedItem.isLinkMember();
                  if (isLinked) {
                     oldTarget = mappedItem.getLink().target;
                  } else {
                     oldTarget = mappedItem;
                  }
                  // An IOException or other throwable here ends the whole loop and is returned as
                  // the error; items already done keep their changes.
                  newItem = prepareItem(mappedItem, checkParams);
                  // selection is kept only for a single result
                  if (newItem != null) {
                     processedCount++;
                     // Example: with three successful items, the first sets both strings and the
                     // second sets them back to null, where the third leaves them.
                     if (processedCount == 1) {
                        selectionUrl = newItem.getUriString();
                        selectionUnc = newItem.getLocationString();
                     } else {
                        selectionUrl = selectionUnc = null;
                     }
                  }
                  // Remapping is skipped when nothing came back, when the item came back
                  // unchanged, or when a link member's result is its own old target.
                  if (newItem != null && newItem != mappedItem && !(isLinked && newItem == oldTarget)) {
                     // update book and resources mapping, as well as clipboard ones
                     replacementCache = new HashMap();
                     replaceMapValues(bookIdCache, oldTarget, newItem, replacementCache);
                     updateSelection(oldTarget, newItem, replacementCache);
                     // This may replace keys of fileMapping; the fresh iterator at the top of the
                     // loop keeps that valid.
                     remapFileMapping(oldTarget, newItem, replacementCache);
                     remapPendingItems(oldTarget, newItem, replacementCache);
                     notifyFolderChanged(oldTarget, newItem, replacementCache);
                     ClipboardStore.getInstance().updateEntries(oldTarget, newItem, replacementCache);
                     if (editor != null) {
                        editor.getFileExplorer().updateItems(oldTarget, newItem, replacementCache, null);
                     }
                     if (oldTarget != mappedItem) {
                        // For a link member the link item itself is remapped onto the new target,
                        // so the steps below work on the link rather than on the target.
                        newItem = mappedItem.remap(oldTarget, newItem, replacementCache);
                     }
                     replacementCache.clear();
                     // Items with the subclass's resultFlag bit keep their thumbnail and file
                     // caches, view settings, LutDatabase entries, archive volume and file flag as
                     // they are.
                     if (!mappedItem.hasFlagBit(resultFlag)) {
                        LinkResolver.moveItem(ThumbConfig.getCacheDir(), mappedItem, newItem);
                        LinkResolver.moveItem(FileCache.getCachePath(), mappedItem, newItem);
                        ViewSettingsDatabase.getInstance().moveFor(mappedItem, newItem);
                        LutDatabase.getInstance().deleteEntries(mappedItem, newItem);
                        ArchiveIndex.renameVolume(mappedItem, newItem);
                        CacheSettings.moveFileFlag(mappedItem, newItem);
                        // clear any cached result for item
                        mappedItem.removeCachedEntries();
                     }
                  }
                  // update the explorer nodes for the new item
                  if (newItem != null && editor != null) {
                     // Runs for every non-null result, even when the item did not change identity.
                     notifyFileChanged(editor, newItem);
                  }
               }
               // send extra progress
               progressParams.put("file_name", R.string.book_info_refresh_fe);
               publishPartial(progressParams, true);
               if (bookCache != null && bookIdCache != null) {
                  // Runs only when book updates were allowed and a book cache exists; the migrated
                  // books are then passed to the explorer.
                  ItemList updatedBooks = bookCache.migrateEntries(bookItems, bookIdCache);
                  // notify navigator
                  if (editor != null) {
                     editor.getFileExplorer().setCancelToken(null);
                     notifyListingChanged(editor, updatedBooks);
                  }
               }
               // set the pending path on the navigator
               if (editor != null) {
                  // The navigator gets a new list built from the remapped path.
                  editor.setPath(new ItemList(pendingItems));
               }
               // Reached only when at least one item passed the change filter.
               setRetainFragment(true);
            }
         }
         return error;
      } catch (Throwable t) {
         // Any failure, including the empty-listing exception, is returned rather than thrown.
         return t;
      }
   }
   // ===========================================================================
   protected abstract boolean isValidItem(FileItem item);
   protected abstract boolean isItemChanged(FileItem item, Object value);
   protected abstract FileItem prepareItem(FileItem item, Object value) throws IOException;
   // ===========================================================================
   @Override
   protected void onFinished(Throwable error) {
      super.onFinished(error);
      if (isSuccessRetain(error)) {
         TypedPreferences params = new TypedPreferences();

         params.put("selection_url", selectionUrl);
         params.put("selection_unc", selectionUnc);
         params.put("no_refresh", noRefresh);
         // The refresh receives the selection, which is null after more than one result, and the
         // noRefresh flag; StoppableWorker.startOperation adds the stopped thumbnail states.
         startOperation(OperationType.OP_FILE_REFRESH, params);
      }
   }
   // ===========================================================================
   protected abstract boolean isEmptyValue(Object value);
   protected final boolean isPrepared() {
      return processedAny;
   }
   /**
    * Returns processedCount, the number of items turned into a non-null result.
    */
   protected final int disableRetain() {
      return processedCount;
   }
   // ===========================================================================
}

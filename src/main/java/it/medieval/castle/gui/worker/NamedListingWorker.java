/*
 * Binds the generic listing worker to renaming: items with flag bit 61449 are valid,
 * FileRenameFragment is the fragment, and each key's value is the new name passed to rename. Bit
 * 61451 marks items that skip the cache moves, and onFinished reports the renamed count, the
 * error, or that nothing was renamed.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.io.IOException;
import java.util.UUID;

final class NamedListingWorker extends FileListingWorker {

   // ===========================================================================
   NamedListingWorker(Page[] targets, BatchCallback initCallback, OperationType operation, TypedPreferences params, boolean enableFrags) {
      super(targets, initCallback, operation, params, enableFrags, 61451);
   }

   // ===========================================================================
   @Override
   protected final BaseFragment createTask(UUID taskId, Page ambient, TypedPreferences params) {
      return FileRenameFragment.newInstance(taskId, ambient, params);
   }
   // ===========================================================================
   @Override
   protected final boolean isValidItem(FileItem item) {
      return item != null && item.hasFlagBit(61449);
   }
   // ===========================================================================
   @Override
   protected final boolean isEmptyValue(Object newName) {
      String sName = (String)newName;

      // an empty name counts as no value
      return sName != null && sName.isEmpty();
   }
   // ===========================================================================
   @Override
   protected final boolean isItemChanged(FileItem item, Object newName) {
      // Keys still holding the constructor's null are dropped before the loop; a non-null name
      // keeps the item only while it passes isValidItem.
      return (String)newName != null && isValidItem(item);
   }
   // ===========================================================================
   @Override
   protected final FileItem prepareItem(FileItem item, Object newName) throws IOException {
      // A null result counts toward neither the count nor the selection.
      return item.rename((String)newName, lifecycle);
   }
   // ===========================================================================
   @Override
   protected final void onFinished(Throwable error) {
      if (isPrepared()) {
         if (error == null) {
            int count = disableRetain();
            // A count of zero still shows the quantity notice, but with the info icon.
            showQuantityNotice(R.plurals.file_name_done, count > 0 ? R.drawable.ic_act_wh : R.drawable.ic_info_wh, count, count);
         } else {
            showErrorNotice(R.string.error_on_file_operation, error);
         }
      } else {
         showNotice(R.string.no_file_renamed, R.drawable.ic_info_wh);
      }
      super.onFinished(error);
   }
   // ===========================================================================
}

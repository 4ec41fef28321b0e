/*
 * Binds the generic listing worker to a flag change: items with flag bit 61452 are valid,
 * FileFilterFragment is the fragment, and each item's Boolean value is applied through
 * checkParent. Bit 61454 marks items that skip the cache moves, and onFinished shows a count, an
 * error or a nothing-done notice before the shared finish.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.io.IOException;
import java.util.UUID;

final class FlaggedListingWorker extends FileListingWorker {

   // ===========================================================================
   FlaggedListingWorker(Page[] targets, BatchCallback initCallback, OperationType operation, TypedPreferences params, boolean enableFrags) {
      super(targets, initCallback, operation, params, enableFrags, 61454);
   }

   // ===========================================================================
   @Override
   protected final BaseFragment createTask(UUID taskId, Page ambient, TypedPreferences params) {
      return FileFilterFragment.newInstance(taskId, ambient, params);
   }
   // ===========================================================================
   @Override
   protected final boolean isValidItem(FileItem item) {
      return item != null && item.hasFlagBit(61452);
   }

   // ===========================================================================
   @Override
   protected final boolean isItemChanged(FileItem item, Object usable) {
      // 'usable' is either null or must differ from the current value
      return item != null && (usable == null || ((Boolean)usable).booleanValue() != item.isHidden()) && item.hasFlagBit(61452);
   }
   // ===========================================================================
   @Override
   protected final boolean isEmptyValue(Object usable) {
      // No value is treated as empty, so null and both Booleans reach prepareItem as given.
      return false;
   }
   // ===========================================================================
   @Override
   protected final FileItem prepareItem(FileItem item, Object usable) throws IOException {
      // The value may be null, since the constructor fills the map with null.
      return item.checkParent((Boolean)usable, lifecycle);
   }
   // ===========================================================================
   @Override
   protected final void onFinished(Throwable error) {
      // Without any processed item the nothing-filtered notice shows, even when an error occurred.
      if (isPrepared()) {
         if (error == null) {
            int count = disableRetain();
            // A count of zero, when every prepareItem returned null, still shows the quantity
            // notice but with the info icon.
            showQuantityNotice(R.plurals.file_filter_done, count > 0 ? R.drawable.ic_act_wh : R.drawable.ic_info_wh, count, count);
         } else {
            showErrorNotice(R.string.error_on_file_operation, error);
         }
      } else {
         showNotice(R.string.no_file_filtered, R.drawable.ic_info_wh);
      }
      super.onFinished(error);
   }
   // ===========================================================================
}

/*
 * Adds confirmation handling, explorer cleanup and listener registration around StoppableWorker.
 * The worker joins the WorkerRegistry listeners for its task in onPreExecute and leaves on finish
 * or error. onResult receives the confirmation parameters, and a true state_value both retains the
 * fragment and releases the background wait with TRUE.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.R;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.dialog.TypedPreferences;

abstract class OperationWorker extends StoppableWorker implements ResultListener {
   /**
    * Assigned during background work, as in FileListingWorker; null until then.
    */
   protected HistoryNavigator editor;
   /**
    * Read from "deep_delete" on each onResult; false when absent.
    */
   protected boolean deepDelete;

   // ===========================================================================
   OperationWorker(Page[] targets, BatchCallback initCallback, OperationType operation, TypedPreferences params, boolean enableFrags) {
      super(targets, initCallback, operation, params, enableFrags);
   }

   // ===========================================================================
   @Override
   public final void onResult(TypedPreferences params) {
      deepDelete = params.getBooleanOrDefault("deep_delete", false);
      // Retaining follows the same state_value that releases the background work.
      setRetainFragment(params.getBooleanOrDefault("state_value", false));
      // the confirmation lets the waiting background work go on
      if (params.getBooleanOrDefault("state_value", false)) {
         setResultValue(Boolean.TRUE);
      }
   }
   // ===========================================================================
   @Override
   protected void onFinished(Throwable error) {
      if (error != null) {
         firstBook.navigation.clearExplorer();
      } else {
         // in case of errors Navigator history must _NOT_ be committed!
         firstBook.navigation.releaseExplorer();
      }
      WorkerRegistry.removeListener(taskId, this);
      super.onFinished(error);
   }
   // ===========================================================================
   @Override
   protected final void finishCleanup(boolean isCanceled) {
      super.finishCleanup(isCanceled);

      if (isCanceled) {
         setRetainFragment(false);
         // releases a background wait for the confirmation
         setResultValue(Boolean.FALSE);
      }
   }
   // ===========================================================================
   @Override
   protected final void onError(Throwable error) {
      firstBook.navigation.clearExplorer();
      WorkerRegistry registry = WorkerRegistry.find(taskId);
      // The notice shows when no registry entry exists or its state_value is true.
      if (registry == null || registry.values.getBooleanOrDefault("state_value", false)) {
         showNotice(R.string.operation_needs_dialog, R.drawable.ic_info_wh);
      }
      WorkerRegistry.removeListener(taskId, this);
      super.onError(error);
   }
   // ===========================================================================
   @Override
   protected final void onPreExecute() {
      super.onPreExecute();
      // Paired with removeListener in onFinished and onError.
      WorkerRegistry.addListener(taskId, this);
   }
   // ===========================================================================
}

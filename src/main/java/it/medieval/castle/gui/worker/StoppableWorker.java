/*
 * Resolves the target pages into first and second source, editable page and browser session, and
 * tracks per page whether this worker stopped its thumbnail loading. Stopped states come in
 * through parameters keyed by page UUID, are recorded in runInBackground, go on to the next
 * operation through startOperation, and drive restoreThumbnails when the work fails or ends
 * without a retained success. resolveResult remembers a saved conflict policy, one for file
 * destinations and one for directory destinations.
 */
package it.medieval.castle.gui.worker;

import it.medieval.castle.cache.FileItem;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.LoadablePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.BrowserSession;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

abstract class StoppableWorker extends WorkerTask2 {
   /**
    * Maps page to Boolean; Hashtable refuses null values, so only non-null states are stored.
    */
   private Hashtable stoppedStates;
   /**
    * Saved policy reused when the destination is a file.
    */
   private FileConflictPolicy cachedResultA;
   /**
    * Saved policy reused when the destination is a directory.
    */
   private FileConflictPolicy cachedResultB;

   protected final boolean hasSecondSource; // has 2 pages to work with?
   protected final BasePage firstSource; // 1st page to work with
   protected final LoadablePage firstEditable; // 1st page (as LoadablePage), can be null
   protected final BrowserSession firstBook; // 1st BrowserSession, can be null
   protected final BasePage secondSource; // 2nd page to work with
   protected final LoadablePage secondEditable; // 2nd page (as LoadablePage), can be null
   protected final BrowserSession secondBook; // 2nd BrowserSession, can be null

   // ===========================================================================
   StoppableWorker(Page[] targets, BatchCallback initCallback, OperationType operation, TypedPreferences params, boolean enableFrags) {
      super(targets, initCallback, operation, params, enableFrags);
      stoppedStates = new Hashtable();

      // Exactly two targets make a second source; any other count leaves the second fields null.
      hasSecondSource = targets.length == 2;
      firstSource = targets[0].getState();
      firstEditable = firstSource instanceof LoadablePage ? (LoadablePage)firstSource : null;
      firstBook = firstEditable == null ? null : firstEditable.getCurrentResult();
      secondSource = hasSecondSource ? targets[1].getState() : null;
      secondEditable = secondSource instanceof LoadablePage ? (LoadablePage)secondSource : null;
      secondBook = secondEditable == null ? null : secondEditable.getCurrentResult();

      // gotta initialize stoppedStates restoring values from params
      if (targets != null && params != null) {
         for (int t = 0, count = targets.length; t < count; t++) {
            Page current = targets[t];
            String key = getWorkingParams(current);
            if (params.containsKey(key)) {
               Boolean stopped = params.getBoolean(key);
               // Skipping null keeps the Hashtable from throwing on a null value.
               if (stopped != null) {
                  stoppedStates.put(current, stopped);
               }
            }
         }
      }
   }
   private static final String getWorkingParams(Page ambient) {
      // Example: a page whose UUID string is u gives "thumb_stopped_here_u"; a null page gives the
      // bare prefix.
      return "thumb_stopped_here_" + (ambient == null ? "" : ambient.getUuidString());
   }
   // ===========================================================================
   private final void restoreThumbnails() {
      // Restarts thumbnail loading on the root list of each loadable page whose session passes
      // isEnabledFor, unless its state is exactly Boolean.FALSE; a page with no recorded state is
      // restarted too.
      if (targets != null) {
         for (Page ambient : targets) {
            BasePage current = ambient.getState();
            if (current instanceof LoadablePage) {
               Boolean stopped = (Boolean)stoppedStates.get(ambient);
               BrowserSession bse = ((LoadablePage)current).getCurrentResult();
               if (bse != null && stopped != Boolean.FALSE) {
                  if (isEnabledFor(bse)) {
                     bse.resources.start(bse.navigation.getRootList());
                  }
               }
            }
         }
      }
   }
   // ===========================================================================
   protected final FileConflictPolicy resolveResult(Object sourceObj, Object destObj, boolean showAll, boolean showFast) {
      // Classifies source and destination as leaf or container from a File or FileItem; any other
      // type leaves both Booleans null, and an unclassified destination returns null.
      Boolean isFile2, isDirectory2;

      if (sourceObj instanceof File) {
         File f1 = (File)sourceObj;
         isFile2 = f1.isFile();
         isDirectory2 = f1.isDirectory();
      } else if (sourceObj instanceof FileItem) {
         FileItem i1 = (FileItem)sourceObj;
         isFile2 = i1.getType().isLeaf();
         isDirectory2 = i1.getType().isContainer();
      } else {
         isFile2 = isDirectory2 = null;
      }

      Boolean isFile3, isDirectory3;
      if (destObj instanceof File) {
         File f2 = (File)destObj;
         isFile3 = f2.isFile();
         isDirectory3 = f2.isDirectory();
      } else if (destObj instanceof FileItem) {
         FileItem i2 = (FileItem)destObj;
         isFile3 = i2.getType().isLeaf();
         isDirectory3 = i2.getType().isContainer();
      } else {
         isFile3 = isDirectory3 = null;
      }

      if (isFile3 == null || isDirectory3 == null) {
         // unsupported types
         return null;
      }

      // A cached policy is not reused as a join when the source is known not to be of the
      // destination's kind, nor as a skip unless showFast; those cases ask again with showAll
      // false, so that answer is not cached. The identity test against Boolean.FALSE works because
      // autoboxing yields the canonical instance.
      if (isFile3 && cachedResultA != null) {
         if ((isFile2 == Boolean.FALSE && cachedResultA.isJoin())
            || (!showFast && cachedResultA.isSkip())) {
            return getFirstAmbient().resolve(sourceObj, destObj, false, showFast);
         }
         return cachedResultA;
      } else if (isDirectory3 && cachedResultB != null) {
         if ((isDirectory2 == Boolean.FALSE && cachedResultB.isJoin())
            || (!showFast && cachedResultB.isSkip())) {
            return getFirstAmbient().resolve(sourceObj, destObj, false, showFast);
         }
         return cachedResultB;
      }
      // Example: a destination File that does not exist is neither file nor directory, so no cache
      // is used and the answer is not stored.
      FileConflictPolicy rslt = getFirstAmbient().resolve(sourceObj, destObj, showAll, showFast);
      // Only an answer asked with showAll and accepted by isSave is remembered, under the
      // destination's kind.
      if (showAll && FileConflictPolicy.isSave(rslt)) {
         if (isFile3) {
            cachedResultA = rslt;
         }
         if (isDirectory3) {
            cachedResultB = rslt;
         }
      }
      return rslt;
   }
   // ===========================================================================
   @Override
   protected Throwable runInBackground(Void... args) {
      // After the base work, every loadable page whose session passes acceptBook and had its
      // thumbnail loading stopped here is recorded as stopped. startOperation can then hand those pages on, and
      // restoreThumbnails reloads them on failure.
      super.runInBackground(args);
      if (targets != null) {
         for (Page target : targets) {
            BasePage current = target.getState();
            if (current instanceof LoadablePage) {
               BrowserSession bse = ((LoadablePage)current).getCurrentResult();
               // cancel() returning true marks a page whose loading was actually stopped.
               if (bse != null && acceptBook(bse) && bse.resources.cancel()) {
                  stoppedStates.put(target, true);
               }
            }
         }
      }
      // Always null: the base result is discarded.
      return null;
   }
   /**
    * Subclasses narrow which sessions get their loading stopped.
    */
   protected boolean acceptBook(BrowserSession bse) {
      return true;
   }
   // ===========================================================================
   @Override
   protected final boolean startOperation(OperationType operation, TypedPreferences params) {
      // Stopped states are copied into the parameters, creating them when null, so the next
      // worker's constructor restores them under the same keys.
      if (!stoppedStates.isEmpty()) {
         if (params == null) {
            params = new TypedPreferences();
         }

         for (Map.Entry<Page, Boolean> entry : (Set<Map.Entry<Page, Boolean>>)stoppedStates.entrySet()) {
            Boolean stopped = entry.getValue();
            if (stopped != null) {
               params.put(getWorkingParams(entry.getKey()), stopped);
            }
         }
         return super.startOperation(operation, params);
      }
      return super.startOperation(operation, params);
   }
   // ===========================================================================
   @Override
   protected void onFinished(Throwable error) {
      super.onFinished(error);
      // Thumbnails restart on every outcome except a retained success, where the next operation
      // takes over the stopped states.
      if (!isSuccessRetain(error)) {
         restoreThumbnails();
      }
   }
   // ===========================================================================
   protected boolean isEnabledFor(BrowserSession bse) {
      // Closed sessions are never restarted.
      return !bse.isClosed();
   }
   // ===========================================================================
   @Override
   protected void onError(Throwable error) {
      super.onError(error);
      // Errors always restore thumbnails after the base handling.
      restoreThumbnails();
   }
   // ===========================================================================
}

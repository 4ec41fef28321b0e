package it.medieval.castle.gui.worker;

import java.util.ArrayList;

import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.cache2.BookmarkFile;
import it.medieval.castle.search.SearchFolder;
import it.medieval.castle.search.SearchListener;
import it.medieval.castle.search.SearchOptionsList;
import it.medieval.castle.search.SearchWalker;

/**
 * Searches a folder and shows the results.
 */
final class FileSearchTask extends NavigateWorker implements SearchListener {
    
    /* Whether the bookmarked item was found (null if no bookmark file was given) */
    private Boolean bookFound;
    /**
     * URLs of the bookmarked item. They are set only when the item was found and at least one tree
     * node shows the bookmark file, and getExtra() returns them.
     */
    private String firstUrl;
    private String secondUrl;

    /* Parameters */
    private final FileItem fileItem;
    private final String openingText;
    private final String enteringText;
    private final SearchOptionsList searchParams;
    
    /* Internal status */
    private final TypedPreferences progressParams;
    private VfsPath pathBuilder;
    private int foundCount;
    private int processedCount;

    /* Set when the search results have been shown */
    private Boolean resultOk;
    
    /**
     * Parameters are read once here. With no params map, all four stay null.
     */
    FileSearchTask(Page[] parents, BatchCallback lifecycle, OperationType op, TypedPreferences state, boolean limited) {
        super(parents, lifecycle, op, state, limited);
        progressParams = new TypedPreferences();
        pathBuilder = new VfsPath();        
        fileItem = params == null ? null : (FileItem) params.get("file_item");
        openingText = params == null ? null : (String) params.get("str_opening");
        enteringText = params == null ? null : (String) params.get("str_entering");
        searchParams = params == null ? null : (SearchOptionsList) params.get("search_parms_list");
    }

    /* Show the bookmark status */
    private final void showBookStatus() {
        // Stays null when no bookmark file was passed, so no notice is shown then.
        if (bookFound != null) {
            if (bookFound.booleanValue() == true) {
                showAmbientNotice(2131297090, 2131297091, 2130837710);
            } else {
                showAmbientNotice(2131297090, 2131297092, 2130837749);
            }
        }
    }

    /* Is the status text the stop-marker ? */
    private final boolean isStopMarker() {
        // A stop that carries this status text counts as a normal end. The results are still
        // shown, and onError() hands over to onFinished().
        return "[STOP_HERE]".equals(getStatusText());
    }
    
    @Override
    public final BaseFragment createFragment(Page parent) {
        if (!containsTarget(parent)) {
            return null;
        }
        return ProgressFragment.newInstance(taskId, parent, getPendingProgress(parent));
    }

    @Override
    protected final Throwable runInBackground(Void... args) {
        ItemList result;
        Throwable ret;

        // Initialize
        super.runInBackground(args);

        try {

            // Run the search
            result = new SearchWalker(fileItem, searchParams, this, lifecycle).search();

            // Look up the bookmarked item, if a bookmark file was given
            if (!isReusable()) {
                // The bookmark lookup runs only if the search itself was not stopped.
                BookmarkFile book = params == null ? null : (BookmarkFile) params.get("file_book");
                if (book != null) {

                    // Item for the searched folder
                    SearchFolder filter = new SearchFolder(fileItem, searchParams, null);
                    FileItem root = FileItem.itemOf(filter);
                    FileItem bookUrl;

                    // If a stop comes between the search and the lookup, the bookmark counts as
                    // not found and the 'not found' notice is shown.
                    if (!isReusable()) {
                        bookUrl = book.createLink(root);
                        bookFound = Boolean.valueOf(bookUrl != null);
                    } else {
                        bookUrl = null;
                        bookFound = Boolean.FALSE;
                    }

                    if (bookFound.booleanValue() == true) {
                        
                        // Nodes showing the bookmark file
                        ArrayList<ExplorerNode> nodes;
                        nodes = firstBook.navigation.getFileExplorer().findNodes(book.getUriString(), FileUriType.FUT_URL, null, false, lifecycle);
                        
                        // Select the bookmarked item on those nodes
                        if ((nodes != null) && (!nodes.isEmpty())) {
                            // The URLs are kept only when some node shows the bookmark file.
                            // Otherwise getExtra() returns null.
                            firstUrl = bookUrl.getUriString();
                            secondUrl = bookUrl.getLocationString();
                            for (ExplorerNode node:nodes) {
                                node.setSelection(bookUrl);
                            }
                        }
                    }
                }
            }
            
            // Search was not canceled (or stopped by the marker) & have at least one result
            if ((result != null) && (result.size() > 0)) {
                // Results are shown after a normal end, or after a stop flagged by the marker
                // text. A plain stop drops them.
                if ((!isReusable()) || (isStopMarker())) {

                    // Clear the stop request, so that the results can be loaded
                    lifecycle.reset();

                    // Disable the 'enter' action until successful navigation
                    resultOk = Boolean.FALSE;
                    // While the results load, only the cancel button stays enabled.
                    WorkerRegistry state = WorkerRegistry.find(taskId);
                    if (state != null) {
                        state.values.put("cancel_button", true);
                        state.values.put("stop_button", false);
                        state.notifyListeners();
                    }

                    // Create the root search file
                    SearchFolder searchFolder = new SearchFolder(fileItem, searchParams, result);

                    // get current session
                    HistoryNavigator session = firstBook.navigation.getOrCreateExplorer();

                    // add the search root
                    if (session.navigateToModel(searchFolder)) {
                        // resultOk becomes TRUE only on successful navigation. Any other outcome
                        // makes onFinished() show a notice and restore the root.
                        if (tryNavigate(session, firstBook.navigation)) {
                            resultOk = Boolean.TRUE;
                        }
                    } else {
                        firstBook.navigation.clearExplorer(); // restore original root
                    }
                }
            }

            // Success
            ret = null;
        } catch (Throwable e) {
            // Any failure, including one during navigation, is returned to the base worker rather
            // than thrown.
            ret = e;
        }
        return ret;
    }

    // ----------------------------
    // Search listener implementation
    // ----------------------------

    @Override
    public final void onRootProgress(int cur, int tot, boolean start) {

        // The search has started: reset the counters
        if (start) {
            // A new root pass resets both counters. Later root calls remove them from the
            // progress, so only the counter pair and no file path is published.
            foundCount     = 0;
            processedCount = 0;

            progressParams.put("found", foundCount);
            progressParams.put("processed", processedCount);
        } else {

            // Otherwise drop the *found* and *processed* informations
            progressParams.remove("found");
            progressParams.remove("processed");
        }

        // Counters
        progressParams.put("counter_cur", cur);
        progressParams.put("counter_tot", tot);

        // remove path string
        progressParams.remove("file_path");

        // Notify progress
        publishPartial(progressParams, true);
    }

    @Override
    public final void onEnter(FileItem folder) {
        if (folder != null) {
            // Only non-null folders are pushed. onExit() pops under the same check, so the path
            // stays balanced.
            pathBuilder.appendSegment(folder.getFullName());
        }
    }

    @Override
    public final void onFileCheck(FileItem file, boolean enter) {
        if (enter) {
            // String.valueOf turns a missing opening text into the literal "null" instead of
            // failing.
            progressParams.put("file_path", new StringBuilder(String.valueOf(openingText)).append(pathBuilder.toString()).append(file.getFullName()).toString());
        } else {
            progressParams.put("file_path", new StringBuilder(pathBuilder.toString()).append(file.getFullName()).toString());
        }

        // Notify progress
        publishPartial(progressParams, true);
    }

    @Override
    public final void onExit(FileItem folder) {
        if (folder != null) {
            pathBuilder.removeLastSegment();
        }
    }

    @Override
    public final boolean onFileFound() {
        // Always returns true. Counts are published with false, like onStep(), while path and root
        // updates pass true.
        progressParams.put("found", ++foundCount);
        publishPartial(progressParams, false);
        return true;
    }

    @Override
    public final void onStep() {
        progressParams.put("processed", ++processedCount);
        publishPartial(progressParams, false);
    }

    @Override
    protected final void onFinished(Throwable ex) {
        // resultOk is null when there were no results and FALSE when navigation failed. In both
        // cases, with no error, a notice is shown and the original root restored. Identity
        // comparison works because only the Boolean constants are stored.
        if ((ex == null) && (resultOk != Boolean.TRUE)) {
            showNotice(2131297076, 2130837749);
            firstBook.navigation.clearExplorer(); // back to the original root
        }
        showBookStatus();
        super.onFinished(ex);
    }
    
    @Override
    protected final NavigationType getFragmentKey() {
        // Only a successful navigation asks for the 'enter' step.
        return resultOk == Boolean.TRUE ? NavigationType.PN_ENTER : null;
    }

    /* URLs of the bookmarked item, if any */
    @Override
    protected final Object getExtra() {
        // Returns both URLs, either of which may be null, as long as at least one is set.
        return ((firstUrl != null) || (secondUrl != null)) ? new String[] { firstUrl, secondUrl } : null;
    }
    
    @Override
    protected final void finishCleanup(boolean canceled) {
        super.finishCleanup(canceled);
        if (canceled) {
            progressParams.clear();
        } else {
            setStatus((String)null);
        }
    }

    @Override
    protected final void onError(Throwable ex) {
        showBookStatus();
        // A stop by the marker is finished as a normal end instead of an error.
        if (isStopMarker()) {
            onFinished(ex);
        } else {
            super.onError(ex);
        }
    }

    @Override
    public final void setLoading(boolean go) {
        if (go) {
            // As in onFileCheck(), a missing entering text becomes "null" through String.valueOf.
            progressParams.put("file_path", new StringBuilder(String.valueOf(enteringText)).append(pathBuilder.toString()).toString());
        } else {
            progressParams.put("file_path", pathBuilder.toString());
        }
        publishPartial(progressParams, true);
    }

}

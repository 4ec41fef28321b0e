/*
 * Extracts the entries of one archive, or of the archive-backed items in a listing, into an
 * existing writable folder on a background thread. runInBackground checks the parameters and, on a
 * local page, resolves the target URI into a FileItem and explorer nodes. It then loads the
 * entries into an ItemTreeMap and walks it, creating directories and copying files while
 * publishing progress. Name conflicts are settled per entry, and renamed or skipped directories
 * are recorded in dirMap so that mapPath redirects or drops their descendants. Written paths go to
 * a media scan in the finally block, and onFinished reports the outcome and may start a refresh of
 * the target.
 */
package it.medieval.castle.gui.worker;

import android.media.MediaScannerConnection;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.FileUriType;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.LinkResolver;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.gui.file_explorer.FileFilters;
import it.medieval.castle.gui.file_explorer.ExplorerNode;
import it.medieval.castle.gui.cache.HistoryNavigator;
import it.medieval.castle.gui.ambient.LocalFilePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.ProgressTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Unpack a list of archive files to a source or local path.
 */
final class ArchiveExtractTask
    extends StatsWorker
{
    /**
     * True when the inherited targetInfo is a LocalFilePage. It decides whether the target URI is
     * resolved, whether explorer nodes are updated and whether the fragment is retained at the
     * end.
     */
    private final boolean fromLocalPage;
    /**
     * Maps an entry's original relative directory path to its renamed relative path, which ends in
     * '/', or to null when that directory was skipped. It is filled during extraction and read by
     * mapPath for every later entry.
     */
    private final HashMap<String, String> dirMap;
    /**
     * Absolute paths of written files, kept index-aligned with createdMimes because both are
     * handed together to MediaScannerConnection.scanFile.
     */
    private ArrayList<String> createdPaths;
    private ArrayList<String> createdMimes;
    /**
     * Last element of the listing resolved from the target URI, and null unless the page is local.
     * It is used for explorer updates and for the refresh after success.
     */
    private FileItem targetItem;

    /**
     * Construct task instance.
     *
     * @param pages Pages.
     * @param params Parameters.
     * @param partialOnly Singe page.
     */
    ArchiveExtractTask(Page [] pages, BatchCallback context, OperationType taskId, TypedPreferences params,
            boolean partialOnly)
    {
        super(pages, context, taskId, params, partialOnly);

        this.fromLocalPage = (targetInfo instanceof LocalFilePage);
        this.dirMap = new HashMap<>();

        this.createdPaths = new ArrayList<>();
        this.createdMimes = new ArrayList<>();
    }

    /**
     * Get unique file starting from a start directory and a relative path.
     *
     * @param dirMap Renamed directories, keyed by path; a renamed directory is recorded here.
     * @param p Base path.
     * @param f File relative base path.
     * @param isDir File is directory.
     */
    static final File uniqueFile(Map<String, String> dirMap, File p, String f, boolean isDir)
    {
        // Counter for the numeric prefix; it is pre-incremented, so the first candidate is "(1)
        // name".
        int i = 0;
        File orig = new File(p, f);
        File n;

        // Tries names in the same parent until one does not exist. For example, base /sd and f
        // "docs/a.txt" try /sd/docs/(1) a.txt, then /sd/docs/(2) a.txt, and so on.
        do {
            n = new File(orig.getParentFile(),
                new StringBuilder()
                    .append('(')
                    .append(Integer.toString(++i))
                    .append(')')
                    .append(' ')
                    .append(orig.getName())
                .toString());
        } while (n.exists());

        // For a directory, the new path relative to p is normalized, given a trailing '/' and
        // stored under the original relative path f, so that mapPath moves the directory's
        // children into the renamed one.
        if (isDir)
            dirMap.put(f, new StringBuilder()
                .append(VfsPath.normalize(n.getPath().substring(p.getPath().length())))
                .append('/')
            .toString());

        return n;
    }

    /**
     * Returns true if a file lies inside (or is) the base directory.
     *
     * @param base Base directory.
     * @param file File to check.
     * @throws IOException Thrown on errors.
     */
    private static boolean isInsideBase(File base, File file)
        throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links, so an entry such as "../x" is
        // compared by where it really lands.
        String b = base.getCanonicalPath();
        String f = file.getCanonicalPath();

        if (f.equals(b))
            return true;

        // Appending the separator keeps out a sibling that shares a prefix: with base /sd/a,
        // /sd/ab fails while /sd/a/b passes.
        return f.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
    }

    /**
     * Get remapped relative path.
     *
     * @param dirMap Renamed directories (null for a skipped one), keyed by path.
     * @param p Original relative path.
     * @return Remapped path or null if it lies in a skipped directory.
     */
    static final String mapPath(Map<String, String> dirMap, String p)
    {
        // While nothing has been renamed or skipped, the path is returned unchanged.
        if (!dirMap.isEmpty())
        {
            Map.Entry<String, String> b = null;
            int firstC = -1;
            int i = 0;

            // Pick the deepest mapped directory that prefixes the path
            for (Map.Entry<String, String> d : dirMap.entrySet())
            {
                // Among the keys that prefix p, the one with the highest ItemTreeMap.countSlashes
                // result wins. Because the comparison is strict, on equal counts the first key met
                // in HashMap iteration order is kept.
                if (p.startsWith(d.getKey()))
                {
                    i = ItemTreeMap.countSlashes(d.getKey(), 0);
                    if (i > firstC)
                    {
                        firstC = i;
                        b = d;
                    }
                }
            }

            // The matched prefix is replaced by the mapped value, so key "x/" with value "(1) x/"
            // turns "x/y.txt" into "(1) x/y.txt". A null value marks a skipped directory, so null
            // is returned and the caller drops the entry.
            if (b != null)
                p = (b.getValue() != null) ?
                    new StringBuilder()
                        .append(b.getValue())
                        .append(p.substring(b.getKey().length()))
                    .toString() :
                    null;
        }

        return p;
    }

    /**
     * Create the task for a page.
     *
     * @param p Target page.
     * @return Task or null if the page is not a target.
     */
    @Override
    public final BaseFragment createFragment(Page p)
    {
        // Only pages holding the target get a dialog, built for this task id with that page's
        // pending progress.
        return !containsTarget(p) ? null : OptionSingleDialog.newInstance(taskId, p, getPendingProgress(p));
    }

    /**
     * Runs on the background thread.
     *
     * @param params Task parameter.s
     * @return An exception on error or null on success.
     */
    @Override
    protected final Throwable runInBackground(Void... params)
    {
        ItemList targetDirs = null;
        FileItem archive = null;
        FileItem item = null;
        File base = null;

        try
        {
            // Either an archive item or a ready listing must be given; when both are given, the
            // archive's children replace the listing.
            archive = (FileItem) this.params.get("file_item");
            targetDirs = (ItemList) this.params.get("file_listing");

            if ((archive == null) && (targetDirs == null))
                throw new Exception("Archive file item and/or listing are null (parameters).");

            // The target folder must already exist and be writable, because nothing here creates
            // it.
            base = new File(this.params.getString("file_path"));
            if (!base.exists())
                throw new Exception("Target folder does not exists (paramter).");

            if (!base.canWrite())
                throw new Exception("Target folder is not writable (paramter).");

            String targetUri = this.params.getStringOrDefault("file_uri", null);
            if (targetUri == null)
                throw new Exception("Target folder URI is null (paramter).");

            // The base class work runs only after every parameter check has passed.
            super.runInBackground(params);

            //
            // Resolve target
            //
            ItemList tmpListing = (fromLocalPage) ?
                LinkResolver.openUri(targetUri, firstBook.tab, lifecycle) : null;

            // On a local page a failed resolution is fatal. On other pages no resolution is tried,
            // so targetItem stays null.
            if ((fromLocalPage) && (tmpListing == null))
                throw new Exception("Cannot resolve target folder URI.");

            this.targetItem = (tmpListing == null) ? null : (FileItem) tmpListing.lastElement();

            // isReusable is checked between phases; a true result ends the task early by returning
            // null, the same value a successful run returns.
            if (isReusable())
                return null;

            //
            // Get contents
            //
            if (archive != null)
                targetDirs = archive.listChildren(true, false, lifecycle);

            if (isReusable())
                return null;

            // Entries that are null or not inside an archive are removed in place before the tree
            // is built.
            if (targetDirs != null && !targetDirs.isEmpty())
                for (Iterator<FileItem> iter = targetDirs.iterator(); iter.hasNext(); )
                {
                    item = iter.next();
                    if ((item == null) || !item.hasArchive())
                        iter.remove();
                }

            ItemTreeMap targetTree = new ItemTreeMap(lifecycle);
            targetTree.load(targetDirs);

            if (isReusable())
                return null;

            //
            // Get storage navigators
            //
            HistoryNavigator store = ((fromLocalPage) && (targetItem != null)) ?
                firstBook.navigation.getOrCreateExplorer() : null;

            // Explorer nodes showing the target folder are looked up once, and only for a local
            // page with a resolved target; they receive the new files further down.
            ArrayList<ExplorerNode> nodes = (store == null) ? null : store.getFileExplorer().findNodes(
                targetItem.getLocationString(), FileUriType.FUT_UNC, true, false, lifecycle);

            if (isReusable())
                return null;

            //
            // Extract
            //
            TypedPreferences response = new TypedPreferences();
            // A partial update with state 0 is published before any entry is processed.
            response.put("state", 0);
            publishPartial(response, true);

            // The tracker is built from the tree's file ids, and advance is called once per file
            // entry whether or not its stream opened.
            ProgressTracker stats = new ProgressTracker(
                targetTree.getFileIds());
            File file = null;
            InputStream source = null;
            FileOutputStream out = null;
            byte[] buf = null;
            boolean isDir = false;

            entriesLoop:
            for (Map.Entry<String, FileItem> entry : targetTree.entrySet())
            {
                if (isReusable())
                    break entriesLoop;
                else
                {
                    item = entry.getValue();
                    isDir = item.getType().isContainer();

                    // A null from mapPath means the entry lies under a skipped directory.
                    String relPath = mapPath(dirMap, ItemTreeMap.stripPrefix(
                        entry.getKey()));
                    if (relPath == null)
                        continue;
                    else
                        file = new File(base, relPath);

                    // Entries whose resolved location falls outside base, for example through ".."
                    // segments, are skipped without writing.
                    if (!isInsideBase(base, file))
                        continue;

                    //
                    // Handle source/destination match
                    //
                    if (file.exists())
                    {
                        // A null choice skips the entry.
                        FileConflictPolicy choice = resolveResult(item, file, true, true);
                        if (choice == null)
                            continue;

                        switch (choice)
                        {
                            // Skipping a directory maps it to null in dirMap, so every entry below
                            // it is dropped by mapPath as well.
                            case EFC_SKIP_ONCE:
                            case EFC_SKIP_SAVE:
                                if (isDir)
                                    dirMap.put(relPath, null);

                                continue;

                            // Keeping both writes to a numbered sibling from uniqueFile. Any other
                            // choice falls through and reuses the existing path.
                            case EFC_KEEP_ONCE:
                            case EFC_KEEP_SAVE:
                                file = uniqueFile(dirMap, base, relPath, isDir);
                        }
                    }

                    if (isDir)
                    {
                        // A directory that equals base or already exists is left alone. A failed
                        // mkdirs aborts the whole task with an exception.
                        if (!base.equals(file))
                            if (!file.exists() && !file.mkdirs())
                                throw new Exception(new StringBuilder()
                                    .append("Cannot create relative path \"")
                                    .append(relPath)
                                    .append("\".")
                                .toString());
                    }
                    else
                    {
                        //
                        // Handle item
                        //
                        response.put("counter_tot", stats.getCount());
                        // The total count and the current relative path are published before
                        // copying starts.
                        response.put("file_source", relPath);
                        publishPartial(response, true);

                        // A null stream writes nothing for this entry.
                        source = item.openStream();
                        if (source != null)
                        {
                            try
                            {
                                out = new FileOutputStream(file);

                                try
                                {
                                    // Buffer size comes from the item's extra properties
                                    buf = new byte[((Integer) item.getExtra(57344)).intValue()];

                                    int read = 0;

                                    // Copying stops at end of stream or as soon as the task
                                    // becomes reusable; in the second case a partial file is left.
                                    while (!isReusable())
                                    {
                                        // The tracker is started before every read and is fed the
                                        // byte count after each write.
                                        stats.start();
                                        read = source.read(buf);
                                        if (read <= 0)
                                            break;

                                        out.write(buf, 0, read);

                                        stats.addProgress(read);
                                        response.put("data_stat", stats.snapshot());
                                        // The tracker is reset only when publishPartial returns
                                        // true.
                                        if (publishPartial(response, false))
                                            stats.reset();
                                    }
                                }
                                finally
                                {
                                    // Closing in finally releases the file even when a read or
                                    // write throws. The path is recorded only when the copy loop
                                    // ends without an exception.
                                    MediaUtils.closeStream(out);
                                }

                                // A path is recorded even when cancellation cut the copy short;
                                // these lists feed the media scan in finally.
                                createdPaths.add(file.getAbsolutePath());
                                createdMimes.add(item.getMimeType());
                            }
                            finally
                            {
                                MediaUtils.closeStream(source);
                            }
                        }

                        stats.advance();
                    }

                    //
                    // Attach navigator data to found files
                    //
                    if ((nodes != null) && !nodes.isEmpty())
                    {
                        // Only files accepted by FileFilters are reported to the explorer.
                        if (FileFilters.accepts(file))
                        {
                            // Gives the path relative to base without a leading separator: base
                            // /sd and file /sd/docs/a.txt give "docs/a.txt". A file equal to base
                            // gives an empty string and is skipped.
                            relPath = (file.getPath().length() > base.getPath().length()) ?
                                file.getPath().substring(base.getPath().length() + 1) : "";
                            if (!relPath.isEmpty())
                            {
                                FileItem fileItem = targetItem.getChild(
                                    relPath, !isDir, lifecycle);

                                if (fileItem != null)
                                {
                                    // The ".." child is the entry's parent, and its location
                                    // selects which explorer nodes receive the new item.
                                    FileItem parentItem = fileItem.getChild("..", FileItem.UNSET, lifecycle);
                                    if (parentItem != null)
                                    {
                                        relPath = parentItem.getLocationString();

                                        for (ExplorerNode node : nodes)
                                        {
                                            ArrayList<ExplorerNode> childs = node.findNodes(
                                                relPath, FileUriType.FUT_UNC, true, false, lifecycle);
                                            if ((childs != null) && !childs.isEmpty())
                                                for (ExplorerNode child : childs)
                                                    child.updateFile(fileItem);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The modification time is set after writing, so the copy does not overwrite
                    // it, and it is truncated to whole seconds: 1234567 ms becomes 1234000.
                    // Non-positive dates are ignored.
                    long date = item.getContentDate();
                    if (date > 0)
                        file.setLastModified((date / 1000) * 1000);
                }
            }

            // Retention is set only when the loop ends without an exception, which includes a
            // break on reuse.
            setRetainFragment(fromLocalPage);
        }
        catch (Throwable t)
        {
            // Any failure is returned rather than thrown, and the finally block still runs.
            return t;
        }
        finally
        {
            // The media scan runs for whatever was written, also after an error or an early
            // return.
            MediaScannerConnection.scanFile(getFirstAmbient(),
                createdPaths.toArray(new String[0]), createdMimes.toArray(new String[0]),
                null);

            // Only an archive passed in has its access stream closed here; a plain listing has
            // nothing closed.
            if (archive != null)
                MediaUtils.closeStream(archive.getAccess());
        }

        return null;
    }

    /**
     * Runs on the UI thread after completion.
     *
     * @param t Returned value.
     */
    @Override
    protected final void onFinished(Throwable t)
    {
        // On failure the explorer is cleared; on success it is released instead.
        if (t != null)
        {
            showErrorNotice(R.string.msg_failed_extract, t);
            firstBook.navigation.clearExplorer();
        }
        else
        {
            showNotice(R.string.msg_extracted_contents, R.drawable.ic_notice_info);
            firstBook.navigation.releaseExplorer();
        }

        super.onFinished(t);

        // After a successful run with retention and a resolved target, a full refresh of the
        // target item is started.
        if (isSuccessRetain(t) && (targetItem != null))
        {
            TypedPreferences extra = new TypedPreferences();
            extra.put("full_only", true);
            extra.put("file_item", targetItem);

            startOperation(OperationType.OP_FILE_REFRESH, extra);
        }
    }

    /**
     * On error handler.
     *
     * @param t Error.
     */
    @Override
    protected final void onError(Throwable t)
    {
        // The error path shows an alert notice and clears the explorer before the base handler
        // runs.
        showNotice(R.string.msg_blind_txn_detected, R.drawable.ic_notice_alert);

        firstBook.navigation.clearExplorer();
        super.onError(t);
    }
}

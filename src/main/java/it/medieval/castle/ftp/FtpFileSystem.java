package it.medieval.castle.ftp;

import c.a.a.a.a.c_2;
import c.a.a.a.a.i;
import c.a.a.a.a.o;

import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPReply;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.cache.VfsPath;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

/**
 * Works over a single FTP connection. Every command runs under lock with the keep alive paused, so
 * a keep-alive command never interleaves with another exchange. The rename and directory-flag
 * tables belong to this filesystem and are cleared on close.
 */
public final class FtpFileSystem extends BaseItemAccess {

    private final c_2 client;
    /**
     * The streams and the keep alive executor synchronize on this same object, and that is what
     * serialises use of the one control connection.
     */
    protected final Object lock;

    private final Hashtable renames;
    private final Hashtable dirFlags;

    protected final boolean mlstSupported;
    protected final boolean mlsdSupported;
    protected final boolean restSupported;

    private int transferType;
    private final VfsPath workingDir;

    private final KeepAliveExecutor keepAlive;

    public FtpFileSystem(final AggregatorFileSystem fileSystem, final c_2 client) {

        super(fileSystem);

        this.client = client;

        lock = new Object();

        renames = new Hashtable<>();
        dirFlags = new Hashtable<>();

        /* Check which optional commands the server supports. */
        /* If REST is not reported we probe it with REST 100 and */
        /* then REST 0: it is supported only if both succeed. */

        boolean rest;

        mlstSupported = supportsFeature(FTPCmd.MLST);
        // MLSD is treated as available whenever MLST is reported.
        mlsdSupported = supportsFeature(FTPCmd.MLSD) || mlstSupported;

        rest = supportsFeature(FTPCmd.REST);

        if (!rest) {
            // Any exception during the probe leaves REST unsupported.
            try { rest = FTPReply.isPositiveIntermediate(client.b("100")) && FTPReply.isPositiveIntermediate(client.b("0")); }
            catch (Throwable t) { /* Ignore */ }
        }

        restSupported = rest;

        /* No representation type set yet */

        transferType = -1;

        // workingDir is updated in place by changeDirectory and must keep matching the
        // connection's current directory.
        workingDir = new VfsPath(client.C());

        keepAlive = new KeepAliveExecutor(client, lock);
        // Started last, after the probes, so no keep-alive command can overlap them; the
        // constructor holds no lock.
        keepAlive.startKeepAlive();
        }

    /* Check if a FTP feature is supported */

    private final boolean supportsFeature(final FTPCmd feature) {

        // Any failure counts as unsupported, so a failing query never stops construction.
        try { return client.f(feature.getCommand()); }
        catch (Throwable e) { /* Ignore */ }

        return false;
        }

    /* Find the item at the given path. isFile filters the kind */
    /* of item: FileItem.UNSET accepts any. Returns null on error. */

    protected final FileItem findFile(final FileItem parent, final VfsPath path, final Boolean isFile, final CancelToken token) {

        /* Initialize local variables */

        String[] pathElements;
        String name;

        FileItem file;
        VfsPath dirPath;
        VfsPath workPath;

        boolean statAnswered;

        i info;
        i[] entries;

        NameFilter callback;

        /* Get the name of the file to find and its dir path. */
        /* File to find is the last element of the path. */

        pathElements = path.getSegments();
        // The path needs at least one element; an empty element array throws here, outside the
        // try.
        name = pathElements[pathElements.length - 1];

        dirPath = new VfsPath(path);
        dirPath.removeLastSegment();

        // Checked before the lock, so a lookup already cancelled never pauses the keep alive.
        if (CancelToken.isCancelledSafely(token))
            return null;

        statAnswered = false;

        synchronized (lock) {
            // The finally below restarts the keep alive on every exit, including the early null
            // returns.
            keepAlive.stopKeepAlive();

            try {

                try {

                    /* Ensure we are in the correct path */

                    workPath = new VfsPath(changeDirectory(dirPath));

                    /* In cancel case we exit */

                    if (CancelToken.isCancelledSafely(token))
                        return null;

                    /* With MLST the server tells directly about the item: */
                    /* an item or a 550 reply code is a final answer. */

                    if (mlstSupported) {

                        try {

                            info = client.g(name);
                            // If this throws, statAnswered stays false and the listing fallback
                            // still runs.
                            statAnswered = info != null || client.m() == 550; }

                        catch (Throwable e) { info = null; }

                        try {

                            if (info != null && !CancelToken.isCancelledSafely(token)) {

                                // A kind mismatch returns null at once, without trying the
                                // listing.
                                if (isFile != FileItem.UNSET) {

                                    if ((isFile == FileItem.YES && !info.c()) ||
                                        (isFile == FileItem.NO && !info.b()))

                                        return null;
                                    }

                                return new FtpNetworkFileItem(this, parent, workPath, dirPath, info); }}

                        catch (Throwable e) { /* Ignore */ }}

                    // A failed or cancelled MLST query falls through to the listing, and so does a
                    // null item without a 550.
                    if (mlstSupported && statAnswered)
                        return null;

                    if (CancelToken.isCancelledSafely(token))
                        return null; }

                catch (Throwable e) { return null; }

                /* Otherwise look for the item with a directory listing */

                try {

                    callback = new NameFilter(name, isFile);

                    // Only a requested file passes its name here. For NO and UNSET null is passed,
                    // and the name reaches the call only through the PageResult.
                    entries = client.a(isFile == FileItem.YES ? name : null, callback, token);

                    if (entries == null || entries.length <= 0 ||
                        CancelToken.isCancelledSafely(token))

                        return null;

                    // The first returned entry is taken as the match.
                    file = new FtpNetworkFileItem(this, parent, workPath, dirPath, entries[0]); }

                catch (Throwable e) { return null; }}

            finally { keepAlive.startKeepAlive(); }}

        // Reached only after the listing assigned file; every other branch returns earlier.
        return file;
        }

    /**
     * Creates an empty file in path and returns its item, looked up again after creation.
     */
    protected final FileItem createFile(final FileItem parent, final VfsPath path, final String fileName, boolean checkExistence) throws Exception {

        boolean exists;
        boolean created;
        boolean statAnswered;

        i info;
        i[] entries;

        NameFilter callback;

        exists = false;
        created = false;
        // If both existence queries throw, exists stays false and creation goes ahead.
        statAnswered = false;

        synchronized (lock) {
            keepAlive.stopKeepAlive();

            try {

                /* Go to the destination path */

                changeDirectory(path);

                /* If required we check that the file does not exist yet: */
                /* with MLST first and, unless it gave a final answer, */
                /* with a directory listing. */

                if (checkExistence) {

                    if (mlstSupported) { try {

                        info = client.g(fileName);
                        exists = info != null;
                        statAnswered = exists || client.m() == 550; }

                    catch (Throwable e) { /* Ignore */ }}

                    if (!mlstSupported || !statAnswered) { try {

                        callback = new NameFilter(fileName, FileItem.YES);

                        entries = client.a(fileName, callback);

                        exists = entries != null && entries.length > 0; }

                    catch (Throwable e) { /* Ignore */ }}

                    if (exists) throw new InstantiationException("FTPNetworkFileSystem::createFile> File already exists."); }

                /* Create the file by storing empty content */

                created = client.a(fileName, new ByteArrayInputStream(new byte[0])); }

            finally { keepAlive.startKeepAlive(); }}

        if (!created)
            throw new Exception(new StringBuilder()
                .append("FTPNetworkFileSystem::createFile> Can't create file \"")
                .append(fileName)
                .append("\".")
                .append("\n\n")
                .append("Reason:" + "\n")
                .append(client.p())
                .toString());

        /* Get the newly inserted file item */

        return findFile(parent, new VfsPath(VfsPath.joinPaths(path, fileName)), FileItem.YES, null);
        }

    protected final ItemList listFiles(final FileItem parent, final CancelToken token) throws Exception {

        ItemList items;

        VfsPath pwd;
        VfsPath dir;

        String path;

        DotEntryFilter filter;

        i entry;
        i[] entries;

        // path is replaced below by the directory the connection reports, while dir keeps the
        // requested one; each item gets both.
        path = parent.getPathKey();

        try {

            dir = new VfsPath(path);

            synchronized (lock) {

                /* Ensure we are in the correct path */

                path = changeDirectory(dir);

                keepAlive.stopKeepAlive();

                try {

                    /* Download data using directory listing commands */

                    filter = new DotEntryFilter();

                    // The branch taken here must agree with the MLSD/LIST label in the error text
                    // below.
                    if (mlsdSupported)
                        entries = client.a(filter, token);
                    else
                        entries = client.a(null, filter, token); }

                finally { keepAlive.startKeepAlive(); }}

            /* Create the list with files */

            items = new ItemList();
            pwd = new VfsPath(path);

            if (entries != null)
                for (int i = 0, l = entries.length; i < l; i++) {

                    entry = entries[i];

                    // On cancel the items built so far are returned, not null.
                    if (CancelToken.isCancelledSafely(token))
                        break;

                    /* Add the file item to the list */

                    items.add(new FtpNetworkFileItem(this, parent, pwd, dir, entry)); }

            return items; }

        catch (Throwable e) {

            // Any failure, including one from changeDirectory, is rethrown carrying only its
            // message.
            throw new Exception(new StringBuilder()
                .append("List directory (")
                .append(mlsdSupported ? "MLSD" : "LIST")
                .append("):")
                .append("\n")
                .append(e.getMessage())
                .toString()); }
        }

    /* Open the download stream of a file from the given offset. */
    /* On success the keep alive stays stopped: it is restarted */
    /* by recoverConnection(). */

    protected final InputStream retrieveStream(final String path, final long offset) throws IOException {

        InputStream stream;

        try {

            // The offset is sent before the request; downloadStream passes 0.
            synchronized (lock) {
                keepAlive.stopKeepAlive();

                /* Request the stream */

                client.a(offset);

                stream = client.e(path);

                if (stream == null) throw new Exception(client.p()); }

            return stream; }

        catch (Throwable e) {

            // No stream exists to call recoverConnection, so the keep alive is restarted here.
            keepAlive.startKeepAlive();

            throw new IOException(new StringBuilder()
                .append("Retrieve (RETR):")
                .append("\n")
                .append(e.getMessage())
                .toString()); }
        }

    /* Convert a path to the one used by the server */

    protected final String toFtpPath(final VfsPath path) {
        // A null or empty path maps to "/"; any other path goes through the rename table as a
        // whole path string.
        return VfsPath.isNullOrEmpty(path) ? "/" : resolveRename(path.toLeadingSlashString());
        }

    /* Map a file name to another by file rename */

    protected final String resolveRename(final String fileName) {

        final String rename;

        rename = (String)renames.get(fileName);

        return rename != null ? rename : fileName;
        }

    /* Record a file name rename for this filesystem */

    protected final void recordRename(final String oldName, final String newName) {

        // Identical names are ignored, and a later rename of the same old name replaces the
        // earlier one.
        if (oldName != null && newName != null &&
            !oldName.equals(newName))

            renames.put(oldName, newName);
        }

    /* Record whether a file is a directory in this filesystem */

    protected final void recordDirFlag(final String file, final boolean isDir) {

        // Hashtable rejects null keys, so a null file is skipped.
        if (file != null) dirFlags.put(file, isDir);
        }

    /* Rename an entry */

    protected final boolean renameEntry(final VfsPath path, final String from, final String to) throws IOException {

        // from and to are resolved against path, because the directory is entered first.
        synchronized (lock) {

            keepAlive.stopKeepAlive();

            try {

                /* Go to the directory of the entry */

                changeDirectory(path);

                /* Rename the entry and return operation result */

                return client.e(from, to); }

            finally { keepAlive.startKeepAlive(); }}
        }

    /* Remove a file or a directory */

    protected final boolean removeEntry(final VfsPath path, final String name, final boolean isDir, final boolean isLink) throws IOException {

        // A link is removed through the file branch even when it is flagged as a directory.
        synchronized (lock) {
            keepAlive.stopKeepAlive();

            try {

                /* Go to the directory of the entry */

                changeDirectory(path);

                /* Remove the file or folder */

                if (isDir && !isLink)
                    return client.i(name);
                else
                    return client.h(name); }

            finally { keepAlive.startKeepAlive(); }}
        }

    /* Get the size of an entry on the server, optionally */
    /* setting the binary representation type first */

    protected final long fetchSize(final String nameOrPath, final boolean setBinary) {

        synchronized (lock) {
            keepAlive.stopKeepAlive();

            try {

                // The result is ignored and transferType is not updated, so setBinaryType still
                // sends its own command.
                if (setBinary) client.A();

                return client.d(nameOrPath); }

            finally { keepAlive.startKeepAlive(); }}
        }

    /* Create the directory */

    protected final FileItem createDirectory(final FileItem parent, final VfsPath path, final String directoryName, boolean checkExistence) throws Exception {

        String reason;
        FileItem child;

        boolean exists;
        boolean created;

        String destDir;
        VfsPath destPath;

        destDir = VfsPath.joinPaths(path, directoryName);

        destPath = new VfsPath(destDir);

        exists = false;
        // Starts true, so an existing directory counts as success without a create command.
        created = true;

        synchronized (lock) {
            keepAlive.stopKeepAlive();

            try {

                /* Check if the directory already exists by entering it, */
                /* then go back to the parent path */

                try {

                    // exists is set before returning to path, so a failed return still counts as
                    // existing.
                    changeDirectory(destPath);
                    exists = true;
                    changeDirectory(path); }

                catch (Throwable e) { /* Ignore */ }

                if (checkExistence && exists)
                    throw new InstantiationException("FTPNetworkFileSystem::createPath> Path already exists.");

                /* Create the directory */

                if (!exists) {
                    changeDirectory(path);
                    created = client.j(directoryName); }}

            finally { keepAlive.startKeepAlive(); }}

        reason = null;

        // Read before findFile sends further commands that would replace the reply text.
        if (!created) reason = client.p();

        /* Get the existing file item */

        child = null;

        // The existing or newly created directory is looked up.
        if (created)

            child = findFile(parent, destPath, FileItem.NO, null);

        /* Turn error into exception */

        if (!created && child == null)
            throw new Exception(new StringBuilder()
                .append("FTPNetworkFileSystem::createPath> Can't create path \"")
                .append(directoryName)
                .append("\".")
                .append("\n\n")
                .append("Reason:" + "\n")
                .append(reason != null ? reason : client.p())
                .toString());

        return child;
        }

    /* Return the recorded directory flag of a file, or null */

    protected final Boolean getDirFlag(final String file) {
        return (Boolean)dirFlags.get(file);
        }

    /* Change the working directory of the connection: with a relative */
    /* CWD or a CDUP when the path is a direct child or the parent of */
    /* the current one, otherwise with an absolute CWD. */
    /* Returns the working directory. */

    protected final String changeDirectory(final VfsPath path) throws IOException {

        String currPathString;
        String nextPathString;
        String mappedPathString;

        String[] currPathElements;
        String[] nextPathElements;

        final VfsPath currPath;
        final VfsPath nextPath;

        // currPath is the shared workingDir, so setPath below changes this filesystem's view of
        // the connection.
        currPath = workingDir;
        nextPath = new VfsPath(path);

        synchronized (lock) {

            /* Do nothing if nothing to do */

            if (!nextPath.equals(currPath)) {

                keepAlive.stopKeepAlive();

                try {

                    /* Get path strings and path elements */

                    currPathElements = currPath.getSegments();
                    nextPathElements = nextPath.getSegments();

                    currPathString = currPath.getPath();
                    nextPathString = nextPath.getPath();

                    /* Try going to the directory inside? */

                    if (nextPathElements.length - currPathElements.length == 1 &&
                        isParentOf(currPath, nextPath)) {

                        // Example: current "a/b" and requested "a/b/c" have 2 and 3 elements, and
                        // "a/b/c" starts with "a/b", so a relative CWD to "c" is sent.
                        if (!client.c(nextPathElements[nextPathElements.length - 1]))
                            throw new IOException(new StringBuilder()
                                .append("Change Working Directory (CWD):")
                                .append("\n")
                                .append(client.p())
                                .toString()); }

                    /* Try going up to the parent directory? */

                    else if (currPathElements.length - nextPathElements.length == 1 &&
                             isParentOf(nextPath, currPath)) {

                        // Example: current "a/b/c" and requested "a/b" take this branch.
                        if (!client.x())
                            throw new IOException(new StringBuilder()
                                .append("Change to Parent Directory (CDUP):")
                                .append("\n")
                                .append(client.p())
                                .toString()); }

                    /* Change path based on full directory path */

                    else if (!client.c("/" + nextPathString))
                        throw new IOException(new StringBuilder()
                            .append("Change Working Directory (CWD):")
                            .append("\n")
                            .append(client.p())
                            .toString());

                    /* Read back the working directory from the server; */
                    /* if it is the requested path, prefer its renamed form. */

                    nextPathString = client.C();

                    // If the server reports nothing, the requested path is assumed.
                    if (nextPathString == null)

                        nextPathString = nextPath.getPath();

                    // The rename table overrides the reported directory only when that directory
                    // equals the requested path.
                    if (nextPath.equals(nextPathString)) {

                        mappedPathString = toFtpPath(nextPath);

                        if (mappedPathString != null && !mappedPathString.isEmpty() &&
                            !nextPathString.equals(mappedPathString))

                            nextPathString = mappedPathString; }}

                finally { keepAlive.startKeepAlive(); }

                // Reached only when no exception was thrown, so a failed change leaves workingDir
                // as it was.
                currPath.setPath(nextPathString); }

            // Returns the relative form even when no command was needed.
            return currPath.getPath(); }
        }

    /* Check if parent is the direct parent path of child */

    private static boolean isParentOf(final VfsPath parent, final VfsPath child) {
        final VfsPath childParent = new VfsPath(child);
        childParent.removeLastSegment();
        return childParent.equals(parent);
        }

    /* Get the file size */

    protected final long getSize(final String nameOrPath) {
        return fetchSize(nameOrPath, true);
        }

    @Override
    public final void close() throws IOException {

        Throwable t0 = null;
        Throwable t1 = null;

        // Errors from the two steps below are collected, so disconnecting is still attempted after
        // a failed logout.
        super.close();

        renames.clear();
        dirFlags.clear();

        synchronized (lock) {
            keepAlive.stopKeepAlive();

            /* Terminate the keep alive executor */

            keepAlive.shutdown();

            /* Log out, then disconnect */

            try { if (client.c()) client.w(); }

            catch (Throwable error) { t0 = error; }

            try { if (client.c()) client.b(); }

            catch (Throwable error) { t1 = error; }}

        /* Report the errors that occurred */

        if (t0 != null || t1 != null) {

            String s0 = "";

            if (t0 != null) s0 = t0.toString();

            if (t1 != null) { if (s0 != "") s0 += "\n\n";

                s0 += t1.toString(); }

            // When both steps fail, the two messages are joined with a blank line.
            throw new IOException(s0); }
        }

    protected final InputStream downloadStream(final String path) throws IOException {
        return retrieveStream(path, 0L);
        }

    @Override
    public final String getLabel() { return client instanceof o ? "\uFDD0" + "net-ftps" :
                                                                  "\uFDD0" + "net-ftp"; }

    @Override
    protected final FileItem getRoot() {
        // The root has empty paths and no entry info.
        return new FtpNetworkFileItem(this, null, new VfsPath(), new VfsPath(), null);
        }

    /* Set the binary representation type, once */

    protected final void setBinaryType() throws Exception {
        synchronized (lock) {

            /* 2 marks the binary type as already set */

            if (transferType != 2) {
                keepAlive.stopKeepAlive();

                try {

                    if (!client.A())
                        throw new Exception(new StringBuilder()
                            .append("Representation type (TYPE):")
                            .append("\n")
                            .append(client.p())
                            .toString()); }

                finally { keepAlive.startKeepAlive(); }

                // Set only after success; a failed TYPE leaves the previous value, so the next
                // call tries again.
                transferType = 2; }}
        }

    /* Called when a download stream is closed: wait for the end */
    /* of the pending transfer or, on timeout, abort it. Then */
    /* restore the timeout and restart the keep alive. */

    protected final void recoverConnection() {

        String s0;
        String s1;

        int code;
        int timeout;

        try {

            synchronized (lock) {

                // -1 marks that no timeout was saved, so the finally block restores only a value
                // it actually read.
                timeout = -1;

                try {

                    try {

                        timeout = client.d();

                        client.b(5000);

                        s0 = "After timeout = " + Integer.toString(timeout) + " --- WAITING ---";

                        client.B();

                        s1 = "DONE = " + client.p(); }

                    catch (Throwable e) {

                        // Only a timeout leads to the abort path. Other errors reach the outer
                        // catch, and the keep alive is still restarted by the finally block.
                        if (!(e instanceof SocketTimeoutException)) throw e;

                        if (client.q()) {

                            code = client.r();

                            s0 = "After abort = " + client.p();

                            // Only a 426 reply is followed by a second wait for completion.
                            if (code == 426) {

                                client.B();

                                s1 = "After completePendingCommand after ABOR = " + client.p(); }}}}

                finally {

                    if (timeout != -1) client.b(timeout);

                    keepAlive.startKeepAlive(); }}}

        catch (final Throwable t) { s0 = "ERROR> " + t.toString(); }
        }

}

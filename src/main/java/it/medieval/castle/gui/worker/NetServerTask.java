/*
 * Connects to a saved network server (FTP, SFTP or Samba) in the background and mounts it as a
 * file system on the target network page. Progress runs through a step counter and result map that
 * are also handed to the protocol worker. The task may block for a password, either typed in the
 * login fragment and delivered through onResult, or taken from A_MasterPassword. After connecting
 * it builds an aggregator root with the protocol handler, bookmarks an SFTP base path, and
 * attaches the root. Both onFinished and onError refresh the server in ServerRegistry; failures
 * release the transport and show a message for the last stage reached.
 */
package it.medieval.castle.gui.worker;

import android.app.Activity;
import android.content.Intent;

import it.medieval.castle.cache.BaseItemAccess;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.vfs.path.aggregator.AggregatorFileSystem;
import it.medieval.castle.cache2.BookCache;
import it.medieval.castle.cache2.BookmarkFile;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.A_MasterPassword;
import it.medieval.castle.gui.ActivityResultRouter;
import it.medieval.castle.gui.StringResultHandler;
import it.medieval.castle.gui.ambient.NetworkPage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.UiUtils;
import it.medieval.castle.gui.servers.AuthServer;
import it.medieval.castle.gui.servers.NetServer;
import it.medieval.castle.gui.servers.ServerJson;
import it.medieval.castle.gui.servers.ServerRegistry;
import it.medieval.castle.gui.servers.ServerType;
import it.medieval.castle.gui.servers.SftpConnection;

import java.util.concurrent.atomic.AtomicInteger;

final class NetServerTask extends WorkerTask2 implements ResultListener {
    private final TypedPreferences resultMap;
    /**
     * Starts at -1: runInBackground announces 0, the transport advances it during connect, and it
     * is forced to 4 afterwards; onFinished maps 0 to 4 onto messages.
     */
    private final AtomicInteger stepIndex;
    private final NetServer netServer;
    private final AuthServer authServer;
    /**
     * True only for an authenticating server that is not anonymous, has no stored password, and is
     * not an SFTP connection with a file path; the user must then type a password before
     * connecting.
     */
    private final boolean requirePassword;
    private final ProtocolWorker transport;

    NetServerTask(Page[] target, BatchCallback callback, OperationType type, TypedPreferences extras, boolean retain) {
        super(target, callback, type, extras, retain);
        this.resultMap = new TypedPreferences();
        this.stepIndex = new AtomicInteger(-1);

        this.netServer = (params == null) ? null : (NetServer) params.get("net_server");
        this.authServer = (netServer instanceof AuthServer) ? ((AuthServer) netServer) : null;
        this.requirePassword = (authServer == null) ? false : ((!(authServer.isAnonymous())) && (!(authServer.hasPassword())) && ((!(netServer instanceof SftpConnection)) || (!(((SftpConnection) netServer).hasFilePath()))));

        // Server types other than these three leave the transport null, so the connect call below
        // throws and that exception becomes the task error.
        ProtocolWorker transport = null;
        if (netServer != null) {
            switch (netServer.getType()) {
                case NST_FTP:
                    transport = new FtpWorker(netServer);
                    break;

                case NST_SFTP:
                    transport = new SftpConnector(netServer);
                    break;

                case NST_SAMBA:
                    transport = new SmbWorker(netServer);
                    break;
            }
        }
        this.transport = transport;
    }

    @Override
    public final BaseFragment createFragment(Page page) {
        if (containsTarget(page)) {
            final WorkerRegistry state = WorkerRegistry.find(taskId);
            if (state != null) {
                // Published in the task's shared registry state for the login fragment created
                // below.
                state.values.put("require_password", requirePassword);
            }
            return ServerLoginFragment.newInstance(taskId, page, getPendingProgress(page));
        }
        return null;
    }

    @Override
    protected final Throwable runInBackground(Void... async) {
        Throwable error = super.runInBackground(async);
        try {
            // A server that fails to serialize is published without its JSON; the failure is
            // ignored.
            resultMap.put("net_server_json", ServerJson.toJson(netServer));
        }
        catch (Throwable t) {
        }
        if (requirePassword) {
            resultMap.put("username", authServer.getUser());
        }

        resultMap.put("state", stepIndex.incrementAndGet());
        publishPartial(resultMap, true);

        if (isReusable()) {
            return null;
        }

        String password = null;
        if (requirePassword) {
            // Blocks until setResultValue is called; onResult supplies the typed string, while any
            // other value, such as the Boolean.FALSE set in finishCleanup, ends the task quietly
            // with no error.
            final Object obj = waitForResult();
            if (obj instanceof String) {
                // The typed password goes onto the server object, not into the password variable,
                // which stays null for the connect call.
                authServer.setPlainPassword((String) obj);
            }
            else {
                return null;
            }
        }
        else if ((authServer != null) && (authServer.hasEncryptedPassword())) {
            // For an encrypted stored password a string is first taken from A_MasterPassword; only
            // if that is null and the first ambient is an Activity is the A_MasterPassword screen
            // started and its result awaited on this thread. Otherwise password stays null.
            password = A_MasterPassword.notifyBindFailed();
            if (password == null) {
                final A_Ambient ambient = getFirstAmbient();
                if (ambient instanceof Activity) {
                    final StringResultHandler handler = new StringResultHandler();
                    final int issuedId = ActivityResultRouter.register(handler);
                    final Intent intent = new Intent(ambient, A_MasterPassword.class);
                    UiUtils.startActivityForResultOnUi(ambient, intent, issuedId);
                    password = (String) handler.awaitResult();
                }
            }
        }

        if (isReusable()) {
            return null;
        }

        try {
            // The transport shares resultMap and stepIndex so it can publish its own stages. A
            // returned error is passed up as is and released in onFinished, while a thrown one
            // releases the transport at once.
            error = transport.connect(this, password, resultMap, stepIndex);
            if (error != null) {
                return error;
            }
        }
        catch (Throwable t) {
            if (transport != null) {
                transport.release();
            }
            return t;
        }

        // Set rather than incremented, so the post-connect stage is 4 whatever count the transport
        // reached.
        stepIndex.set(4);
        resultMap.put("state", stepIndex.get());
        publishPartial(resultMap, true);

        if (isReusable()) {
            return null;
        }

        try {
            final NetworkPage page = (NetworkPage) targetInfo;
            page.setSambaInfo(netServer);

            // The root is keyed by the server's UUID, and the protocol handler goes in at index 0,
            // ahead of any existing children.
            final AggregatorFileSystem fsroot = page.createResult(getFirstAmbient(), netServer.getUuid());
            final BaseItemAccess baseFile = transport.createHandler(fsroot);
            fsroot.children.add(0, baseFile);

            // Add a bookmark for the server's base path
            if (netServer.getType() == ServerType.NST_SFTP) {
                try {
                    // If the bookmark cache is absent or unavailable, or the base path is null or
                    // does not resolve, no bookmark is added; any exception here is swallowed, so
                    // bookmarking never fails the connection.
                    final BookCache bookCache = (BookCache) fsroot.getItem("\ufdd0abs-book");
                    if ((bookCache != null) && (bookCache.isAvailable())) {
                        final BookmarkFile bookmarks = (BookmarkFile) FileItem.itemOf(bookCache);
                        final String explicitPath = transport.getBasePath();
                        if (explicitPath != null) {
                            final FileItem startupFolder = FileItem.itemOf(baseFile).getChild(explicitPath, FileItem.NO, lifecycle);
                            if (startupFolder != null) {
                                bookmarks.addChild("USER folder", startupFolder, false);
                                bookmarks.setAsHome(startupFolder);
                            }
                        }
                    }
                }
                catch (Throwable t) {
                }
            }

            page.attachFileSystem(fsroot);
        }
        catch (Throwable t) {
            if (transport != null) {
                transport.release();
            }
            return t;
        }
        return null;
    }

    // Receives the password entered by the user.
    @Override
    public final void onResult(TypedPreferences result) {
        // A missing "password" key yields an empty string, which is still a String and so is used
        // as the password.
        setResultValue((Object) result.getStringOrDefault("password", ""));
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // Registers before the background step runs, so a password sent from the fragment reaches
        // onResult.
        WorkerRegistry.addListener(taskId, this);
    }

    @Override
    protected final void onFinished(Throwable error) {
        if (requirePassword) {
            // The plain password set during runInBackground is dropped once the task finishes.
            WorkerRegistry.removeListener(taskId, this);
            authServer.setPlainPassword(null);
        }

        final boolean prepared = (error == null);
        // The fragment is retained only after a successful connection.
        setRetainFragment(prepared);

        if (prepared) {
            clearAmbient(targets[0]);
        }
        else {
            if (transport != null) {
                transport.release();
            }
            int messageId = -1;

            // message for the step that failed
            switch (stepIndex.get()) {
                case 0: messageId = 2131297138; break;
                case 1: messageId = 2131297139; break;
                case 2: messageId = 2131297140; break;
                case 3: messageId = 2131297141; break;
                case 4: messageId = 2131297142; break;
            }

            if (messageId != -1) {
                showErrorNotice(messageId, error);
            }
        }
        super.onFinished(error);

        // Refresh the actually used server
        ServerRegistry.getInstance().refresh(netServer);

        // A retained success starts a file refresh with "initial" set to true.
        if (isSuccessRetain(error)) {
            final TypedPreferences args = new TypedPreferences();
            args.put("initial", true);
            startOperation(OperationType.OP_FILE_REFRESH, args);
        }
    }

    @Override
    protected final void finishCleanup(boolean success) {
        super.finishCleanup(success);
        if (success) {
            // Publishes a non-String result, which runInBackground treats as having no password
            // and ends on; the transport is then released.
            setResultValue(Boolean.FALSE);
            if (transport != null) {
                transport.release();
            }
        }
    }

    @Override
    protected final void onError(Throwable error) {
        // Same cleanup as a failed finish, then a fixed notice; the server entry is refreshed
        // after the base error handling.
        if (requirePassword) {
            WorkerRegistry.removeListener(taskId, this);
            authServer.setPlainPassword(null);
        }

        if (transport != null) {
            transport.release();
        }
        showNotice(2131297048, 2130837749);
        super.onError(error);

        // Actually used server
        ServerRegistry.getInstance().refresh(netServer);
    }
}

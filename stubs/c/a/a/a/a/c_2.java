package c.a.a.a.a;

import it.medieval.castle.util.CancelToken;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPListParseEngine;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Stand-in for the FTP client under its obfuscated name: hands each call on to Apache Commons Net's
 * FTPClient (commons-net 3.13.0). The I/O exceptions pass through undeclared, as the callers expect.
 * The no-argument setters had their constant arguments dropped; each names its value below.
 */
public class c_2 {

    protected final FTPClient ftp;

    public c_2() { this(new FTPClient()); }

    protected c_2(final FTPClient ftp) { this.ftp = ftp; }

    protected interface Call<T> { T run() throws IOException; }

    protected static <T> T call(final Call<T> call) {
        try { return call.run(); }
        catch (final IOException e) { throw c_2.<RuntimeException>rethrow(e); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(final Throwable t) throws T { throw (T) t; }

    /* Settings made before connecting; the values are this stand-in's. */
    public final void H() { ftp.setConnectTimeout(15000); }                        // connect timeout 15 s
    public final void F() { ftp.setDefaultTimeout(30000); }                        // socket timeout 30 s
    public final void v() { ftp.setDataTimeout(Duration.ofSeconds(30)); }          // data timeout 30 s
    public final void h() { ftp.setControlKeepAliveTimeout(Duration.ofSeconds(60)); } // keep-alive every 60 s
    public final void E() { ftp.setBufferSize(16384); }                            // 16 KiB buffer
    public final void D() { ftp.setListHiddenFiles(true); }                        // LIST -a
    public final void e() { call(() -> { ftp.setSoTimeout(30000); return null; }); } // after connect: 30 s
    /** After login, with no charset set: UTF-8 names when the server offers them. */
    public final void t() { call(() -> ftp.hasFeature("UTF8") && FTPReply.isPositiveCompletion(ftp.sendCommand("OPTS UTF8 ON"))); }

    public final void a(final String encoding) { ftp.setControlEncoding(encoding); }
    public final void a(final String host, final int port) { call(() -> { ftp.connect(host, port); return null; }); }
    public final void z() { ftp.enterLocalPassiveMode(); }
    public final void y() { ftp.enterLocalActiveMode(); }
    public final boolean d(final String user, final String password) { return call(() -> ftp.login(user, password)); }
    public final boolean w() { return call(ftp::logout); }
    public final void b() { call(() -> { ftp.disconnect(); return null; }); }
    public final boolean c() { return ftp.isConnected(); }

    public final int m() { return ftp.getReplyCode(); }
    public final String p() { return ftp.getReplyString(); }
    public final int r() { return call(ftp::getReply); }
    public final long G() { return ftp.getControlKeepAliveTimeoutDuration().getSeconds(); }
    public final boolean s() { return call(ftp::sendNoOp); }
    public final boolean f(final String feature) { return call(() -> ftp.hasFeature(feature)); }
    public final int b(final String offset) { return call(() -> ftp.rest(offset)); }
    public final String C() { return call(ftp::printWorkingDirectory); }
    public final boolean c(final String path) { return call(() -> ftp.changeWorkingDirectory(path)); }
    public final boolean x() { return call(ftp::changeToParentDirectory); }
    public final boolean A() { return call(() -> ftp.setFileType(FTP.BINARY_FILE_TYPE)); }
    public final int d() { return call(ftp::getSoTimeout); }
    public final void b(final int timeout) { call(() -> { ftp.setSoTimeout(timeout); return null; }); }
    public final boolean B() { return call(ftp::completePendingCommand); }
    public final boolean q() { return call(ftp::abort); }

    /** MLST: the entry, or null. */
    public final i g(final String path) {
        final FTPFile file = call(() -> ftp.mlistFile(path));
        return (file == null) ? null : new i(file);
    }

    /** SIZE: the size, or -1 when the server gives none. */
    public final long d(final String path) {
        final String size = call(() -> ftp.getSize(path));
        try { return (size == null) ? -1L : Long.parseLong(size.trim()); }
        catch (final NumberFormatException e) { return -1L; }
    }

    public final boolean a(final String name, final InputStream data) { return call(() -> ftp.storeFile(name, data)); }
    public final void a(final long offset) { ftp.setRestartOffset(offset); }
    public final InputStream e(final String path) { return call(() -> ftp.retrieveFileStream(path)); }
    public final boolean e(final String from, final String to) { return call(() -> ftp.rename(from, to)); }
    public final boolean i(final String path) { return call(() -> ftp.removeDirectory(path)); }
    public final boolean h(final String path) { return call(() -> ftp.deleteFile(path)); }
    public final boolean j(final String path) { return call(() -> ftp.makeDirectory(path)); }

    /** LIST of path (or of the working directory when null), keeping what the filter accepts. */
    public final i[] a(final String path, final l filter, final CancelToken token) {
        return filter(call(() -> ftp.initiateListParsing(path)), filter, token);
    }

    public final i[] a(final String path, final l filter) { return a(path, filter, null); }

    /** MLSD of the working directory, keeping what the filter accepts. */
    public final i[] a(final l filter, final CancelToken token) {
        return filter(call(ftp::initiateMListParsing), filter, token);
    }

    private static i[] filter(final FTPListParseEngine engine, final l filter, final CancelToken token) {
        final ArrayList<i> list = new ArrayList<>();
        while (engine.hasNext() && filter.a() && !CancelToken.isCancelledSafely(token)) {
            final FTPFile file = engine.getNext(1)[0];
            if (file != null) {
                final i entry = new i(file);
                if (filter.a(entry)) list.add(entry);
            }
        }
        return list.toArray(new i[0]);
    }
}

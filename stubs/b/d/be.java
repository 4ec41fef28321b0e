package b.d;

import java.io.IOException;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

/**
 * Stand-in for the SMB file under its obfuscated name: wraps jCIFS's SmbFile (jcifs 1.3.17). The
 * I/O exceptions pass through undeclared, as the callers expect.
 */
public class be {

    final SmbFile file;

    private be(final SmbFile file) { this.file = file; }

    public be(final String url) { this(call(() -> new SmbFile(url))); }
    public be(final String url, final NtlmPasswordAuthentication auth) { this(call(() -> new SmbFile(url, auth))); }
    public be(final be parent, final String name) { this(call(() -> new SmbFile(parent.file, name))); }
    public be(final String context, final String name) { this(call(() -> new SmbFile(context, name))); }

    interface Call<T> { T run() throws IOException; }

    static <T> T call(final Call<T> call) {
        try { return call.run(); }
        catch (final IOException e) { throw be.<RuntimeException>rethrow(e); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(final Throwable t) throws T { throw (T) t; }

    public final void connect() { call(() -> { file.connect(); return null; }); }

    public final String d() { return file.getName(); }
    public final String e() { return file.getParent(); }
    public final String f() { return file.getPath(); }
    public final boolean g() { return call(file::exists); }
    public final boolean h() { return call(file::canRead); }
    public final boolean i() { return call(file::canWrite); }
    public final boolean j() { return call(file::isDirectory); }
    public final boolean k() { return call(file::isFile); }
    public final boolean l() { return call(file::isHidden); }
    public final long m() { return call(file::lastModified); }
    public final void n() { call(() -> { file.delete(); return null; }); }
    public final long o() { return call(file::length); }
    public final void p() { call(() -> { file.mkdir(); return null; }); }
    public final void q() { call(() -> { file.createNewFile(); return null; }); }
    public final int r() { return call(file::getAttributes); }
    public final void a(final int attributes) { call(() -> { file.setAttributes(attributes); return null; }); }
    public final void a(final be target) { call(() -> { file.renameTo(target.file); return null; }); }

    /** The children that the filter accepts, each keeping this file's credentials. */
    public final be[] a(final bf filter) {
        final SmbFile[] children = call(() -> file.listFiles(child -> filter.a(new be(child))));
        final be[] list = new be[children.length];
        for (int n = 0; n < list.length; n++) list[n] = new be(children[n]);
        return list;
    }

    @Override public final boolean equals(final Object obj) { return (obj instanceof be) && file.equals(((be) obj).file); }
    @Override public final int hashCode() { return file.hashCode(); }
    @Override public final String toString() { return file.toString(); }
}

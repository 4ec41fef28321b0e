package c.a.a.a.a;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Stand-in for the FTP listing entry under its obfuscated name: wraps Apache Commons Net's FTPFile
 * (commons-net 3.13.0).
 */
public class i {

    private final FTPFile file;

    i(final FTPFile file) { this.file = file; }

    public final boolean b() { return file.isDirectory(); }
    public final boolean c() { return file.isFile(); }
    public final boolean d() { return file.isSymbolicLink(); }
    public final boolean e() { return file.isUnknown(); }
    public final int f() { return file.getType(); }
    public final String g() { return file.getName(); }
    public final long h() { return file.getSize(); }
    public final String i() { return file.getLink(); }
    public final Calendar j() { return file.getTimestamp(); }

    /** Permissions as [user, group, world][read, write, execute]. */
    public final boolean[][] k() {
        final boolean[][] modes = new boolean[3][3];
        for (int who = 0; who < 3; who++)
            for (int what = 0; what < 3; what++)
                modes[who][what] = file.hasPermission(who, what);
        return modes;
    }

    public final void a(final int type) { file.setType(type); }
    public final void a(final long size) { file.setSize(size); }
    public final void b(final String name) { file.setName(name); }

    /** A copy that can be changed apart from this one. */
    public final i a() {
        final FTPFile copy = new FTPFile();
        copy.setType(file.getType());
        copy.setName(file.getName());
        copy.setSize(file.getSize());
        copy.setLink(file.getLink());
        copy.setTimestamp(file.getTimestamp());
        copy.setUser(file.getUser());
        copy.setGroup(file.getGroup());
        copy.setHardLinkCount(file.getHardLinkCount());
        copy.setRawListing(file.getRawListing());
        for (int who = 0; who < 3; who++)
            for (int what = 0; what < 3; what++)
                copy.setPermission(who, what, file.hasPermission(who, what));
        return new i(copy);
    }
}

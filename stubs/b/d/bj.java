package b.d;

import jcifs.smb.SmbRandomAccessFile;

/**
 * Stand-in for the SMB random-access file under its obfuscated name: wraps jCIFS's
 * SmbRandomAccessFile (jcifs 1.3.17). The I/O exceptions pass through undeclared.
 */
public class bj {

    private final SmbRandomAccessFile file;

    public bj(final be file, final String mode) { this.file = be.call(() -> new SmbRandomAccessFile(file.file, mode)); }

    public final int a() { return be.call(file::read); }
    public final int a(final byte[] buffer) { return be.call(() -> file.read(buffer)); }
    public final int a(final byte[] buffer, final int offset, final int length) { return be.call(() -> file.read(buffer, offset, length)); }
    public final int skipBytes(final int count) { return be.call(() -> file.skipBytes(count)); }
    public final void a(final long position) { be.call(() -> { file.seek(position); return null; }); }
    public final long b() { return be.call(file::getFilePointer); }
    public final long c() { return be.call(file::length); }
    public final void d() { be.call(() -> { file.close(); return null; }); }
}

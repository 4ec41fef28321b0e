package b.d;

import java.io.IOException;

import jcifs.smb.SmbFileInputStream;

/**
 * Stand-in for the SMB input stream under its obfuscated name: jCIFS's SmbFileInputStream (jcifs 1.3.17).
 */
public class bg extends SmbFileInputStream {
    public bg(final be file) throws IOException { super(file.file); }
}

package c.a.a.a.a;

import org.apache.commons.net.ftp.FTPCmd;

/**
 * Stand-in for the FTP command names under their obfuscated name: Apache Commons Net's FTPCmd
 * (commons-net 3.13.0), the commands that are asked for.
 */
public enum g {
    MLSD, MLST, REST;

    public final String a() { return FTPCmd.valueOf(name()).getCommand(); }
}

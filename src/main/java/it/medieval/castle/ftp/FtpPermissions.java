/*
 * Adapts a listing entry's 3×3 permission grid into FileAttributes, reporting a Unix-like type, a
 * fixed compression level, writability and a nine-character rwx string.
 */
package it.medieval.castle.ftp;

import c.a.a.a.a.i;

import it.medieval.castle.cache.FatType;
import it.medieval.castle.cache.FileAttributes;

final class FtpPermissions extends FileAttributes {

    /**
     * Rows 0 to 2 are printed in that order; within a row, column 0 is read, 1 is write and 2 is
     * execute.
     */
    private final boolean[][] modes;


    public FtpPermissions(final i entry) {
        super();
        // A null entry gives an all-false grid, so toString yields "---------" and isWritable is
        // false.
        this.modes = (entry != null) ? entry.k() : new boolean[3][3];
    }


    @Override
    public final FatType getFatType() {
        // disguise ourselves as a unix one ...
        return FatType.FAT_LINUX;
    }


    @Override
    public final int getCompressionLevel() {
        return 9;
    }


    /**
     * Any single row's write bit is enough, e.g. only row 2 writable still returns true.
     */
    @Override
    public final boolean isWritable() {
        // check the write attribute of all entries ok ...
        return this.modes[0][1] || this.modes[1][1] || this.modes[2][1];  
    }


    @Override
    public final String toString() {
        // builds 9 characters of permissions ...
        return new StringBuilder(9)
            .append((this.modes[0][0]) ? 'r' : '-')
            .append((this.modes[0][1]) ? 'w' : '-')
            .append((this.modes[0][2]) ? 'x' : '-')
            //
            .append((this.modes[1][0]) ? 'r' : '-')
            .append((this.modes[1][1]) ? 'w' : '-')
            .append((this.modes[1][2]) ? 'x' : '-')
            //
            .append((this.modes[2][0]) ? 'r' : '-')
            .append((this.modes[2][1]) ? 'w' : '-')
            .append((this.modes[2][2]) ? 'x' : '-')
            //
            .toString();
    }

}

package it.medieval.castle.ftp;

import c.a.a.a.a.i;
import c.a.a.a.a.l;

/**
 * Accepts every listing entry except "." and ".." (and names holding a slash).
 */
final class DotEntryFilter implements l {

    /**
     * Names are compared by exact equality, so entries such as "..." or ".x" still pass.
     */
    private static final String[] RESERVED_NAMES = new String[] {
        ".",
        ".."
    };


   @Override
    public final boolean a() {
        // keeps going through the whole listing ...
        return true;
    }


    @Override
    public final boolean a(final i entry) {
        // filter out some reserved names which might jumble up our results ...
        if (entry != null) {
            final String name = entry.g();
            // A null name, or one holding a '/', is rejected before the reserved check.
            if ((name != null) && (name.indexOf('/') == -1)) {
                for (final String reserved : RESERVED_NAMES) {
                    if (name.equals(reserved)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

}

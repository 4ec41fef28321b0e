package it.medieval.castle.ftp;

import c.a.a.a.a.i;
import c.a.a.a.a.l;

import it.medieval.castle.cache.FileItem;

/**
 * Looks for a single entry by name and kind.
 */
final class NameFilter implements l {

    private final String  name;
    private final Boolean kind;

    /**
     * Starts true and turns false on the first accepted entry, so a() tells the caller to stop
     * after one hit.
     */
    private boolean match;


    /**
     * The kind is compared by reference, so it must be FileItem.UNSET, NO or YES itself. The leaf
     * must not be null, since a(i) calls equals on it.
     */
    NameFilter(final String leaf, final Boolean path) {
        this.match = true;
        this.name = leaf;
        this.kind = path;
    }

    

    @Override
    public final boolean a() {
        // stays true until the wanted entry has been found ...
        return this.match;
    }


    @Override
    public final boolean a(final i entry) {
        // this is rather easy ...
        if (this.name.equals(entry.g())) {
            // UNSET accepts the first entry with the wanted name, whatever its flags.
            if (this.kind == FileItem.UNSET) {
                this.match = false;
                return true;
            }
            // If the name matches but the flags disagree with the wanted kind, the entry is
            // skipped and the search goes on.
            if ((this.kind == FileItem.NO) && (entry.b() || entry.d())) {
                this.match = false;
                return true;
            }
            if ((this.kind == FileItem.YES) && (entry.c() || entry.e() || entry.d())) {
                this.match = false;
                return true;
            }
        }
        // our filter doesn't care about the rest ...
        return false;
    }

}

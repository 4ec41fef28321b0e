/*
 * Immutable value for one tbl_lut row, built by LutDatabase from a query or a fresh insert, and
 * passed back to it to load, save or delete that LUT's data.
 */
package it.medieval.castle.gui.cache;

import it.medieval.castle.util.MediaUtils;

public final class LutRecord {
    
    // Vars
    public final long id; // lutid
    public final String unc; // Location of the sorted listing
    public final String hash; // Hash calculated over the hash of each stored item
    public final boolean enabled;
    
    //
    LutRecord(final long id, final String unc, final String hash, final boolean enabled) {
        this.id = id;
        this.unc = unc;
        this.hash = hash;
        this.enabled = enabled;
    }
    
    /*======================================================================================*/
    
    // OVERRIDES
    
    @Override
    public final int hashCode() {
        // Uses only id, truncated to int; this stays consistent with equals because equal records
        // share an id.
        return (int)id;
    }
    
    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof LutRecord)) return false;
        //
        final LutRecord other = (LutRecord)obj;
        // All four fields must match, so copies of one row read before and after saveLut changes
        // hash or enabled are unequal.
        return (id == other.id) && (enabled == other.enabled) &&
                MediaUtils.safeEquals(unc, other.unc) &&
                MediaUtils.safeEquals(hash, other.hash);
    }
    
    /*======================================================================================*/
}

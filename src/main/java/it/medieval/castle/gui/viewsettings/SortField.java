package it.medieval.castle.gui.viewsettings;

/**
 * Stored criteria are ordinals, so inserting or reordering constants changes the meaning of saved
 * settings.
 */
public enum SortField {
    // Enumerazione di tutti i campi usati per riordinare
    SF_NONE,
    SF_NAME,     // Nome del file (insieme a SF_NAMEI e SF_NAMEW)
    SF_NAMEI,
    SF_NAMEW,
    SF_PATH,     // Percorso
    SF_ITEMTYPE,
    SF_FILETYPE,
    SF_MIMETYPE, // MimeType del file
    SF_FILEEXT,
    SF_DATE,     // Data
    SF_SIZE,     // Dimensione
    SF_ATTRIB,   // Attributi
    SF_SYSTEM;

    /**
     * Ritorna l'indice associato al campo (il suo ordinale)
     */
    public final int getIndex() {
        return ordinal();
    }
}

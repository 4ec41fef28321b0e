package it.medieval.castle.gui.viewsettings;

/**
 * The direction is null only for SF_NONE. Otherwise it comes from Boolean.valueOf, so it is always
 * Boolean.TRUE or Boolean.FALSE.
 */
public final class SortCriterion {
    //Valori del campo `ascending`
    public static final Boolean UNSPECIFIED = null;
    public static final Boolean DESCENDING  = Boolean.FALSE;
    public static final Boolean ASCENDING   = Boolean.TRUE;

    // Campi della classe
    public final SortField field;
    public final Boolean  ascending;

    /**
    * Costruisce il criterio; senza campo il verso non e' specificato
    */
    public SortCriterion(SortField panelField, boolean panelAscending) {
        //Mappa il campo
        field = (panelField != null) ? panelField : SortField.SF_NONE;
        ascending = (field == SortField.SF_NONE) ? UNSPECIFIED : Boolean.valueOf(panelAscending);
    }

    /**
     * Ritorna le definizione del criterio di ordinamento dai valori interi predefiniti
     */
    public static final SortCriterion fromCode(int value) {
        // Estrae l'indice del campo e ritorna il criterio relativo (negativo = ascending)
        int fieldNdx = Math.abs(value);
        // The sign carries the direction and the magnitude the ordinal. -1 is SF_NAME ascending, 9
        // is SF_DATE descending, and 0 is SF_NONE.
        SortField[]  values = SortField.values();
        // A magnitude of 13 or more yields null.
        return (fieldNdx < values.length) ? new SortCriterion(values[fieldNdx], value < 0) : null;
    }

    /**
     * Controlla se il tipo di ordinamento e' crescente
     */
    public final boolean isAscending() {
        return (ascending == ASCENDING);
    }

    /**
     * Ritorna il valore di ordinamento intero
     */
    public final int toCode() {
        // Compone e ritorna l'indice del campo
        int fieldNdx = 0;
        // SF_NONE has ordinal 0, which cannot carry a sign, so it always encodes as 0.
        if (field != SortField.SF_NONE) {
            fieldNdx = field.getIndex();
            if (isAscending())
                fieldNdx = -fieldNdx;
        }
        return fieldNdx;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean equal;
        if (obj == this) {
            // Stessi riferimenti...
            equal = true;
        } else {
            // Se e' nullo problemi..., controlla l'oggetto relativo
            if (obj == null)
                equal = false;
            else if (obj instanceof SortCriterion) {
                 SortCriterion crit = (SortCriterion) obj;
                 // Reference comparison of the Boolean works because only null, TRUE or FALSE are
                 // ever stored.
                 equal = (field == crit.field && ascending == crit.ascending);
            } else equal = false;
        }
        return equal;
    }
    @Override
    public final int hashCode() {
        // Equal criteria have equal codes, so using the code as the hash is consistent with
        // equals.
        return toCode();
    }
}

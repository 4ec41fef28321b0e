package it.medieval.castle.gui.viewsettings;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Serialized as a JSON array of criterion codes. Example: [-1,9] means name ascending, then date
 * descending.
 */
public final class SortCriteriaList extends Vector<SortCriterion> {
    // Crea la lista dei criteri da un array JSON di codici interi
    public static final SortCriteriaList fromJson(JSONArray json) {
        SortCriteriaList criteria = null;
        try {
            if (json != null) {
                criteria = new SortCriteriaList();
                for (int i = 0; i < json.length(); i++) {
                    // Codes out of range are skipped. A non-integer element makes the whole result
                    // null.
                    SortCriterion crit = SortCriterion.fromCode(json.getInt(i));
                    if (crit != null) criteria.add(crit);
                }
            }
        } catch (Throwable exc) {
            criteria = null;
        }
        return criteria;
    }

    // Converte in un JSON la lista dei criteri di ordinamento
    public final JSONArray toJson() {
        JSONArray array = null;
        try {
            array = new JSONArray();
            // Aggiungi i singoli oggetti all'array JSON
            for (SortCriterion crit : this)
                if (crit != null)
                    array.put(crit.toCode());
        } catch (Throwable exc) {
            array = null;
        }
        return array;
    }

    @Override
    public final String toString() {
        JSONArray arr = toJson();
        // Returns null when conversion fails.
        return (arr == null) ? null : arr.toString();
    }
}

package it.medieval.castle.gui.viewsettings;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import it.medieval.castle.R;

/**
 * One editable criterion: the field, the direction toggle (checked reverses the order, so it reads
 * descending) and a remove button.
 */
final class SortCriterionRow extends LinearLayout {

    // Controlli relativi ai criteri di riordino
    protected final ImageButton removeButton; // Tag <Integer> = indice della riga
    protected final Spinner fieldSpinner;
    protected final ToggleButton directionToggle;
    // Adapter per l'interfaccia indicata...
    protected final SortFieldAdapter fieldAdapter;

    // Costruisce l'interfaccia per la rappresentazione e l'inserimento del criterio di riordino
    public SortCriterionRow(Context context) {
        // Inizializzazioni di base
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.dialog_viewsettings_sortrow, this);
        // Esamina i componenti per le successive inizializzazioni
        removeButton  = (ImageButton) findViewById(R.id.dvs_sortrow_rembtn);
        fieldSpinner = (Spinner) findViewById(R.id.dvs_sortrow_fields);
        directionToggle = (ToggleButton) findViewById(R.id.dvs_sortrow_direction);
        // Imposta l'adapter alla lista dei criteri
        fieldAdapter = new SortFieldAdapter(context);
        fieldSpinner.setAdapter(fieldAdapter);
    }

    // Ritorna il criterio selezionato nella riga
    protected final SortCriterion getCriterion() {
        View entry = fieldSpinner.getSelectedView();
        // The field comes from the selected view's tag. Without a selected view the criterion
        // becomes SF_NONE with no direction.
        SortField  field = (SortField) ((entry != null) ? entry.getTag() : null);
        return new SortCriterion(field, !directionToggle.isChecked());
    }
    // Imposta l'indice della riga
    public final void setPosition(int idx) {
        removeButton.setTag(idx);
        // The row index also goes to the adapter, so the closed spinner shows "1. " for the first
        // row.
        fieldAdapter.setSelectedIndex(idx);
    }
    // Imposta i valori del criterio
    protected final void setCriterion(SortCriterion crit) {
        if (crit != null) {
            // An unspecified direction leaves the toggle unchecked, which reads back as the
            // order not reversed (ascending).
            directionToggle.setChecked(crit.ascending == SortCriterion.DESCENDING);
            int fieldIdx = SortFieldAdapter.indexOf(crit.field);
            // A field missing from the adapter list leaves the current selection unchanged.
            if (fieldIdx != -1)
                fieldSpinner.setSelection(fieldIdx, false);
        }
    }
}

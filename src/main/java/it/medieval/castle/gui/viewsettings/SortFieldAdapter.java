package it.medieval.castle.gui.viewsettings;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.R;

/**
 * sortFields, sortLabelIds and sortIconIds are indexed by the same position and must stay aligned.
 */
final class SortFieldAdapter extends BaseAdapter {
    // Campo dell'Adapter
    private final LayoutInflater inflater;
    /**
     * This holds the row position given by setPosition, not the spinner selection. It is used only
     * for the number prefix.
     */
    private int selectedIndex;

    // Crea un Adapter per la selezione del criterio di ordinamento
    public SortFieldAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    // Ritorna l'indice di un criterio di ordinamento
    public static final int indexOf(SortField field) {
        int idx = -1;
        for (int i = 0; i < ViewConstants.sortFields.length; i++) {
            // Identity comparison. Returns -1 when the field is not in the list.
            if (field == ViewConstants.sortFields[i]) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    // Ritorna il criterio dall'indice relativo
    private static SortField fieldAt(int position) {
        return (position >= 0 && position < ViewConstants.sortFields.length) ? ViewConstants.sortFields[position] : null;
    }

    // Imposta l'indice selezionato
    public final boolean setSelectedIndex(int idx) {
        // Controlla preventivamente le condizioni limite
        boolean newSet;
        if (selectedIndex == idx) {
             newSet = false;
        } else {
            // Imposta il nuovo indice
            selectedIndex = idx;
            // The views are redrawn only when the index really changes. The return value reports
            // whether it did.
            notifyDataSetChanged();
            newSet = true;
        }
        return newSet;
    }

    // Ritorna il numero della voci
    @Override
    public final int getCount() {
        return ViewConstants.sortLabelIds.length;
    }

    // Interfaccia Adapter gestita...
    @Override
    public final View getDropDownView(int position, View view, ViewGroup parent) {
        // Ok, riempi la voce di interesse
        if (position >= 0 && position < ViewConstants.sortLabelIds.length) {
            // Crea un controllo se non esiste
            if (view == null)
                view = inflater.inflate(R.layout.dialog_viewsettings_sortfieldsel, null);
            // Compone il contenuto della voce
            ImageView icon  = (ImageView) view.findViewById(android.R.id.icon);
            TextView  title = (TextView) view.findViewById(android.R.id.title);
            icon.setImageResource(ViewConstants.sortIconIds[position]);
            title.setText(ViewConstants.sortLabelIds[position]);
            view.setTag(fieldAt(position));
        }
        return view;
    }
    @Override
    public final Object getItem(int position) {
        return fieldAt(position);
    }
    @Override
    public final long getItemId(int position) {
        return position;
    }
    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // Ok, riempi la voce di interesse
        if (position >= 0 && position < ViewConstants.sortLabelIds.length) {
            // Crea un controllo se non esiste
            if (view == null)
                view = inflater.inflate(R.layout.dialog_viewsettings_sortfieldtxt, null);
            // Compone il contenuto della voce
            TextView  text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView titletx = (TextView) view.findViewById(android.R.id.title);
            ImageView  icon = (ImageView) view.findViewById(android.R.id.icon);
            icon.setImageResource(ViewConstants.sortIconIds[position]);
            // The number is one-based: row index 2 shows "3. ".
            text1.setText(Integer.toString(selectedIndex + 1) + ". ");
            titletx.setText(ViewConstants.sortLabelIds[position]);
            // Elimina dal titolo il testo a partire dalla parentesi aperta
            CharSequence title = titletx.getText();
            // Only the closed view is cut at the first '(', keeping the text before it. Example:
            // "Size (bytes)" shows as "Size ".
            int idx = TextUtils.indexOf(title, '(');
            if (idx != -1) {
                title = title.subSequence(0, idx);
                titletx.setText(title);
            }
            view.setTag(fieldAt(position));
        }
        return view;
    }
}

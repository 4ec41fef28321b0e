package it.medieval.castle.gui.viewsettings;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.gui.dialog.HintDialogFragment;

/**
 * The closed spinner shows only the mode icon. The drop-down shows the icon and the label. Each
 * view's tag holds its SortMode.
 */
final class SortModeAdapter extends BaseAdapter {
    // Campo dell'Adapter
    private final LayoutInflater inflater;

    // Crea un Adapter per la selezione della modalita' di ordinamento
    public SortModeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    // Ritorna il valore SortMode dal relativo indice, null se fuori intervallo
    private static SortMode modeAt(int position) {
        // viewModes, modeLabelIds and modeIconIds are indexed by the same position, so they must
        // have the same length and order.
        return (position >= 0 && position < ViewConstants.viewModes.length) ? ViewConstants.viewModes[position] : null;
    }

    // Ritorna il numero della voci
    @Override
    public final int getCount() {
        // The count comes from the label array. Out-of-range positions return the view unchanged,
        // possibly null.
        return ViewConstants.modeLabelIds.length;
    }

    // Interfaccia Adapter gestita...
    @Override
    public final View getDropDownView(int position, View view, ViewGroup parent) {
        // Ok, riempi la voce di interesse
        if (position >= 0 && position < ViewConstants.modeLabelIds.length) {
            // Ok... se e' una Activity mostra la finestra di HELP
            Context context = inflater.getContext();
            // The hint helper is called every time a drop-down entry is built, not once per
            // opening.
            if (context instanceof Activity)
                HintDialogFragment.showHint((Activity) context, "hint_vssortmode");
            // Crea un controllo se non esiste
            if (view == null)
                view = inflater.inflate(R.layout.dialog_viewsettings_sortmodesel, null);
            // Compone il contenuto della voce
            ImageView icon  = (ImageView) view.findViewById(android.R.id.icon);
            TextView  title = (TextView) view.findViewById(android.R.id.title);
            icon.setImageResource(ViewConstants.modeIconIds[position]);
            title.setText(ViewConstants.modeLabelIds[position]);
            view.setTag(modeAt(position));
        }
        return view;
    }
    @Override
    public final Object getItem(int position) {
        return modeAt(position);
    }
    @Override
    public final long getItemId(int position) {
        return position;
    }
    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // Ok, riempi la voce di interesse
        if (position >= 0 && position < ViewConstants.modeLabelIds.length) {
            // Crea un controllo se non esiste
            if (view == null)
                view = inflater.inflate(R.layout.dialog_viewsettings_sortmodetxt, null);
            // Compone il contenuto della voce
            ImageView icon  = (ImageView) view.findViewById(android.R.id.icon);
            // Unlike the drop-down entry, the closed spinner view sets no title.
            icon.setImageResource(ViewConstants.modeIconIds[position]);
            view.setTag(modeAt(position));
        }
        return view;
    }
}

/*
 * Lets the user choose file categories in a grid and sends the selection to the target
 * SearchDialog on OK. The grid is either a two-column hierarchical view or a one-column flat view,
 * and the header toggle switches between them. On a switch, the current selection is saved into a
 * bundle and updateGrid rebuilds the grid from it; updateGrid also builds the first grid, from the
 * saved state or the arguments. The footer buttons and the Reset button change the selection in
 * place through the adapter and redraw the grid.
 */
package it.medieval.castle.gui.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.ThumbRowHolder;
import it.medieval.castle.gui.dialog.HintDialogFragment;

/**
 * Dialog used to select the types of the files to be searched
 *
 */
public final class FileTypeDialog   extends SafeDialogFragment
                                    implements  DialogInterface.OnClickListener ,
                                                View.OnClickListener            ,
                                                CompoundButton.OnCheckedChangeListener {

    /******************************************************************************/

    private  AlertDialog            dialog;             // dialog instance
    private  ThumbRowHolder         header;             // header bar
    private  ToggleButton           toggle;             // toggle button within the header bar
    private  CategoryAdapter        adapter;            // adapter for the grid
    private  GridView               grid;               // the grid containing icons
    private  Button                 neutralButton;      // used to reselect preset mimetypes
    private  Button                 selectAllButton,    // select all mimetypes in the grid
                                    clearButton,        // select nothing in the grid
                                    invertButton;       // invert selection in the grid

    /******************************************************************************/

    private final boolean
    updateGrid(final Bundle bundle, final Boolean newToggleState) {

        final Bundle    b;      // bundle the state is read from
        final boolean   restore,
                        toggleState;

        // With no saved state, the arguments are read and restore is true. Otherwise the given
        // bundle holds the state to carry over.
        restore     = bundle == null;
        b           = restore ? getArguments() : bundle;
        // An explicit newToggleState wins over the stored toggle_state, which defaults to false,
        // the hierarchical view.
        toggleState = newToggleState == null ? b.getBoolean("toggle_state", false) :
                                               newToggleState;

        // The adapter is only rebuilt when there is none yet or its flat mode differs from the one
        // wanted, so an existing adapter keeps its selection otherwise.
        if (adapter == null  ||  toggleState != adapter.isFlat()) {
            header.getText().setText(toggleState ? R.string.filetypes_flat :
                                                   R.string.filetypes_hier );
            adapter = new CategoryAdapter(getActivity(), toggleState);
            // The second argument is true only when reading from the arguments in hierarchical
            // mode.
            adapter.restoreState(b , restore && !toggleState);
            // Flat mode uses one column and hierarchical mode two.
            grid.setNumColumns(toggleState ? 1 : 2);
            grid.setAdapter(adapter);
        }
        // Returned so that onCreateDialog can set the toggle to match the grid.
        return toggleState;
    }

    /******************************************************************************/

    @Override
    public final void   onCheckedChanged(CompoundButton button, boolean checked) {

        final Bundle    bundle;

        // Nothing happens when the toggle already matches the adapter's mode.
        if (adapter == null  ||  checked != adapter.isFlat()) {
            // The hint keyed hint_filetype is shown when switching to flat mode.
            if (checked)
                HintDialogFragment.showHint(getActivity(),
                                            "hint_filetype");
            bundle = new Bundle();
            // Copies toggle_state and the adapter's selection into a new bundle. updateGrid then
            // rebuilds the other view from the current selection rather than from the arguments.
            onSaveInstanceState(bundle);
            updateGrid(bundle, checked);
        }
    }

    @Override
    public final void   onClick(DialogInterface dialog, int id) {

        final Fragment      target;

        // On OK, the selected categories and the current mode go to the target's setTags. Nothing
        // is sent without an adapter.
        if (id == DialogInterface.BUTTON_POSITIVE)
            if ((target = getTargetFragment()) instanceof SearchDialog &&
                    adapter != null )
                ((SearchDialog)target).setTags(adapter.getSelectedCategories(), adapter.isFlat());
    }

    @Override
    public final void
    onClick(View v) {
        // Each action changes the adapter's selection, then notifies the adapter so the grid
        // redraws.
        if (v == neutralButton) {
            adapter.selectPreset();
            adapter.notifyDataSetChanged();
        }
        else
            if (v == selectAllButton)   { adapter.selectAll()       ; adapter.notifyDataSetChanged(); }
            else
                if (v == clearButton)   { adapter.clearSelection()  ; adapter.notifyDataSetChanged(); }
                else
                    if (v == invertButton)  { adapter.invertSelection() ; adapter.notifyDataSetChanged(); }
    }

    /******************************************************************************/

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {

        final Context                   context;
        final AlertDialog.Builder       builder ;
        final View                      base;
        final LinearLayout              footer  ;
        final LayoutInflater            inflater;

        context = getActivity();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        base = inflater.inflate(R.layout.dialog_mime_types, null);
        grid = (GridView) base.findViewById(R.id.grid_mime_types);

        // The footer buttons are looked up from the inflated layout, made visible and labelled
        // here; all of them are handled by onClick(View).
        selectAllButton = (Button) base.findViewById(R.id.btnSelectAll);
        clearButton     = (Button) base.findViewById(R.id.btnDeselectAll);
        invertButton    = (Button) base.findViewById(R.id.btnReverseSelect);
        selectAllButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        invertButton.setOnClickListener(this);
        selectAllButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        invertButton.setVisibility(View.VISIBLE);
        selectAllButton.setText(R.string.select_all);
        clearButton.setText(R.string.deselect_all);
        invertButton.setText(R.string.reverse_select);

        (footer = (LinearLayout) base.findViewById(R.id.mime_types_footer)).setShowDividers(LinearLayout.SHOW_DIVIDER_END);

        // The header serves as the dialog's custom title and carries the mode toggle, which is set
        // from the value updateGrid returns.
        header = ThumbRowHolder.createFrom(inflater, R.string.filetypes, R.drawable.ic_menu_search, true);
        (toggle = header.getToggle()).setChecked(updateGrid(bundle, null));
        // Attached after setChecked, so the initial state does not trigger onCheckedChanged.
        toggle.setOnCheckedChangeListener(this);

        (builder = new AlertDialog.Builder(context, getTheme())).setNeutralButton (R.string.reset, null);
        builder.setNegativeButton(R.string.cancel, null);
        // Only OK delivers a result, through onClick(DialogInterface, int).
        builder.setPositiveButton(R.string.ok, this);
        builder.setCustomTitle(header.getView());
        builder.setView(base);
        return (dialog = builder.create());
    }

    /******************************************************************************/

    @Override
    public final void
    onResume() {
        // Reset is wired here because its view only exists once the dialog is shown. A View
        // listener replaces the dialog's default handler, so Reset selects the preset without
        // closing the dialog.
        if (neutralButton == null) {
            if ((neutralButton = (Button) dialog.findViewById(android.R.id.button3)) != null)
                neutralButton.setOnClickListener(this);
        }
        super.onResume();
    }

    /******************************************************************************/

    @Override
    public final void
    onSaveInstanceState(Bundle args) {
        // updateGrid reads back the toggle_state and adapter state written here, both after
        // recreation and when switching views in onCheckedChanged.
        args.putBoolean("toggle_state", toggle.isChecked());
        if (adapter != null)
            adapter.saveState(args);
        super.onSaveInstanceState(args);
    }
}

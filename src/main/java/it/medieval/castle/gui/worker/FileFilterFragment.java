package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.medieval.castle.R;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.thumbnail.ThumbManager;

import java.util.HashMap;
import java.util.UUID;

// this fragment works as file filter,
// turning on or off single files states
public final class FileFilterFragment extends BaseFileFragment implements AdapterView.OnItemClickListener {
    // backend shared context fields
    HashMap checkStates;
    /**
     * These stay null until onResult gets a full payload. FilterListAdapter reads them directly
     * and treats a null listing as an empty list.
     */
    ItemList fileListing;
    ThumbManager thumbnails;

    // backend ui buttons
    Button enableAllButton, disableAllButton, resetAllButton;

    // navigation list handling
    ListView fileList;                  // file listing display
    private FilterListAdapter adapter;  // filenames and check state bindings

    // this util provides formatting on state changes notation
    final String formatState(final boolean current, final Boolean target) {
        // current state label
        final String outgoing = stateLabel(current);

        // When the target equals the current state, the label gets a fixed suffix instead of an
        // arrow. A null target means "toggled". For example, current true with a null target gives
        // label(true) → label(false).
        if ((target != null) && (current == target.booleanValue())) {
            return (outgoing + getResources().getString(2131296813));
        }

        // return transition notation string
        final boolean state = (target != null ? target.booleanValue() : (current == false));

        // Non-breaking spaces around the arrow keep the transition on one line.
        return (outgoing + "\u00a0\u2192\u00a0" + stateLabel(state));
    }

    // boolean fs state formatting
    private final String stateLabel(final boolean state) {
        return getResources().getString(state != false ? 2131296811 : 2131296812);
    }

    // layout creation
    @Override
    public final Float inflateContent(LayoutInflater inflater, ViewGroup container, ViewGroup superContainer, Bundle savedInstanceState) {
        // attachToRoot is true, so the returned view is superContainer and the ids below resolve
        // anywhere inside it.
        View layout = inflater.inflate(2130903109, superContainer, true);

        // ui binding
        animator = (ViewAnimator) layout.findViewById(R.id.a_filter_contentanim);
        icon = (ImageView) layout.findViewById(R.id.a_filter_progressicon);
        title = (TextView) layout.findViewById(R.id.a_filter_progresstext);
        fileList = (ListView) layout.findViewById(R.id.list_files_filter_content);
        disableAllButton = (Button) layout.findViewById(R.id.a_filterlist_button_disableall);
        enableAllButton = (Button) layout.findViewById(R.id.a_filterlist_button_enableall);
        resetAllButton = (Button) layout.findViewById(R.id.a_filterlist_button_reset);

        // list view adapter assignment
        adapter = new FilterListAdapter(this, superContainer.getContext());

        // events handling
        fileList.setOnItemClickListener(this);
        fileList.setAdapter(adapter);
        // One adapter handles all three buttons. Its onClick tells them apart by comparing
        // references with the owner's fields.
        enableAllButton.setOnClickListener(adapter);
        disableAllButton.setOnClickListener(adapter);
        resetAllButton.setOnClickListener(adapter);

        // default filter actions display
        enableAllButton.setVisibility(View.VISIBLE);
        disableAllButton.setVisibility(View.VISIBLE);
        resetAllButton.setVisibility(View.VISIBLE);

        // default button texts
        enableAllButton.setText(2131296809);
        disableAllButton.setText(2131296808);
        resetAllButton.setText(2131296810);

        // dividers on button panel only
        ((LinearLayout) layout.findViewById(R.id.a_filter_opt_panel)).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        // return specified layout dimension multiplier
        return Float.valueOf(getResources().getDimension(2131427371));
    }

    @Override
    public final void onResult(final TypedPreferences values) {
        // we take control here only to provide
        // field initialization, pending task
        // result handling is delegated to base
        if ((values.getBooleanOrDefault("state_value", false) == true) || (values.containsKey("file_listing") == false) || (values.containsKey("file_mapping") == false)) {
            // The base class handles completion and any payload missing the listing or the
            // mapping. "file_thumbnail" is optional and may stay null.
            super.onResult(values);
        }

        else {
            // capture all the static data
            checkStates = (HashMap) values.get("file_mapping");
            thumbnails = (ThumbManager) values.get("file_thumbnail");

            // prepare files as adapter data
            this.fileListing = (ItemList) values.get("file_listing");

            // With zero or one item there is nothing to separate, so dividers are dropped.
            if (fileListing.size() <= 1) {
                // if we got a single file remove list dividers
                fileList.setDivider(null);
            }

            // commit ui changes (related to listing data)
            adapter.notifyDataSetChanged();
        }
    }

    // primary button click handling
    @Override
    protected final void onButtonClick(final DialogButton id) {
        // The filter choices are not copied here. They already sit in checkStates, which the
        // adapter updates in place, so only state_value is added.
        if (id == DialogButton.BTN_POSITIVE) {
            // capture the proper id
            final WorkerRegistry handle = WorkerRegistry.find(getTaskId());

            // if handle is valid start task
            if (handle != null) {
                // result value
                handle.values.put("state_value", Boolean.TRUE);

                // explicit task start
                handle.notifyListeners();
            }
        }

        else {
            // preserve default behaviour
            super.onButtonClick(id);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle data) {
        super.onActivityCreated(data);

        // custom icons
        showProgress(2130837699);

        // title description
        setMessageRes(2131296807);

        // button texts
        setButtonText(DialogButton.BTN_POSITIVE, 2131296501);
        setButtonText(DialogButton.BTN_NEGATIVE, 2131296504);
    }

    // item navigation
    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int pos, final long id) {
        // Disabled rows ignore clicks. The row is found again by its FileItem tag, and toggling
        // its switch goes through the adapter's onCheckedChanged, which updates checkStates.
        if ((view != null) && (view.isEnabled() != false)) {
            final View row = parent.findViewWithTag(view.getTag());

            if (row != null) {
                final Switch state = (Switch) row.findViewById(R.id.a_fileinfo_checkbox);

                if (state != null) {
                    state.toggle();
                }
            }
        }
    }

    // fragment instance with task arguments
    public static final FileFilterFragment newInstance(final UUID workerUUID, final Page page, final TypedPreferences item) {
        final FileFilterFragment fragment = new FileFilterFragment();
        final Bundle args = BaseFragment.createArguments(workerUUID, page, item);

        fragment.setArguments(args);
        return fragment;
    }
}

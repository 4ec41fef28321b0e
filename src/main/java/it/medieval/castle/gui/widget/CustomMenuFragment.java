package it.medieval.castle.gui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ViewSwitcher;

import it.medieval.castle.R;
import it.medieval.castle.gui.Preferences;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.ThumbRowHolder;

/**
 * This class is a dialog fragment to display a grid or a list menu.<br />
 * <br />
 * The owner (target) {@link android.app.Fragment} must implement {@link MenuCallback} to get a callback.<br />
 * <br />
 * Use {@link MenuRequest#show} to show a menu.
 */
public final class CustomMenuFragment extends SafeDialogFragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    // The ID of the request.
    private Integer requestKey;

    // The request, to query from the fragment arguments.
    private MenuRequest request;

    // The toggle button to switch between list and grid.
    private CompoundButton toggle;

    // The view switcher to alternate between the list view and the grid view.
    private ViewSwitcher switcher;

    // The list view.
    private AbsListView listView;

    // The grid view.
    private AbsListView gridView;

    // The list view adapter.
    private MenuAdapter listAdapter;

    // The grid view adapter.
    private MenuAdapter gridAdapter;

    // The configuration name.
    private String configName;

    /**
     * Called when the checked button state changes.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onCheckedChanged(final CompoundButton view, final boolean checked) {
        if (checked) {
            switcher.setDisplayedChild(1);
            listView.setAdapter(null);
            gridView.setAdapter(gridAdapter);
        }
        else {
            switcher.setDisplayedChild(0);
            gridView.setAdapter(null);
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Called to create instance-specific resources.
     * 
     * @param savedInstanceState
     *            if the fragment is being re-created from a previous saved state, this is the state.
     * @return the dialog, or {@code null} if the request is not available.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // 1. Get the request key.
        final Bundle args = getArguments();
        if (args != null && args.containsKey("arg_key")) {
            // 2. Get the menu request.
            this.configName = args.getString("arg_cfg", "default");
            this.requestKey = Integer.valueOf(args.getInt("arg_key"));
            this.request = MenuRequest.findByKey(requestKey.intValue());
        }
        if (request == null) {
            return null;
        }
        else {
            // 3. Initialize the views.
            final View root = LayoutInflater.from(getActivity()).inflate(2130903065, null);
            switcher = (ViewSwitcher) root.findViewById(R.id.viewswitcher);
            listView = (AbsListView) root.findViewById(R.id.menu_list);
            gridView = (AbsListView) root.findViewById(R.id.menu_grid);

            // 4. Create the adapters.
            listAdapter = new MenuAdapter(getActivity(), request, listView, true);
            gridAdapter = new MenuAdapter(getActivity(), request, gridView, false);

            // 5. Restore the view switcher state.
            final String key = new StringBuilder().append("CustomMenuFragment.Toggle.").append((configName == null) ? "default" : configName).toString();
            final boolean value = Preferences.getBoolean(getActivity(), key, false);
            onCheckedChanged(null, value);

            // 6. Show the default thumbnail and texts.
            final ThumbRowHolder holder = ThumbRowHolder.create(getActivity(), request.subtitle.get(), request.icon.get());
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme());
            toggle = holder.getToggle();
            toggle.setChecked(value);
            toggle.setOnCheckedChangeListener(this);
            builder.setCustomTitle(holder.getView());
            builder.setView(root);

            // 7. If a thumbnail is available, load and show it instead.
            final MenuAction action = (MenuAction) request.action.get();
            if (action != null && action.handler != null && action.model != null && action.item != null) {
                action.handler.bindThumb(action.item, action.model, holder.getThumb());
                holder.getText().setText(action.item.getFullName());
            }

            // 8. Resize the thumbnail.
            final ThumbView thumb = holder.getThumb();
            final ViewGroup.LayoutParams params = thumb.getLayoutParams();
            if (params != null) {
                params.width = params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics());
                thumb.setLayoutParams(params);
            }

            // 9. Set the event handlers and finish the job.
            listView.setOnItemClickListener(this);
            gridView.setOnItemClickListener(this);
            return builder.create();
        }
    }

    /**
     * This method will be called when the dialog is canceled or dismissed.
     * 
     * @param dialog
     *            the dialog closing.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public final void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        if (isAdded()) {
            // 1. Save the toggle state.
            if (toggle != null) {
                final String key = new StringBuilder().append("CustomMenuFragment.Toggle.").append((configName == null) ? "default" : configName).toString();
                Preferences.setBoolean(getActivity(), key, toggle.isChecked());
            }

            // 2. Remove and forget the request.
            if (requestKey != null && request != null) {
                MenuRequest.removeByKey(requestKey.intValue());
            }

            // 3. The target fragment gets no callback on dismissal.
            if (getTargetFragment() instanceof MenuCallback) {
                getTargetFragment();
                if (request != null) {
                    final Object firstExtra = request.second;
                }
                if (request != null) {
                    final Object secondExtra = request.first;
                }
            }
        }
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * 
     * @param parent
     *            the adapter view where the click happened.
     * @param view
     *            the view within the adapter view that was clicked (this will be a view provided by the adapter).
     * @param position
     *            the position of the view in the adapter.
     * @param id
     *            the row id of the item that was clicked.
     */
    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        if (view != null && view.isEnabled()) {
            final Object tag = view.getTag();
            if (tag instanceof MenuEntry) {
                dismissAllowingStateLoss();
                final MenuEntry menu = (MenuEntry) tag;
                if (getTargetFragment() instanceof MenuCallback) {
                    ((MenuCallback) getTargetFragment()).onItemSelected2(menu.tag, (request == null) ? null : request.second, (request == null) ? null : request.first);
                }
            }
        }
    }
}

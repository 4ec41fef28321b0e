package it.medieval.castle.gui.worker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import it.medieval.castle.R;
import it.medieval.castle.cache.FileItem;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.InputResultListener;
import it.medieval.castle.gui.dialog.TypedPreferences;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.thumbnail.ThumbManager;
import it.medieval.castle.gui.widget.ThumbView;

import java.util.HashMap;
import java.util.UUID;

/**
 * Rename dialog. A single item is edited inline in nameField. Several items are shown in a list,
 * and the action button opens a rename activity. In renames, a null value means "keep the current
 * name".
 */
public final class FileRenameFragment extends BaseFileFragment implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, InputResultListener {
    // backend data
    private HashMap renames;            // target names map
    /**
     * Package visible so RenameListAdapter and RenameClickListener's sibling code can read it.
     */
    ItemList fileListing;               // files to apply action on

    // action button (opens the rename activity)
    private ImageButton actionButton;

    // ui subcomponents
    private ListView listView;          // listing ui
    private EditText nameField;         // editor ui
    private TextView summaryLabel;      // description label
    private ThumbView thumbView;        // thumbnail view

    // fs services access
    private ThumbManager thumbnails;    // thumbnail manager
    private RenameListAdapter adapter;  // list adapter

    // non ui state variables
    private int lastPosition;           // intra state switch var

    // item access
    final FileItem getFileAt(final int pos) {
        return ((fileListing != null) && (pos >= 0) && (pos < fileListing.size()) ? ((FileItem) fileListing.get(pos)) : null);
    }

    // display name helper (mapped name, else the default one)
    final String getDisplayName(final FileItem item) {
        // Returns the mapped name if there is one, otherwise the default formatted name. A null
        // mapping also falls back to the default, and a null item gives null.
        String name = null;

        if (item != null) {
            if (renames != null) {
                name = (String) renames.get(item);
            }

            if (name == null) {
                name = item.formatName(null, false);
            }
        }

        return name;
    }

    // list position label, padded on the listing size digits
    final String formatIndex(final int pos) {
        // The width is the digit count of size + 1. For example, size 5 gives log10(6) ≈ 0.78,
        // width 1, and "3." for pos 2. Size 20 gives log10(21) ≈ 1.32, width 2, and " 3.". A null
        // listing gives a bare number with no dot.
        return (fileListing != null
                ? String.format("%" + Integer.toString((int) Math.log10(fileListing.size() + 1) + 1) + "d.", Integer.valueOf(pos + 1))
                : Integer.toString(pos + 1));
    }

    // update the abstract description label
    private final void updateSummary(final int pos) {
        // bound item
        final FileItem fileItem = getFileAt(pos);

        // An out-of-range position, such as -1 restored from an unchecked list, leaves the
        // thumbnail and label unchanged.
        if (fileItem != null) {
            // thumbnail load
            thumbLoader.bindThumb(fileItem, thumbnails, thumbView);

            // label setup (links take the extension of their target)
            final boolean isLink = fileItem.isLinkMember();
            // A link shows the extension of its target, not its own.
            final FileItem target = (isLink != false ? fileItem.getLink().target : fileItem);
            final String label;

            if (fileItem.getType().isLeaf() != false) {
                // extension hiding applies to non-link members only
                final boolean hideExt = (isLink == false) && fileItem.hasFlagBit(61445);
                final String name = fileItem.getDisplayName(Boolean.valueOf(hideExt));

                // separate suffix label unless the extension is hidden
                label = (hideExt != false ? name : (name + "(." + target.getExtension() + ")"));
            }

            else {
                // for links force labeling the target extension
                final String name = fileItem.getDisplayName(Boolean.FALSE);

                label = (isLink != false ? (name + "(." + target.getExtension() + ")") : name);
            }

            summaryLabel.setText(label);
        }
    }

    // list toggling
    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        updateSummary(position);
    }

    // layout creation
    @Override
    public final Float inflateContent(final LayoutInflater inflater, final ViewGroup container, final ViewGroup superContainer, final Bundle savedInstanceState) {
        // custom button on the title panel
        actionButton = new ImageButton(this.getActivity());

        // initialize action button
        actionButton.setImageResource(2130837680);

        // add to the title panel
        ((ViewGroup) container.findViewById(R.id.a_progresspanel)).addView(actionButton);

        // layout
        final View layout = inflater.inflate(2130903111, superContainer, true);

        // ui binding
        animator = (ViewAnimator) layout.findViewById(R.id.a_rename_contentanim);
        icon = (ImageView) layout.findViewById(R.id.a_rename_progressicon);
        title = (TextView) layout.findViewById(R.id.a_rename_progresstext);
        listView = (ListView) layout.findViewById(R.id.rename_data_list);
        nameField = (EditText) layout.findViewById(R.id.a_rename_text_edit);
        summaryLabel = (TextView) layout.findViewById(R.id.a_rename_label_summary);
        thumbView = (ThumbView) layout.findViewById(R.id.a_rename_label_thumb);

        // event handling
        actionButton.setOnClickListener(new RenameClickListener(this));
        // Single choice lets setItemChecked and getCheckedItemPosition track one row, which
        // onSaveInstanceState stores as arg_last.
        listView.setOnItemClickListener(this);

        // mode
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // return specified layout dimension multiplier
        return Float.valueOf(getResources().getDimension(2131427370));
    }

    /**
     * This has three outcomes for the action button. After completion or with an incomplete
     * payload, it is enabled only while animator shows child 0. In list mode it is enabled. In
     * single-item mode it is disabled. An empty listing returns early and leaves the button as it
     * was.
     */
    @Override
    public final void onResult(final TypedPreferences values) {
        // we take control here only to provide
        // field initialization, pending task
        // result handling is delegated to base
        final ImageButton action;
        final boolean state;

        if ((values.getBooleanOrDefault("state_value", false) != false) || (values.containsKey("file_listing") == false) || (values.containsKey("file_mapping") == false)) {
            // super call
            super.onResult(values);

            // common states
            action = actionButton;
            state = (animator.getDisplayedChild() == 0);
        }

        else {
            // capture data
            this.renames = (HashMap) values.get("file_mapping");
            this.thumbnails = (ThumbManager) values.get("file_thumbnail");

            // prepare files as adapter data
            this.fileListing = (ItemList) values.get("file_listing");

            // The fields above are already assigned, so even an empty listing replaces earlier
            // data.
            if ((fileListing == null) || (fileListing.isEmpty() != false)) {
                // none-to-work case
                return;
            }

            else if (fileListing.size() != 1) {
                // multiple items
                listView.setAdapter(adapter = new RenameListAdapter(this));

                // ui update to bound listitem (to be provided on savedInstanceState load)
                listView.setItemChecked(lastPosition, true);

                // lastPosition was restored in onActivityCreated before super ran, so it is
                // already set when a restored result arrives here.
                updateSummary(lastPosition);

                // components visibility
                listView.setVisibility(View.VISIBLE);

                action = actionButton;
                state = true;
            }

            else {
                // single item
                final FileItem holder = (FileItem) fileListing.firstElement();

                // text hints
                final String displayName = getDisplayName(holder);
                // The hint string depends on this flag. The same flag exempts an item from the
                // empty-name check in onButtonClick.
                final boolean isLink = holder.hasFlagBit(61450);

                // apply properties
                nameField.setHint((isLink != false ? 2131296804 : 2131296803));

                // global onScreen editor handle (return key behaviour)
                nameField.setOnEditorActionListener(this);

                // components visibility
                nameField.setVisibility(View.VISIBLE);
                // The text is set before the selection calls below, which index into it.
                nameField.setText(displayName);

                // quick access feature
                nameField.requestFocus();

                // selective text/full highlight (file extension exclusion)
                updateSummary(0);

                // With extensions and this flag set, only the part before the last dot is
                // selected. For example, "report.txt" selects 0..6, which is "report". extPos > 0
                // makes a name starting with its only dot, such as ".profile", select everything.
                if ((holder.getType().isLeaf() != false) && (holder.hasFlagBit(61445) != false)) {
                    // last '.'
                    final int extPos = displayName.lastIndexOf('.');

                    if (extPos > 0) {
                        // select only what is at left of extension start
                        nameField.setSelection(0, extPos);
                    }

                    else {
                        // select all
                        nameField.selectAll();
                    }
                }

                else {
                    // select whole text
                    nameField.selectAll();
                }

                action = actionButton;
                // In single-item mode the name is edited inline, so the activity launcher stays
                // disabled.
                state = false;
            }
        }

        // state refresh (switch
        // specific button states)
        ViewEnabler.setViewEnabled(action, state);
    }

    // primary button click handling
    @Override
    protected final void onButtonClick(final DialogButton id) {
        if (id == DialogButton.BTN_POSITIVE) {
            // special handling in renaming
            // a single fs member, need to
            // check for single item mode
            if ((fileListing != null) && (fileListing.size() == 1)) {
                final FileItem fileItem = (FileItem) fileListing.firstElement();

                // The editor text is stored only when the item is already a key in renames.
                // Trimmed text equal to the default name is stored as null, meaning unchanged.
                if (renames.containsKey(fileItem) != false) {
                    // if we got the editable state on rename map
                    // fetch the edited text (null when unchanged)
                    final String value = nameField.getText().toString().trim();

                    // update mapping
                    renames.put(fileItem, (value.equals(fileItem.formatName(null, false)) != false ? null : value));
                }
            }

            // validate the target names
            if ((fileListing != null) && (renames != null)) {
                // check the mapped names of the renameable
                // members, an empty name is not allowed
                for (final FileItem fileItem : (Iterable<FileItem>) fileListing) {
                    // Only items passing this flag test are checked. A null mapping passes. An
                    // empty name blocks the task unless flag 61450 is set.
                    if ((fileItem != null) && (fileItem.hasFlagBit(61449) != false)) {
                        // get the expected renaming result
                        final String renamed = (String) renames.get(fileItem);

                       if ((renamed != null) && (renamed.isEmpty() != false) && (fileItem.hasFlagBit(61450) == false)) {
                           // if [renamed != null && renamed.isEmpty()]
                           // show a notification about naming requirement
                           if (fileListing.size() > 1) {
                               // In list mode the offending row is checked, scrolled to and
                               // summarized. In single mode the empty editor is already on screen.
                               final int pos = fileListing.indexOf(fileItem);

                               // if a multiple listitems fs, navigate
                               // to the misbound item (doing nothing
                               // on the other hand, leaving the unfilled
                               // single edit text onScreen)
                               if (pos != -1) {
                                   // item update
                                   listView.setItemChecked(pos, true);
                                   listView.setSelection(pos);

                                   // description label refresh
                                   updateSummary(pos);
                               }
                           }

                           // following snippet displays a
                           // toast, notifying the lack
                           Toasts.showToast(this.getActivity(), 2131296805, 2131296806, 2130837749);

                           // The task is not started and state_value is not set, so the dialog
                           // stays editable.
                           return;
                       }
                    }
                }
            }

            // capture the proper id
            final WorkerRegistry handle = WorkerRegistry.find(getTaskId());

            // if handle is valid start task
            if (handle != null) {
                // result value
                handle.values.put("state_value", Boolean.TRUE);

                // global name editor disabling
                if (nameField != null) {
                    // The editor is frozen so its text cannot change after the task has been
                    // started.
                    nameField.setEnabled(false);
                }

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
    public final void onActivityCreated(final Bundle state) {
        // custom state for catching a previously set
        // bound items index (early inited, to support restoring)
        this.lastPosition = (state != null ? state.getInt("arg_last", 0) : 0);

        // This must stay after the lastPosition assignment. The base onActivityCreated runs
        // restoreTaskResult, and a result that reaches onResult reads lastPosition.
        super.onActivityCreated(state);

        // custom icons
        showProgress(2130837548);

        // title description
        setMessageRes(2131296801);

        // button texts
        setButtonText(DialogButton.BTN_POSITIVE, 2131296501);
        setButtonText(DialogButton.BTN_NEGATIVE, 2131296504);
    }

    // action execution outcome
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // preserve ancestor behaviour
        super.onActivityResult(requestCode, resultCode, data);

        // rename activity completed
        if ((requestCode == 34944) && (resultCode == Activity.RESULT_OK)) {
            // 34944 must match the request code used in RenameClickListener. Only list mode has an
            // adapter, so single mode has nothing to refresh.
            if (adapter != null) {
                // ui update
                adapter.notifyDataSetChanged();
            }
        }
    }

    // edittext return key handling, to initate click action
    @Override
    public final boolean onEditorAction(final TextView view, final int action, final KeyEvent event) {
        // only for single item edit mode
        if ((view == nameField) && (fileListing != null) && (fileListing.size() == 1) && (action == EditorInfo.IME_ACTION_DONE)) {
            // Done on the keyboard submits like the positive button, and returning true consumes
            // the event. Other actions, and list mode, fall through.
            onButtonClick(DialogButton.BTN_POSITIVE);
            return true;
        }

        return false;
    }

    // headless editor input handling,
    // used to record item name changes
    @Override
    public final void onInputResult(final String value, final boolean unchanged, final int codeTag) {
        // capture the current fragment if any
        final BaseFragment fragment = getPage().getState().getFragment();

        // validity check
        if (fragment instanceof FileRenameFragment) {
            // The result goes to the page's current fragment, not necessarily this instance, so it
            // reaches the live fragment after recreation. codeTag is the item position. An
            // out-of-range position or a different fragment type is ignored.
            final FileRenameFragment renameFragment = (FileRenameFragment) fragment;

            // additional parameter checking
            final FileItem fileItem = renameFragment.getFileAt(codeTag);

            // argument checking
            if ((fileItem != null) && (renameFragment.renames != null)) {
                // changes save
                if (renameFragment.renames.containsKey(fileItem) != false) {
                    // if we got the editable state on rename map
                    // fetch the edited text (null when unchanged)
                    final String saved = value.trim();
                    // Same rule as in onButtonClick: trimmed text equal to the default name is
                    // stored as null.
                    final String restored = fileItem.formatName(null, false);

                    // update mapping
                    renameFragment.renames.put(fileItem, (saved.equals(restored) != false ? null : saved));
                }

                // ui update
                if (renameFragment.adapter != null) {
                    renameFragment.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // selection state save
    @Override
    public final void onSaveInstanceState(final Bundle state) {
        // preserve ancestor behaviour
        super.onSaveInstanceState(state);

        // list status recording
        if (listView != null) {
            // getCheckedItemPosition returns -1 when nothing is checked. onResult then passes -1
            // to updateSummary, which ignores it.
            state.putInt("arg_last", listView.getCheckedItemPosition());
        }
    }

    // this fragment purpose is to accept file parameters
    // and to fire the renaming on confirm button
    public static final FileRenameFragment newInstance(final UUID workerUUID, final Page page, final TypedPreferences item) {
        final FileRenameFragment fragment = new FileRenameFragment();
        final Bundle bundle = BaseFragment.createArguments(workerUUID, page, item);

        fragment.setArguments(bundle);
        return fragment;
    }
}

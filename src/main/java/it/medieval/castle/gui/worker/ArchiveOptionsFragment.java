/*
 * Builds the archive-creation dialog, where the user picks a format, a file name, a compression
 * level, a mode and, for zip only, an optional password. The positive button turns these choices
 * into an ArchiveParams and hands it to the page state as a compress task. newInstance stores the
 * default name and solid flag in the arguments, and onCreate reads them back. inflateContent binds
 * the views and registers this fragment as listener for the password text, format spinner, level
 * seek bar and enable toggle. onResult supplies the source path and item listing, and without
 * both, confirming only calls validate().
 */
package it.medieval.castle.gui.worker;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.cache.ItemList;
import it.medieval.castle.archive2.ArchiveType;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.ArchiveParams;
import it.medieval.castle.gui.ambient.BasePage;
import it.medieval.castle.gui.ambient.Page;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.TypedPreferences;

import java.util.UUID;

// ==================================================================================
// Progress dialog fragment class                                                    
// ==================================================================================

public final class ArchiveOptionsFragment extends BaseFragment implements TextWatcher, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener
{
    // ======================================================================
    // PRIVATE MEMBERS
    // ======================================================================

    private Spinner       formatSpinner;
    /**
     * sizeLabel shows the arch_level_table entry for the current level; both labels are disabled
     * along with the seek bar when tar is selected.
     */
    private TextView      zipLabel, sizeLabel;
    private SeekBar       levelSeek;
    private EditText      nameEdit;
    /**
     * Holds the password fields; it is visible only while zip is selected and the enable toggle is
     * on.
     */
    private ViewGroup     optionsGroup;
    private EditText      passwordEdit, confirmEdit;
    private TextView      passwordLabel, confirmLabel;
    private Spinner       modeSpinner;
    /**
     * Taken from the extra view group passed to inflateContent rather than from i_page_archive; it
     * shows or hides the password group and is enabled only for zip.
     */
    private ToggleButton  enableToggle;

    /**
     * Source path and listing received in onResult; both must be non-null for the compress task to
     * be started.
     */
    private String        fileTypePath;
    private ItemList      fileTypeList;
    /**
     * Base file name with no extension; onCreate falls back to the fs_newname string when no name
     * argument is given.
     */
    private String        defaultName;
    /**
     * When true, gzip and bzip2 names end in .gz or .bz2 alone instead of .tar.gz or .tar.bz2.
     */
    private boolean       solidArchive;

    // ======================================================================
    // STATIC BUILDER
    // ======================================================================

    public static final ArchiveOptionsFragment newInstance(UUID worker, Page page, TypedPreferences parms, String defaultName, boolean solidOnly)
    {
        final ArchiveOptionsFragment instance = new ArchiveOptionsFragment();

        final Bundle arguments = createArguments(worker, page, parms);

        // Read back in onCreate; the arguments bundle outlives fragment recreation, while plain
        // fields do not.
        arguments.putBoolean("arg_solo", solidOnly);
        arguments.putString("arg_name", defaultName);

        instance.setArguments(arguments);

        return instance;
    }

    // ======================================================================
    // PRIVATE METHODS
    // ======================================================================

    private static final String archiveExtension(int value, boolean solo)
    {
        // Indices 0-3 must match the format spinner positions and the ArchiveType switch in
        // onButtonClick. Any other index yields null.
        switch (value)
        {
            case 0: return ".zip";
            case 1: return ".tar";
            // Example: solo false gives ".tar.gz", solo true gives ".gz".
            case 2: return (solo == true ? "" : ".tar") + ".gz";
            case 3: return (solo == true ? "" : ".tar") + ".bz2";
        }
        return null;
    }

    // ======================================================================
    // UI DIALOG                                                             
    // ======================================================================

    @Override public final Float inflateContent(LayoutInflater inflater, ViewGroup extra, ViewGroup parent, Bundle b)
    {
        // Looked up in extra, not in the inflated page layout, because the toggle is part of that
        // separate view group.
        enableToggle = (ToggleButton)extra.findViewById(R.id.dialog_toggle);

        final View content = inflater.inflate(R.layout.i_page_archive, parent, true);

        formatSpinner  = (Spinner)content.findViewById(R.id.arch_format);
        zipLabel       = (TextView)content.findViewById(R.id.arch_l_level);
        sizeLabel      = (TextView)content.findViewById(R.id.arch_l_level2);
        levelSeek      = (SeekBar)content.findViewById(R.id.arch_level_seek);
        nameEdit       = (EditText)content.findViewById(R.id.arch_name);
        optionsGroup   = (ViewGroup)content.findViewById(R.id.arch_optional_grp);
        passwordEdit   = (EditText)content.findViewById(R.id.arch_password_1);
        passwordLabel  = (TextView)content.findViewById(R.id.arch_l_password);
        confirmEdit    = (EditText)content.findViewById(R.id.arch_password_2);
        confirmLabel   = (TextView)content.findViewById(R.id.arch_l_password_2);
        modeSpinner    = (Spinner)content.findViewById(R.id.arch_solid);

        // Only the password field is watched, so onTextChanged always reflects the password text.
        passwordEdit.addTextChangedListener(this);
        formatSpinner.setOnItemSelectedListener(this);
        levelSeek.setOnSeekBarChangeListener(this);
        enableToggle.setOnCheckedChangeListener(this);

        // b is null only on a fresh creation; on recreation the restored name and enabled states
        // are not overwritten.
        if (b == null)
        {
            // Remember to invoke once to update the enabled status
            onTextChanged(null, 0, 0, 0);

            // Default to .zip file extension
            if (defaultName != null)
            {
                nameEdit.setText(defaultName + ".zip");
            }
        }

        // Remember to customize the "minimum password length"
        passwordEdit.setHint(String.format(getResources().getString(R.string.prm_password_hint), Integer.valueOf(5)));

        // Update the text label
        onProgressChanged(levelSeek, levelSeek.getProgress(), true);

        // The returned dimension is the dialog width; this page uses the compact one.
        return getResources().getDimension(R.dimen.dialog_width_compact);
    }


    @Override public final void onResult(TypedPreferences parms)
    {
        // A null parms leaves any previously received path and listing unchanged.
        if (parms != null)
        {
            fileTypePath = parms.getStringOrDefault("file_path", null);
            fileTypeList = (ItemList)parms.get("file_listing");
        }
    }

    // ======================================================================
    // PROGRESS DIALOG                                                       
    // ======================================================================

    @Override public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Info dialog
        showProgress(R.drawable.dialog_icon_archive);

        // Set dialog params
        setMessageRes(R.string.pgd_selectfile);

        // Adjust button texts
        setButtonText(DialogButton.BTN_NEGATIVE, R.string.alert_cancel);
        // Neutral acts as Reset in onButtonClick, restoring the default name, the level and empty
        // password fields.
        setButtonText(DialogButton.BTN_NEUTRAL, R.string.alert_reset);
        setButtonText(DialogButton.BTN_POSITIVE, R.string.alert_ok);

        // Restore any saved state
        restoreTaskResult();

        // Show enable toggle
        enableToggle.setVisibility(View.VISIBLE);
    }


    @Override public final void onCheckedChanged(CompoundButton bt, boolean flag)
    {
        // Animates the visibility change of the option group below.
        setAnimateLayout(true);

        if (flag == false)
        {
            // Focus moves to the name field when the toggle is turned off, because the password
            // group is about to be hidden.
            nameEdit.requestFocus();
        }

        // Same visibility rule as in onItemSelected: zip (position 0) with the toggle on.
        optionsGroup.setVisibility(formatSpinner.getSelectedItemPosition() == 0 && flag == true ? View.VISIBLE : View.GONE);
    }


    @Override public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        if (arguments != null)
        {
            defaultName  = arguments.getString("arg_name");
            solidArchive = arguments.getBoolean("arg_solo", false);

            if (defaultName == null)
            {
                // Covers a missing name argument, so Reset and the initial name always have a base
                // to work from.
                defaultName = getResources().getString(R.string.fs_newname);
            }
        }
    }


    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override protected final void onButtonClick(DialogButton button)
    {
        if (button == DialogButton.BTN_POSITIVE)
        {
            final String name = nameEdit.getText().toString();

            // Make sure filename is not empty
            if (name == null || name.isEmpty() == true)
            {
                MessageDialog.showDialog(getActivity(), R.string.alert_file_title, R.string.alert_filename, R.drawable.dialog_icon, null); return;
            }

            // A password is read only for zip with the toggle on; otherwise it is null and every
            // password check below is skipped, whatever the fields hold.
            String password = (formatSpinner.getSelectedItemPosition() == 0 && enableToggle.isChecked() == true) ? passwordEdit.getText().toString() : null;
            // confirm only matters when a non-empty password is compared against it.
            String confirm  = confirmEdit.getText().toString();

            // Make sure the two passwords match
            if (password != null && password.isEmpty() == false && password.equals(confirm) == false)
            {
                // Example: "secret1" against "secret2" shows alert_password_dif, and the early
                // return keeps the dialog as it is.
                MessageDialog.showDialog(getActivity(), R.string.alert_file_title, R.string.alert_password_dif, R.drawable.dialog_icon, null); return;
            }

            // Ensure an empty password is handled in the same way
            if (password == null || password.isEmpty() == true)
            {
                // From here on, null means no password, both for a disabled field and for empty
                // input.
                password = null;
            }

            // Check password minimum length
            if (password != null && password.isEmpty() == false && password.length() < 5)
            {
                // The minimum is 5, the same number as the hint set in inflateContent, so "abcd"
                // is rejected and "abcde" is accepted.
                final String message = String.format(getResources().getString(R.string.alert_password_len), Integer.valueOf(5));

                MessageDialog.showDialog(getActivity(), R.string.alert_file_title, message, R.drawable.dialog_icon, null); return;
            }

            // The level is the raw seek bar position and the mode the raw spinner position, both
            // passed unchanged to ArchiveParams.
            final int      level = levelSeek.getProgress();
            final int      mode  = modeSpinner.getSelectedItemPosition();
            final ArchiveType type;

            // These positions must match archiveExtension; an unknown position leaves type null.
            switch (formatSpinner.getSelectedItemPosition())
            {
                case 0:  type = ArchiveType.AFT_ZIP; break;
                case 1:  type = ArchiveType.AFT_TAR; break;
                case 2:  type = ArchiveType.AFT_GZIP; break;
                case 3:  type = ArchiveType.AFT_BZIP2; break;
                default: type = null;
            }

            final ArchiveParams instance = new ArchiveParams(type, name, password, mode, level);

            // Each missing prerequisite (path, listing, page, state or ambient view) ends in
            // validate() without starting a task.
            if (fileTypePath != null && fileTypeList != null)
            {
                final Page parent = getPage();

                if (parent != null)
                {
                    final BasePage state = parent.getState();

                    if (state != null)
                    {
                        final A_Ambient ambient = parent.getAmbientView();

                        if (ambient != null)
                        {
                            // Update ambient task preferences
                            final TypedPreferences parms = new TypedPreferences();

                            parms.put("file_path", fileTypePath);
                            parms.put("arch_parms", instance);
                            parms.put("file_listing", fileTypeList);

                            // The task receives the path, params and listing under file_path,
                            // arch_parms and file_listing; validate() is called when runTask
                            // returns false, and not here after a true result.
                            if (state.runTask(ambient.getDelegate(), OperationType.OP_FILE_COMPRESS_WORK, parms) == false)
                            {
                                validate(); return;
                            }
                        }
                        else
                        {
                            validate();
                        }
                    }
                    else
                    {
                        validate();
                    }
                }
                else
                {
                    validate();
                }
            }
            else
            {
                validate();
            }
        }

        // This is not an else branch, but a positive click never equals BTN_NEUTRAL, so only one
        // branch runs per click.
        if (button == DialogButton.BTN_NEUTRAL)
        {
            // Example: defaultName "New" with solid false and bzip2 selected gives "New.tar.bz2".
            nameEdit.setText(defaultName == null ? "" : defaultName + archiveExtension(formatSpinner.getSelectedItemPosition(), solidArchive));

            // Select all the filename except its extension
            if (defaultName != null && nameEdit.requestFocus() == true)
            {
                // Selects only the base name, for example the 3 characters of "New", and leaves
                // the extension out of the selection.
                nameEdit.setSelection(0, defaultName.length());
            }

            // Reset all other controls
            levelSeek.setProgress((levelSeek.getMax() >> 1) + 1);
            // The seek bar above is reset to half its maximum plus one (max 9 gives 4 + 1 = 5).
            // Clearing the password fires onTextChanged through the watcher, which disables the
            // confirm field, its label and the mode spinner again.
            passwordEdit.setText("");
            confirmEdit.setText("");
        }
        else if (button == DialogButton.BTN_NEGATIVE)
        {
            // Cancel calls validate() without building any parameters.
            validate();
        }
    }


    @Override public final void afterTextChanged(Editable s)
    {
        // Empty
    }


    @Override public final void beforeTextChanged(CharSequence s, int field, int delta, int after)
    {
        // Empty
    }


    @Override public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Null or empty text disables the dependent controls; inflateContent passes null so they
        // start disabled.
        final boolean enabled = s != null && s.length() > 0;

        passwordLabel.setEnabled(enabled);
        confirmEdit.setEnabled(enabled);
        confirmLabel.setEnabled(enabled);
        // The mode spinner can only be used once a password has been typed.
        modeSpinner.setEnabled(enabled);
    }

    // ======================================================================
    // SPINNER
    // ======================================================================

    @Override public final void onItemSelected(AdapterView parent, View view, int position, long id)
    {
        // Only the format spinner registers this listener, and the check keeps other adapters out.
        if (parent == formatSpinner)
        {
            optionsGroup.setVisibility(position == 0 && enableToggle.isChecked() == true ? View.VISIBLE : View.GONE);
            enableToggle.setEnabled(position == 0);

            // Position 1 is tar, which does not compress, so the level labels and seek bar are
            // disabled.
            zipLabel.setEnabled(position != 1);
            sizeLabel.setEnabled(position != 1);
            levelSeek.setEnabled(position != 1);

            final String  name  = nameEdit.getText().toString();
            final boolean solo  = solidArchive;
            // Matching uses the lower-cased copy so ".ZIP" is found, but the prefix is cut from
            // the original to keep the user's casing.
            final String  n     = name.toLowerCase();
            String        newext, curext, result = null;

            // Search for any known extension in current filename, then replace it with the one chosen
            for (int t = 0; t < 4; ++t)
            {
                // Example with solo false: "Backup.TAR.GZ" skips ".zip" and ".tar", matches
                // ".tar.gz" at t = 2 and leaves "Backup"; the break keeps only the first match.
                curext = archiveExtension(t, solo);

                if (curext != null && n.endsWith(curext) == true)
                {
                    result = name.substring(0, n.length() - curext.length());

                    break;
                }
            }

            // A name with no known extension is left exactly as typed.
            if (result != null)
            {
                newext = archiveExtension(position, solidArchive);

                // Update the filename
                nameEdit.setText(result + newext);
                // Selects the base name, as Reset does.
                nameEdit.setSelection(0, result.length());
            }
        }
    }


    @Override public final void onNothingSelected(AdapterView parent)
    {
        // Empty
    }

    // ======================================================================
    // SEEKBAR
    // ======================================================================

    @Override public final void onProgressChanged(SeekBar bar, int value, boolean fromUser)
    {
        // Each seek position indexes arch_level_table; a value outside the array leaves the label
        // unchanged.
        final String[] table = getResources().getStringArray(R.array.arch_level_table);

        if (table != null && value >= 0 && value < table.length)
        {
            sizeLabel.setText(table[value]);
        }
    }


    @Override public final void onStartTrackingTouch(SeekBar bar)
    {
        // Empty
    }


    @Override public final void onStopTrackingTouch(SeekBar bar)
    {
        // Empty
    }
}

/*
 * Lets the user edit stored sort configurations and write them to ViewSettingsDatabase. onCreate
 * reads the uuid and path arguments, picks global or node mode, restores saved tab state and loads
 * the stored pages. onCreateDialog then builds the tab host: one global tab, or a current tab and
 * a children tab. createTabContent builds one SortPanel per tab, seeded from saved, stored or
 * blank configurations. onResume binds the three buttons to onClick, which fills in defaults,
 * resets to the stored page, or saves both rows in one transaction and reports the outcome in a
 * toast. Four maps keyed by tab tag carry the state between these callbacks.
 */
package it.medieval.castle.gui.viewsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.medieval.castle.R;
import it.medieval.castle.gui.A_Ambient;
import it.medieval.castle.gui.Preferences;
import it.medieval.castle.gui.SafeDialogFragment;
import it.medieval.castle.gui.ThumbRowHolder;
import it.medieval.castle.gui.dialog.HintDialogFragment;
import it.medieval.castle.gui.dialog.ToastContainer;
import it.medieval.castle.util.MediaUtils;

import java.util.HashMap;
import java.util.UUID;

/**
 * Dialog for configuring view settings (sort fields and ascending/descending) for a node,
 * or the global defaults when no node is given.
 * In non-global mode, the toggle in the title bar splits the settings into a current and a
 * children page; the tab widget is shown only while the toggle is on.
 */
public final class ViewSettingsDialog
extends SafeDialogFragment
implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TabHost.OnTabChangeListener, TabHost.TabContentFactory, SortSettingsProvider
{
    /**
     * Together with targetPath this picks the mode. Both null means global mode. Exactly one null
     * means the error dialog. Both set means node mode.
     */
    private UUID viewUuid;
    private String targetPath;
    /**
     * Kept so onResume can look up the standard button views by id.
     */
    private AlertDialog dialog;
    /**
     * applyButton is the negative "defaults" button (button2), resetButton the neutral one
     * (button3) and saveButton the positive one (button1). Each is looked up and bound in
     * onResume.
     */
    private Button applyButton, resetButton, saveButton;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private CheckBox splitCheckBox;
    private View separatorView;
    /**
     * True when settings are stored per uuid rather than shared. It is persisted under
     * "view-settings-page-" plus the uuid, and is forced to false in global mode.
     */
    private boolean splitEnabled;
    private ToggleButton syncToggle;
    /**
     * modesByTab holds restored sort modes. pagesByTab holds the configurations read from the
     * database, used as the reset baseline. savedPagesByTab holds configurations restored from
     * saved state. tabViews holds the live SortPanel of each tab.
     */
    private final HashMap modesByTab=new HashMap(), pagesByTab=new HashMap(), savedPagesByTab=new HashMap(), tabViews=new HashMap();

    /**
     * Uses the label as the tab tag. Current and children tabs get a text and icon indicator,
     * while the global tab shows its own tag as text.
     */
    private final TabHost.TabSpec addTab(String label, Resources res)
    {
        final TabHost.TabSpec spec=tabHost.newTabSpec(label);

        if("tab_page_children".equals(label))
            spec.setIndicator(res.getText(R.string.vs_page_children), res.getDrawable(R.drawable.vs_tab_children));
        if("tab_page_current".equals(label))
            spec.setIndicator(res.getText(R.string.vs_page_current), res.getDrawable(R.drawable.vs_tab_current));
        if("tab_page_global".equals(label))
            spec.setIndicator("tab_page_global");
        // With this dialog as the content factory, each tab's panel is built in createTabContent
        // when the tab host asks for it.
        spec.setContent(this);
        tabHost.addTab(spec);

        return spec;
    }

    /**
     * Create a new instance of {@link ViewSettingsDialog} using the given uuid and the target node path.
     */
    public final static ViewSettingsDialog newInstance(UUID viewUuid, String targetUnc)
    {
        // Values travel in the arguments bundle so onCreate can read them back through
        // getArguments, including after the fragment is recreated.
        final Bundle args=new Bundle();
        final ViewSettingsDialog dialog=new ViewSettingsDialog();
        args.putSerializable("args_uuid", viewUuid);
        args.putString("args_tunc", targetUnc);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Restyle the label and icon of every tab.
     */
    private final void styleTabs(Resources res)
    {
        final int count=tabWidget.getTabCount();
        for(int i=0;i<count;i++)
        {
            final View tabView=tabWidget.getChildTabViewAt(i);
            if(tabView==null) continue;

            final TextView label=(TextView)tabView.findViewById(android.R.id.title);
            if(label!=null)
            {
                label.setAllCaps(false);
                label.setTypeface(null, Typeface.NORMAL);
                // Scales the current size by 0.9, so a 20px label becomes 18px. The method is
                // called once per onCreateDialog, since each call would shrink the text again.
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * 0.9f);
            }

            final ImageView icon=(ImageView)tabView.findViewById(android.R.id.icon);
            if(icon!=null)
            {
                // Converts 3dp to pixels as the gap between icon and label; at a density of 2.0
                // this is 6px.
                final int padRight=Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, res.getDisplayMetrics()));
                icon.setPadding(0, 0, padRight, 0);
                // Icons are set by position: index 0 gets the current icon and index 1 the
                // children icon, matching the order addTab is called in onCreateDialog. Any
                // further tab keeps its own icon.
                switch(i)
                {
                    case 0:
                        icon.setImageResource(R.drawable.vs_tab_current);
                        break;

                    case 1:
                        icon.setImageResource(R.drawable.vs_tab_children);
                        break;

                    default:
                        break;
                }
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads back the keys written by saveTabState. The stored string, produced by
     * ViewConfig.toString, is parsed with fromJsonString. A null bundle, as on first creation,
     * leaves the maps untouched.
     */
    private final void restoreTabState(Bundle savedInstanceState, String tabName)
    {
        if(savedInstanceState!=null)
            {
                final String keyMode="save_mode_"+tabName;
                final String keyLast="save_last_"+tabName;
                if(savedInstanceState.containsKey(keyMode)) modesByTab.put(tabName, (SortMode)savedInstanceState.getSerializable(keyMode));
                if(savedInstanceState.containsKey(keyLast)) savedPagesByTab.put(tabName, ViewConfig.fromJsonString(savedInstanceState.getString(keyLast)));
            }
    }

    /**
     * Adds one toast line for a row. mismatch is checked first and wins. Otherwise a null result
     * means unchanged (the row was not written), FALSE means a save error and TRUE means saved.
     */
    private static final void showResult(ToastContainer toastContainer, Boolean result, Boolean mismatch, int titleId)
    {
        if(mismatch==Boolean.TRUE)
            toastContainer.addView(titleId, R.string.vs_warn_mismatch, R.drawable.vs_warn_mismatch);
        else
        if(result==null)
            toastContainer.addView(titleId, R.string.vs_warn_unchanged, R.drawable.vs_btn_warning);
        else if(result==Boolean.FALSE)
            toastContainer.addView(titleId, R.string.vs_error_save, R.drawable.vs_btn_error);
        else
            toastContainer.addView(titleId, R.string.vs_info_saved, R.drawable.vs_btn_info);
    }

    /**
     * Return true if the tag belongs to the global tab. 
     */
    protected static final boolean isGlobalTab(String tab)
    {
        return "tab_page_global".equals(tab);
    }

    private final void saveTabState(Bundle outState, String tabName)
    {
        if(outState!=null)
        {
            final SortPanel panel=(SortPanel)tabViews.get(tabName);
            // Prefers the live panel's edits. If the tab's panel was never built, it falls back to
            // the state restored earlier, so an unvisited tab keeps its values across repeated
            // recreation.
            final ViewConfig vp=panel!=null ? panel.buildState() : (ViewConfig)savedPagesByTab.get(tabName);
            if(vp!=null) outState.putString("save_last_"+tabName, vp.toString());
            outState.putSerializable("save_mode_"+tabName, panel!=null ? panel.getSortMode() : (SortMode)modesByTab.get(tabName));
        }
    }

    /**
     * Compares the tab's stored configuration with the fresh config from currentPage, not with the
     * panel's edits. The button is enabled only when a stored configuration exists and differs
     * from it.
     */
    private final void refreshResetButton(String tabName)
    {
        if(resetButton!=null)
        {
            final ViewConfig vsCurrent=currentPage();
            final ViewConfig vsInitial=(ViewConfig)pagesByTab.get(tabName);
            resetButton.setEnabled(vsInitial!=null && !vsInitial.equals(vsCurrent));
        }
    }

    private final boolean isGlobalMode()
    {
        // Either null counts as global. Because onCreate and onCreateDialog first rule out exactly
        // one missing argument, global mode in practice means both are null.
        return viewUuid==null || targetPath==null;
    }

    /**
     * Returns the stored page for the tab, falling back to the blank or default page, so the
     * result is never null.
     */
    private final ViewConfig pageForTab(String tabName)
    {
        final ViewConfig vcPage=(ViewConfig)pagesByTab.get(tabName);
        return vcPage!=null ? vcPage : currentPage();
    }

    private final boolean hasOneMissingArg()
    {
        // XOR is true only when exactly one argument is missing. For example, a uuid with a null
        // path gives the error dialog.
        return (viewUuid==null) ^ (targetPath==null);
    }

    private final ViewConfig currentPage()
    {
        // Builds a new instance on each call: the defaults in global mode, an empty configuration
        // for a node. Saving an empty configuration deletes that row in onClick.
        return isGlobalMode() ? ViewConfig.createDefault() : new ViewConfig();
    }

    private final ViewConfig pageOfTab(String tabName)
    {
        final SortPanel panel=(SortPanel)tabViews.get(tabName);
        // Returns null when the tab was neither built nor restored. onClick treats a null current
        // page as a failed save.
        return panel==null ? (ViewConfig)savedPagesByTab.get(tabName) : panel.buildState();
    }

    private final void loadChildPages()
    {
        // The uuid is passed only when split is on, so the same call reads either the per-uuid
        // rows or the shared rows. pagesByTab is changed only when exactly two configurations come
        // back, so earlier entries otherwise stay.
        final ViewConfig children[]=ViewSettingsDatabase.getInstance().getBothSettings(splitEnabled ? viewUuid : null, targetPath);
        if(children!=null && children.length==2)
            {
                pagesByTab.put("tab_page_current", children[0]);
                pagesByTab.put("tab_page_children", children[1]);
            }
    }

    @Override
    public final ViewConfig getSettings()
    {
        final ViewSettingsDatabase database=ViewSettingsDatabase.getInstance();
        // Reads fresh from the database on each call: the defaults in global mode, otherwise the
        // row for this uuid and path.
        return isGlobalMode() ? database.getDefault() : database.getSettings(viewUuid, targetPath);
    }

    @Override
    public final View createTabContent(String tag)
    {   
        final SortPanel panel=new SortPanel(getActivity(), tag, this);
        final SortPanel oldLocation=(SortPanel)tabViews.get(tag);
        ViewConfig vpInit;

        // Seeds a new panel from an existing panel for the same tag if there is one, so edits
        // survive a rebuild. Otherwise it uses saved state, then the stored page, then a blank or
        // default page. The restored mode may be null.
        if(oldLocation==null)
        {
            vpInit=(ViewConfig)savedPagesByTab.get(tag);
            if(vpInit==null) vpInit=(ViewConfig)pagesByTab.get(tag);
            if(vpInit==null) vpInit=currentPage();
        } else
            vpInit=oldLocation.buildState();
        panel.applyStateWithMode(vpInit, (SortMode)modesByTab.get(tag));
        // Replaces the old entry, so later lookups by tag reach the newest panel.
        tabViews.put(tag, panel);
        return panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        if(button==syncToggle)
        {
            // Turning the toggle off returns to tab 0, the current page, because the children tab
            // is about to be hidden with the tab widget.
            if(isChecked)
                HintDialogFragment.showHint(getActivity(), "hint_vssplit"); else
                tabHost.setCurrentTab(0);
            refreshResetButton(tabHost.getCurrentTabTag());
            tabWidget.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        } else
        if(button==splitCheckBox)
        {
            // Ignores events that don't change the value, so preference writes and reloads happen
            // only on a real switch.
            if(splitEnabled!=isChecked)
            {
                final String currentTabTag=tabHost.getCurrentTabTag();
                // Records whether the panel still matched its stored page before the switch. Only
                // then is the panel reloaded with the newly loaded page, so user edits are not
                // overwritten.
                final boolean wasEquals=MediaUtils.safeEquals(pageOfTab(currentTabTag), pageForTab(currentTabTag));
                // change current state and persist the new enabled value
                Preferences.setBoolean(getActivity(), "view-settings-page-"+viewUuid.toString(), isChecked);
                // Updated before loadChildPages, which reads it to choose between per-uuid and
                // shared rows.
                splitEnabled=isChecked;
                loadChildPages();
                if(wasEquals)
                {
                    final SortPanel panel=(SortPanel)tabViews.get(currentTabTag);
                    if(panel!=null)
                        {
                            panel.applyStateWithMode(pageForTab(currentTabTag), (SortMode)modesByTab.get(currentTabTag));
                            refreshResetButton(currentTabTag);
                        }
                }
            }
        }
    }

    /**
     * Handles click events for the dialog buttons.
     * <p>
     * The positive (save) button persists changes to the database.
     * The neutral (reset) button reloads the stored settings for the current tab.
     * The negative button loads the default settings into the current tab.
     * The current active tab is evaluated by receiving the corresponding view from the
     * {@link TabHost} instance.
     *
     * @param v the dialog's view that was clicked.
     * @see TabHost
     */
    @Override
    public final void onClick(View v)
    {
        if(v==applyButton)
            {
                final View view=tabHost.getCurrentView();
                if(view instanceof SortPanel)
                {
                    // Gives a blank configuration for a node and the defaults in global mode.
                    final ViewConfig vp=currentPage();
                    ((SortPanel)view).applyState(vp);
                }
            } else if(v==resetButton)
                    {
                        final String currentTabTag=tabHost.getCurrentTabTag();
                        // Restores the page loaded from the database. If none was loaded, the
                        // click does nothing.
                        final ViewConfig vp=(ViewConfig)pagesByTab.get(currentTabTag);

                        if(vp!=null)
                            {
                                final View view=tabHost.getCurrentView();
                                if(view instanceof SortPanel)
                                    ((SortPanel)view).applyState(vp);
                            }
                    } else
                        if(v==saveButton)
                        {
                            // Captured once so every write and the cleanup below use the same
                            // split value.
                            final boolean split=splitEnabled;
                            boolean changed=false;
                            // One slot in global mode, two for a node (0 for current, 1 for
                            // children). A slot left null means that row was not written, which
                            // showResult reports as unchanged.
                            final Boolean[] result=new Boolean[isGlobalMode() ? 1 : 2];
                            final Boolean[] mismatch=new Boolean[result.length];
                            final ViewSettingsDatabase database=ViewSettingsDatabase.getInstance();

                            try 
                            {
                                // All writes run in one transaction. An exception skips
                                // setTransactionSuccessful, so endTransaction in the finally block
                                // does not commit.
                                database.db.beginTransaction();

                                if(isGlobalMode())
                                    {
                                        final ViewConfig vpGlobal=pageOfTab("tab_page_global");
                                        if(vpGlobal!=null)
                                            result[0]=database.updateRow("", true, "", vpGlobal.toString());
                                    } else
                                    {
                                        // Use the uuid only when the settings are kept per page.
                                        final UUID paramUuid=split ? viewUuid : null;

                                        // Retrieve one or two settings depending on the sync state.
                                        final ViewConfig vpCurrent=pageOfTab("tab_page_current");
                                        // Throwing jumps to the catch, skipping the commit and
                                        // leaving the results null.
                                        if(vpCurrent==null) throw new Exception();
                                        // When the toggle is off, the children row receives the
                                        // current page. For example, a current page sorted by name
                                        // is then written to both rows.
                                        final ViewConfig vpChildren=(syncToggle.isChecked() ? pageOfTab("tab_page_children") : null);
                                        final ViewConfig vpFinal=vpChildren!=null ? vpChildren : vpCurrent;

                                        // Read the stored values for both current and children.
                                        final String snapshotCurrent=database.queryRawForUuid(paramUuid, false, targetPath);
                                        // A null snapshot means no row exists yet, which selects
                                        // an insert rather than an update.
                                        final String snapshotChildren=database.queryRawForUuid(paramUuid, true, targetPath);

                                        final String sFinalCurr=vpCurrent.toString();
                                        final String sFinalChld=vpFinal.toString();
                                        // A non-empty page is inserted or updated. An empty page
                                        // instead deletes the row.
                                        if(!vpCurrent.isEmpty())
                                        {
                                            if(snapshotCurrent==null)
                                                result[0]=database.insertRowForUuid(paramUuid, false, targetPath, sFinalCurr);
                                            else
                                                result[0]=database.updateRowForUuidWith(paramUuid, false, targetPath, sFinalCurr);                                                    } else
                                                {
                                                    result[0]=database.deleteRowForUuid(paramUuid, false, targetPath);
                                                    // The result becomes FALSE when the stored text
                                                    // already equals the empty page's text. A delete
                                                    // that still reports TRUE is flagged as a mismatch,
                                                    // which showResult reports instead of "saved".
                                                    if(sFinalCurr.equals(snapshotCurrent)) result[0]=Boolean.FALSE;
                                                    if(result[0]==Boolean.TRUE) mismatch[0]=true;
                                                }
                                        // Same insert, update or delete choice for the children
                                        // row, using vpFinal.
                                        if(!vpFinal.isEmpty())
                                            if(snapshotChildren==null)
                                                result[1]=database.insertRowForUuid(paramUuid, true, targetPath, sFinalChld);
                                            else
                                                result[1]=database.updateRowForUuidWith(paramUuid, true, targetPath, sFinalChld); else
                                                {
                                                    result[1]=database.deleteRowForUuid(paramUuid, true, targetPath);
                                                    if(sFinalChld.equals(snapshotChildren)) result[1]=Boolean.FALSE;
                                                    if(result[1]==Boolean.TRUE) mismatch[1]=true;
                                                }

                                        // When not split, the rows were written without a uuid. A
                                        // changed row is then also passed to deleteRowForUuid with
                                        // the real viewUuid.
                                        if(!split)
                                            {
                                                if(result[0]==Boolean.TRUE) database.deleteRowForUuid(viewUuid, false, targetPath);
                                                if(result[1]==Boolean.TRUE) database.deleteRowForUuid(viewUuid, true, targetPath);
                                            }
                                    }
                                database.db.setTransactionSuccessful();
                                // Counts as changed only in node mode, when at least one row
                                // reported TRUE. Global saves never notify fragments.
                                if(!isGlobalMode())
                                    for(Boolean b: result) changed|=(b==Boolean.TRUE);
                            } catch(Throwable ignored){}
                              finally
                              {
                                   // Guarded so endTransaction runs only when beginTransaction got
                                   // the transaction started.
                                   if(database.db.inTransaction())
                                       database.db.endTransaction();
                              }

                            final ToastContainer toastContainer=new ToastContainer(getActivity());
                            if(!isGlobalMode())
                            {
                                // Equal outcomes give one combined line. For example, both TRUE
                                // with no mismatch gives a single "both" line; any difference
                                // gives separate current and children lines.
                                final boolean sameResult  = result[0]==result[1];
                                final boolean sameMismatch= mismatch[0]==mismatch[1];
                                if(sameResult && sameMismatch)
                                    showResult(toastContainer, result[0], mismatch[0], R.string.vs_result_both); else
                                    {
                                        showResult(toastContainer, result[0], mismatch[0], R.string.vs_result_current);
                                        showResult(toastContainer, result[1], mismatch[1], R.string.vs_result_children);
                                    }
                            } else
                                showResult(toastContainer, result[0], mismatch[0], R.string.vs_result_global);
                            toastContainer.show();

                            if(changed)
                            {
                                final Activity activity=getActivity();
                                if(activity instanceof A_Ambient)
                                {
                                    Boolean sync=null;
                                    // Only the current row changed gives false, only the children
                                    // row gives true, and both changed leaves null.
                                    if(result[0]==Boolean.TRUE && result[1]!=Boolean.TRUE)
                                        sync=false; else
                                    if(result[0]!=Boolean.TRUE && result[1]==Boolean.TRUE)
                                        sync=true;
                                    ((A_Ambient)activity).notifyFragments(8, targetPath, sync);
                                }
                            }
                            // The dialog closes after every save attempt, whatever the outcome.
                            dismissAllowingStateLoss();
                        }
    }

    /**
     * Get arguments passed to this dialog.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Bundle args=getArguments();
        if(args!=null)
        {
            if(args.containsKey("args_uuid")) viewUuid=(UUID)args.getSerializable("args_uuid");
            if(args.containsKey("args_tunc")) targetPath=args.getString("args_tunc");
        }
        // With exactly one argument nothing is loaded, and onCreateDialog shows the error dialog
        // instead.
        if(!hasOneMissingArg())
        {
            if(isGlobalMode())
                {
                    // The global tab is never kept per page
                    splitEnabled=false;
                    restoreTabState(savedInstanceState, "tab_page_global");
                    // The global reset baseline comes from the database defaults.
                    pagesByTab.put("tab_page_global", ViewSettingsDatabase.getInstance().getDefault());
                } else
                {
                    // Read before loadChildPages, which depends on splitEnabled to pick per-uuid
                    // or shared rows.
                    splitEnabled=Preferences.getBoolean(getActivity(), "view-settings-page-"+viewUuid.toString(), false);
                    restoreTabState(savedInstanceState, "tab_page_children");
                    restoreTabState(savedInstanceState, "tab_page_current");
                    loadChildPages();
                }
        }
    }

    /**
     * Build an error dialog when only one argument is given, otherwise the tabbed settings dialog.
     */
    @Override
    public final Dialog onCreateDialog(Bundle state)
    {
        if(hasOneMissingArg())
        {
            final AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(), getTheme());
            builder.setPositiveButton(R.string.common_ok, null);
            builder.setIcon(R.drawable.vs_settings);
            builder.setMessage(R.string.common_err_generic);
            builder.setTitle(R.string.common_err_generic);
            return builder.create();
        }
        final Activity activity=getActivity();
        final LayoutInflater inflater=LayoutInflater.from(activity);
        final Resources res=activity.getResources();

        // The layout is inflated rather than hosted by a tab activity, so setup must run before
        // any addTab call.
        tabHost=(TabHost)inflater.inflate(R.layout.view_settings_tabhost, null);
        tabHost.setOnTabChangedListener(this);
        tabHost.setup();
        tabWidget=tabHost.getTabWidget();
        separatorView=tabHost.findViewById(R.id.separator_view_split);
        splitCheckBox=(CheckBox)tabHost.findViewById(R.id.checkbox_view_split);

        // Global mode has a single tab, and the split checkbox and its separator are hidden.
        if(isGlobalMode())
            {
                addTab("tab_page_global", res);
                separatorView.setVisibility(View.GONE);
                splitCheckBox.setVisibility(View.GONE);
            } else
            {
                addTab("tab_page_current",  res);
                addTab("tab_page_children", res);
                // The state is set before the listener is attached, so the initial value does not
                // trigger a preference write or reload.
                splitCheckBox.setChecked(splitEnabled);
                splitCheckBox.setOnCheckedChangeListener(this);
                styleTabs(res);
            }

        final ThumbRowHolder tmChooser=ThumbRowHolder.createFrom(inflater, R.string.vs_bar_sync_toggle, R.drawable.tb_vsettings, !isGlobalMode());
        syncToggle=tmChooser.getToggle();

        if(!isGlobalMode())
        {
            syncToggle.setTextOff(res.getString(R.string.vs_button_desync));
            syncToggle.setTextOn(res.getString(R.string.vs_button_resync));
            syncToggle.setText(res.getString(R.string.vs_button_desync));
            syncToggle.setOnCheckedChangeListener(this);
        }
        if(!isGlobalMode())
            {
                // Avoid showing the vssortmode/vssplit hints at start.
                boolean hints=HintDialogFragment.setHintsEnabled(false);

                // On a fresh start the toggle is turned on when the stored current and children
                // pages differ. The children tab is selected when only it has a non-empty page.
                // For example, an empty current page with children sorted by date shows tab 1.
                if(state==null)
                {
                    final ViewConfig vcCurr=(ViewConfig)pagesByTab.get("tab_page_current");
                    final ViewConfig vcChld=(ViewConfig)pagesByTab.get("tab_page_children");
                    if(!MediaUtils.safeEquals(vcCurr, vcChld))
                    {
                        syncToggle.setChecked(true);
                        if((vcCurr==null || vcCurr.isEmpty()) && vcChld!=null && !vcChld.isEmpty()) tabHost.setCurrentTab(1);
                    }
                } else
                {
                    // After recreation the toggle and the selected tab come back from the keys
                    // written by onSaveInstanceState.
                    if(state.getBoolean("save_toggle_on", false)) syncToggle.setChecked(true);
                    tabHost.setCurrentTab(state.getInt("save_tab_index", 0));
                }
                // Restores the hint setting that was in effect before it was switched off above.
                HintDialogFragment.setHintsEnabled(hints);
            }

        final AlertDialog.Builder builder=new AlertDialog.Builder(activity, getTheme());
        // The null listeners are replaced in onResume by this dialog's own click listener on each
        // button.
        builder.setNegativeButton(R.string.common_defaults, null);
        builder.setNeutralButton(R.string.common_reset, null);
        builder.setPositiveButton(R.string.common_save, null);
        builder.setCustomTitle(tmChooser.getView());
        builder.setView(tabHost);
        dialog=builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Reset the two hints when the dialog is removed.
     */
    @Override
    public final void onDestroyView()
    {
        // isRemoving is true only when the fragment is really being removed, not during a
        // configuration change, so the hints reset only on a real close.
        if(isRemoving())
        {
            HintDialogFragment.resetHint("hint_vssortmode");
            HintDialogFragment.resetHint("hint_vssplit");
        }

        super.onDestroyView();
    }

    /**
     * Bind the dialog buttons once they exist.
     */
    @Override
    public final void onResume()
    {
        if(dialog!=null)
        {
            // Remembers whether the reset button was still missing, so the reset state is
            // refreshed only when the button has just been found.
            boolean changedState=(resetButton==null);

            if(resetButton==null)
                {
                    resetButton=(Button)dialog.findViewById(android.R.id.button3);
                    if(resetButton!=null) resetButton.setOnClickListener(this);
                }

            if(applyButton==null)
                {        
                    applyButton=(Button)dialog.findViewById(android.R.id.button2);
                    if(applyButton!=null) applyButton.setOnClickListener(this);
                }

            if(saveButton==null)
                {
                    saveButton=(Button)dialog.findViewById(android.R.id.button1);
                    if(saveButton!=null) saveButton.setOnClickListener(this);
                }

            if(changedState!=(resetButton==null)) refreshResetButton(tabHost.getCurrentTabTag());
        }

        super.onResume();
    }

    /**
     * Save the required data for this dialog to resume.
     */
    @Override
    public final void onSaveInstanceState(Bundle state)
    {
        // syncToggle is null for the error dialog, which has no toggle or tabs to save.
        if(syncToggle!=null)
        {
            state.putBoolean("save_toggle_on", syncToggle.isChecked());
            state.putInt("save_tab_index", tabHost.getCurrentTab());
        }

        if(!isGlobalMode())
            {
                saveTabState(state, "tab_page_children");
                saveTabState(state, "tab_page_current");
            } else
                saveTabState(state, "tab_page_global");
    }

    /**
     * Make sure the dialog holds the correct values when the user switches tabs.
     */
    @Override
    public final void onTabChanged(String tabId)
    {
        // On a tab switch the panel reloads from this provider, then the reset button is
        // re-evaluated for the new tab.
        final SortPanel view=(SortPanel)tabViews.get(tabId);
        if(view!=null) view.loadFromProvider();
        refreshResetButton(tabId);
    }
}

/*
 * Drives an editor for a tree of file-type categories. Each category holds a keyword list and an
 * optional hot type; the tree fills the entry list and the selected entry's keywords fill a
 * multi-choice grid. The tree lives in the static catalog, which the small listener classes share:
 * they change it, then call back through the static instance to reload the list and redisplay the
 * current entry via showEntry. Edits are found by comparing content hashes: catalogHash is taken
 * when the catalog is loaded, and stateHash is the hash of a fresh default catalog. Saving either
 * writes the catalog or, when it equals the default, deletes the stored copy, then finishes.
 */
package it.medieval.castle.gui.file_filetype;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import it.medieval.castle.R;
import it.medieval.castle.category.store.Category;
import it.medieval.castle.category.store.CategoryWriter;
import it.medieval.castle.category.store.HotCategory;
import it.medieval.castle.category.store.ResourceCache;
import it.medieval.castle.category.store.TreePath;
import it.medieval.castle.gui.A_ThemeActivity;
import it.medieval.castle.gui.dialog.DialogButtons;
import it.medieval.castle.gui.dialog.InputDialogBuilder;
import it.medieval.castle.gui.dialog.MessageDialog;
import it.medieval.castle.gui.dialog.ThrowableMessages;
import it.medieval.castle.gui.dialog.Toasts;
import it.medieval.castle.gui.dialog.ViewEnabler;
import it.medieval.castle.gui.filename.DrawableProvider;
import it.medieval.castle.gui.filename.TextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class A_FileType
    extends A_ThemeActivity
    implements View.OnClickListener,
               AdapterView.OnItemClickListener,
               SearchView.OnQueryTextListener,
               FileTypeListener,
               IndexSelectionListener {

    /**
     * Current activity, set in onCreate and cleared in onStop when finishing. The dialog and popup
     * listeners reach the live views through it, so they act on the recreated activity rather than
     * the one that built them.
     */
    static A_FileType        instance;
    /**
     * Static so edits survive recreate(); it is loaded on a fresh start or when missing, and
     * replaced wholesale by ResetClickListener.
     */
    protected static ResourceCache  catalog;
    /**
     * Content hash of the catalog right after it was loaded or defaulted. onBackPressed and the
     * save item compare it to the current hash to tell whether anything changed. It is static like
     * the catalog, so it survives recreate().
     */
    private static int       catalogHash;
    private MenuItem         menuFilter;
    /**
     * Set when the filter or sort popup is shown; onBackPressed dismisses whichever is showing
     * before it considers leaving.
     */
    ListPopupWindow          filterPopup;
    ListPopupWindow          sortPopup;
    /**
     * True when the device is in landscape orientation, set before super.onCreate; it picks which
     * of the two layout flags the home item toggles.
     */
    private boolean          landscape;
    /**
     * Per-orientation layout choice, carried across recreate in the bundle. A fresh start gives
     * false for portrait and true for landscape, so each orientation starts on its own layout.
     */
    private boolean          portraitState,
                             landscapeState;
    // hash code of the default catalog
    private int              stateHash;
    private ViewGroup        headerContainer,
                             detailContainer;
    private TextView         pathLabel,
                             typeLabel;
    ListView                 entryList;
    GridView                 extensionGrid;
    private ImageView        homeIcon;
    private SearchView       searchView;
    FileTypeListAdapter      entryAdapter;
    ArrayAdapter             extensionAdapter;
    private TextProvider     entryTypeMenuHelper;
    private DrawableProvider entryTypeHelper;
    private Button           addButton,
                             mergeButton,
                             editButton,
                             copyButton,
                             helpButton,
                             removeButton,
                             filterButton,
                             sortButton;
    private MenuItem         menuSearch,
                             menuReset,
                             menuRestore;

    /**
     * Returns the category at the entry list's checked row. Every action on the current entry goes
     * through here, so the list's single-choice check is the only record of what is selected.
     */
    final Category notifyBindFailed() {
        return entryAdapter.getEntry(entryList.getCheckedItemPosition());
    }

    /**
     * Fills the header, the keyword grid and the type label for entry, and sets which buttons are
     * enabled; only a non-null, non-root entry is editable, otherwise the grid gets no adapter.
     * checkedExt lists keywords to check again; those missing from this entry are skipped, since
     * getPosition returns -1 for them.
     */
    final void showEntry(Category entry,List<String> checkedExt) {

        final boolean     canEdit;
        final boolean     hasItems;
        final boolean     canSort;
        TreePath          parent;
        StringBuilder     temp;
        String[]          lists;
        int               pos;
        HotCategory       type;

        // admit alterations
        canEdit = entry!=null && !entry.isRoot();

        // header path
        temp = new StringBuilder();
        // Builds "A :: B :: C" for an entry C under B under A. Each ancestor is inserted at the
        // front, and the loop stops at the first ancestor with no parent, so that top node never
        // appears.
        if (entry!=null) {
            if (entry.depth()>1) {
                for (parent=entry.parent();parent.hasParent();parent=parent.parent()) {
                    temp.insert(0,entryTypeMenuHelper.getKeyText(parent)+" :: ");
                }
            }
            temp.append(entryTypeMenuHelper.getKeyText(entry));
        }
        pathLabel.setText(temp.toString());

        // merge button
        ViewEnabler.setViewEnabled(mergeButton,canEdit);

        // extension list
        if (canEdit) {
            // Keywords are shown sorted and the adapter is rebuilt on every call, so grid
            // positions refer only to this sorted order. Checks are therefore carried across calls
            // by keyword text and re-applied below, not by position.
            lists = entry.getKeywords();
            Arrays.sort(lists);
            extensionAdapter = new ArrayAdapter(this,R.layout.at_afcat_i_checklist,R.id.at_afcat_i_checklist_label,lists);
        } else {
            extensionAdapter = null;
        }
        extensionGrid.setAdapter(extensionAdapter);
        ViewEnabler.setViewEnabled(detailContainer,canEdit);
        // extension list buttons
        if (canEdit) {
            // Remove and filter are enabled only when the entry has at least one keyword; for a
            // non-editable entry they are left as they were.
            hasItems = extensionAdapter!=null && !extensionAdapter.isEmpty();
            ViewEnabler.setViewEnabled(removeButton,hasItems);
            ViewEnabler.setViewEnabled(filterButton,hasItems);
        }
        // restore checked extensions
        if (extensionAdapter!=null && checkedExt!=null) {
            for (String ext : checkedExt) {
                pos = extensionAdapter.getPosition(ext);
                if (pos!=-1) {
                    extensionGrid.setItemChecked(pos,true);
                }
            }
        }

        // matching icon type
        if ((type=entry!=null ? entry.getHot() : null)!=null) {
            ViewEnabler.setViewEnabled(sortButton,canEdit);
            showFileType(type,false);
        } else {
            type = catalog!=null ? TypeTreeUtils.findMatchingType(catalog.root,entry) : null;
            canSort = type==null && !TypeTreeUtils.hasMatchingDescendant(entry);
            ViewEnabler.setViewEnabled(sortButton,canEdit && canSort);
            showFileType(type,true);
        }

    }

    /**
     * Index 0 of the type name array is the no-type label and a hot type maps to element
     * ordinal+1. The array must therefore hold one more item than HotCategory has values; for
     * example, ordinal 2 shows element 3. No type is shown in italics.
     */
    final void showFileType(HotCategory hotType,boolean insertHint) {

        final String[] hotTypes;

        // basic file type text
        hotTypes = getResources().getStringArray(R.array.at_afcat_us_type);
        typeLabel.setText(hotTypes[hotType==null ? 0 : hotType.ordinal()+1]);
        typeLabel.setTypeface(null,hotType==null ? Typeface.ITALIC : Typeface.NORMAL);

        // would-be icon hint
        if (hotType!=null && insertHint) {
            typeLabel.append(getResources().getText(R.string.at_afcat_l_type_prev));
        }

    }

    /**
     * Redisplays the entry at the checked row, re-checking the given keywords; null checks none.
     */
    final void restoreChecked(List<String> checkedList) {
        // restore previously checked items
        showEntry(notifyBindFailed(),checkedList);
    }

    /**
     * Trims, lower-cases, strips leading dots and trims again. For example, "  .TXT " becomes
     * "txt", "..Tar.GZ" becomes "tar.gz", and null or "." becomes "".
     */
    static final String normalizeExtension(String extension) {
        return extension==null ? "" : extension.trim().toLowerCase().replaceFirst("^\\.+","").trim();
    }

    /**
     * Redisplays the current entry while keeping the keywords checked right now, since showEntry
     * rebuilds the grid adapter.
     */
    private final void detectThemeIndex() {
        // refresh the current entry keeping the checked extensions
        restoreChecked(getCheckedExtensions());
    }

    /**
     * Returns the keyword texts at the grid's checked positions, or null when the grid reports no
     * checked-position array. The array can keep unchecked positions with a false value, so only
     * true entries are taken.
     */
    final ArrayList getCheckedExtensions() {

        final SparseBooleanArray checked;
        final ArrayList          extensions;

        // find extensions selected
        if ((checked=extensionGrid.getCheckedItemPositions())!=null) {
            extensions = new ArrayList();
            for (int i=0;i<checked.size();i++) {
                if (checked.valueAt(i)) {
                    extensions.add(extensionAdapter.getItem(checked.keyAt(i)));
                }
            }
        } else {
            extensions = null;
        }

        return extensions;

    }

    /**
     * Stores the picked string index for the current entry, then redraws the list rows and the
     * entry with its checks kept. Nothing happens when notifyBindFailed returns null.
     */
    @Override
    public final void onIndexSelected(int position) {

        final Category entry;

        // associate the current entry with the selected string
        if ((entry=notifyBindFailed())!=null) {
            catalog.setStringIndex(entry,position);
            entryAdapter.notifyDataSetChanged();
            detectThemeIndex();
        }

    }

    /**
     * Creates a new child, under the current entry when addChild is true and under the catalog
     * root otherwise, and gives it the picked string index. The path index is rebuilt before the
     * adapter reloads so positionOf can find the new node. If it is found, it becomes the
     * displayed, checked and scrolled-to row.
     */
    @Override
    public final void onTypeChosen(boolean addChild,int position) {

        final Category entry;
        Category       newEntry;
        int            ePos;

        // append a sub-folder to the folder being examined
        if ((entry=addChild ? notifyBindFailed() : catalog.root)!=null) {

            // add a new folder
            newEntry = entry.addChild();
            catalog.setStringIndex(newEntry,position);
            catalog.root.rebuildPathIndex();

            // force refresh the whole tree
            entryAdapter.reload();

            // select the newly created folder
            if ((ePos=entryAdapter.positionOf(newEntry))!=-1) {
                showEntry(newEntry,null);
                entryList.setItemChecked(ePos,true);
                entryList.setSelection(ePos);
            }

        }

    }

    /**
     * Same flow as onIndexSelected, but position is stored as the entry's drawable index.
     */
    @Override
    public final void onIndexRemoved(int position) {
        Category entry;
        if ((entry=notifyBindFailed())!=null) {
            catalog.setDrawableIndex(entry,position);
            entryAdapter.notifyDataSetChanged();
            detectThemeIndex();
        }
    }

    /**
     * Back first closes any open filter or sort popup. Otherwise it leaves at once when there is
     * no catalog or its hash still equals catalogHash. When there are edits, it asks for
     * confirmation through FinishOnClickListener.
     */
    @Override
    public final void onBackPressed() {

        final DialogButtons buttons;

        if ((filterPopup!=null && filterPopup.isShowing()) || (sortPopup!=null && sortPopup.isShowing())) {
            if (filterPopup!=null && filterPopup.isShowing()) {
                filterPopup.dismiss();
            }
            if (sortPopup!=null && sortPopup.isShowing()) {
                sortPopup.dismiss();
            }
        } else {
            buttons = new DialogButtons();
            buttons.setNegativeButton(R.string.at_confirm_negative);
            buttons.setPositiveButton(R.string.at_confirm_positive,new FinishOnClickListener(this));
            if (catalog==null || catalogHash==ResourceCache.contentHash(catalog)) {
                finish();
            } else {
                MessageDialog.showDialog(this,R.string.at_afcat_l_back_h,R.string.at_afcat_l_back,R.drawable.at_afcat_ad_tree,buttons);
            }
        }

    }

    /**
     * Dispatches on which button was clicked; each branch reads the current entry fresh from the
     * list.
     */
    @Override
    public final void onClick(View tab) {

        final ArrayList          back;
        final Category           topEntry,
                                 entry;
        final DialogButtons      buttons;
        final ListPopupWindow    popup;
        final FileTypeMenuListener listener;
        final PopupDismissListener  dismisser;
        final SelectionMenuListener   filter;
        final DismissListener       dismiss;
        final ExtensionsInputListener input;
        final InputDialogBuilder builder;
        final String[]           items;
        final ArrayAdapter       itemAdapter;
        final SparseBooleanArray checked;
        String[]                 extensions;

        // event priority
        if (tab==addButton) {
            entry = notifyBindFailed();
            // The flag is true only when a non-root entry is checked.
            FileTypeDialog.newInstanceWithFlag(entry!=null && !entry.isRoot()).showDialog(getFragmentManager());
        } else if (tab==mergeButton) {
            entry = notifyBindFailed();
            if (catalog!=null && entry!=null && !entry.isRoot()) {

                // pick the parent of the current entry
                if ((topEntry=catalog.root.findByPath(entry.parent()))!=null && !topEntry.isRoot()) {

                    // ask confirmation
                    buttons = new DialogButtons();
                    buttons.setNegativeButton(R.string.at_confirm_negative);
                    buttons.setPositiveButton(R.string.at_confirm_positive,new RemoveClickListener(this,topEntry,entry));
                    MessageDialog.showDialog(this,R.string.at_afcat_m_merge_h,R.string.at_afcat_m_merge,R.drawable.at_afcat_ad_tree,buttons);

                }

            }
        } else if (tab==editButton) {
            entry = notifyBindFailed();
            if (catalog!=null && entry!=null) {
                // Opens the string-index dialog preset to the entry's current index; the copy
                // branch below does the same with the drawable index.
                FileTypeDialog.newInstanceWithIndex(catalog.getStringIndex(entry)).showDialog(getFragmentManager());
            }
        } else if (tab==copyButton) {
            entry = notifyBindFailed();
            if (catalog!=null && entry!=null) {
                FileTypeIconDialog.newInstance(catalog.getDrawableIndex(entry)).showDialog(getFragmentManager());
            }
        } else if (tab==helpButton) {
            // Asks for text through an input dialog that rejects empty input;
            // ExtensionsInputListener receives the result.
            input = new ExtensionsInputListener(this);
            builder = new InputDialogBuilder(this);
            builder.setMessage(R.string.at_afcat_m_help);
            builder.setHint(R.string.at_afcat_m_help_h);
            builder.setTitle(R.string.at_afcat_m_help_t);
            builder.setIcon(R.drawable.at_afcat_aa_help);
            builder.setAllowEmpty(false);
            builder.setListener(input);
            builder.show(null,0);
        } else if (tab==removeButton) {

            // find extensions selected
            extensions=null;
            // Collects the checked keywords into an array. extensions stays null when the grid
            // reports no checked positions. SelectionConfirmListener gets the array as it is, and
            // the message switches to the none text when it is null or empty.
            if ((checked=extensionGrid.getCheckedItemPositions())!=null) {
                back = new ArrayList();
                for (int i=0,pos=0;i<checked.size();i++) {
                    if (checked.valueAt(i)) {
                        pos = checked.keyAt(i);
                        back.add(extensionAdapter.getItem(pos));
                    }
                }
                extensions = (String[])back.toArray(new String[0]);
            }

            // confirm deletion
            buttons = new DialogButtons();
            buttons.setNegativeButton(R.string.at_confirm_negative);
            buttons.setPositiveButton(R.string.at_confirm_positive,new SelectionConfirmListener(this,extensions));
            MessageDialog.showDialog(this,R.string.at_afcat_m_remove_h,extensions!=null && extensions.length>0 ? R.string.at_afcat_m_remove : R.string.at_afcat_m_remove_none,R.drawable.at_afcat_ad_tree,buttons);

        } else if (tab==filterButton) {

            // create the popup
            popup = new ListPopupWindow(this);

            // prepare the callback for an item click
            filter = new SelectionMenuListener(this,popup);

            // prepare the callback for the dismissal
            dismiss = new DismissListener(this,tab);

            // prepare the content
            items   = new String[]{getResources().getString(R.string.at_afcat_m_keep_first),
                                   getResources().getString(R.string.at_afcat_m_keep_last),
                                   getResources().getString(R.string.at_afcat_m_keep_none)};
            itemAdapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1,items);

            // show the menu as a popup
            popup.setContentWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,210f,getResources().getDisplayMetrics()));
            popup.setOnItemClickListener(filter);
            popup.setOnDismissListener(dismiss);
            popup.setAdapter(itemAdapter);
            popup.setAnchorView(tab);
            filterPopup = popup;
            popup.show();

            // disable the opening button
            ViewEnabler.setViewEnabled(tab,false);

        } else if (tab==sortButton) {

            // create the popup
            popup = new ListPopupWindow(this);

            // prepare the callback
            listener = new FileTypeMenuListener(this,popup);

            // re-enable the button after dismissal
            dismisser = new PopupDismissListener(this,tab);

            // show the menu as a popup
            popup.setContentWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,210f,getResources().getDisplayMetrics()));
            popup.setAdapter(new IconTypeAdapter(this));
            popup.setOnItemClickListener(listener);
            popup.setOnDismissListener(dismisser);
            popup.setAnchorView(tab);
            sortPopup = popup;
            popup.show();

            // disable the opening button
            ViewEnabler.setViewEnabled(tab,false);

        }

    }

    /**
     * Loads or keeps the catalog, picks the layout from the per-orientation flag, binds the views
     * and wires every listener to this activity.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        final boolean landscape;
        final ActionBar actionBar;

        // store the activity
        instance = this;

        // essential values needed before the superclass creation
        this.landscape = (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);

        // The catalog is loaded on a fresh start or when it is missing. On recreate the static
        // catalog, with its edits, is kept as is.
        if (savedInstanceState==null || catalog==null) {

            // data structure initialization
            portraitState  = savedInstanceState!=null && savedInstanceState.getBoolean("state_port",false);
            // When the catalog is missing despite a saved bundle, the layout flags still come from
            // the bundle. On a fresh start, portrait defaults to false and landscape to true.
            landscapeState = savedInstanceState==null || savedInstanceState.getBoolean("state_land",true);

            // initialize the catalog
            catalog = null;
            // A load that throws is reported in a toast. In both that case and when load returns
            // null, the finally block falls back to a default catalog.
            try {
                catalog = ResourceCache.load(this);
            } catch (Throwable error) {
                Toasts.showToast(this,R.string.at_afcat_t_failed_h,R.string.at_afcat_t_failed,ThrowableMessages.describe(error),R.drawable.at_afcat_ab_report);
            } finally {
                if (catalog==null) {
                    catalog = ResourceCache.createDefault(this);
                }
            }

            // detect whether the catalog has been modified
            catalogHash = ResourceCache.contentHash(catalog);

            // hash of the default catalog
            stateHash = ResourceCache.contentHash(ResourceCache.createDefault(this));

        } else {

            // get some basic info
            stateHash = savedInstanceState.getInt("state_hash",0);

            // layout state per orientation
            portraitState  = savedInstanceState.getBoolean("state_port",false);
            // On recreate with the catalog still in memory, only the default hash and layout flags
            // are read back; the catalog and catalogHash stay as they were.
            landscapeState = savedInstanceState.getBoolean("state_land",true);

        }

        // compute the landscape adjusted requirement
        landscape = this.landscape ? landscapeState : portraitState;

        // data objects
        entryTypeMenuHelper = new TextProvider(this,catalog);
        // Both providers are built on the current catalog at every create, so a catalog replaced
        // before recreate() is picked up here.
        entryTypeHelper     = new DrawableProvider(this,catalog);

        // root
        setContentView(landscape ? R.layout.at_afcat_r_main : R.layout.at_afcat_r_main_p);

        // views reference
        headerContainer = (ViewGroup)findViewById(R.id.at_afcat_r_m_header);
        detailContainer  = (ViewGroup)findViewById(R.id.at_afcat_r_m_detail);
        pathLabel  = (TextView)findViewById(R.id.at_afcat_r_m_path);
        typeLabel  = (TextView)findViewById(R.id.at_afcat_r_m_type);
        entryList  = (ListView)findViewById(R.id.at_afcat_r_m_entry);
        extensionGrid = (GridView)findViewById(R.id.at_afcat_r_m_grid);

        // lists adjustments
        entryList.setEmptyView(findViewById(R.id.at_afcat_r_m_entry_e));
        extensionGrid.setEmptyView(findViewById(R.id.at_afcat_r_m_grid_e));

        // button handling
        addButton     = (Button)findViewById(R.id.at_afcat_r_m_c_add);
        mergeButton   = (Button)findViewById(R.id.at_afcat_r_m_c_merge);
        editButton    = (Button)findViewById(R.id.at_afcat_r_m_c_modify);
        copyButton    = (Button)findViewById(R.id.at_afcat_r_m_c_copy);
        helpButton    = (Button)findViewById(R.id.at_afcat_r_m_c_help);
        removeButton  = (Button)findViewById(R.id.at_afcat_r_m_c_remove);
        filterButton  = (Button)findViewById(R.id.at_afcat_r_m_c_filter);
        sortButton    = (Button)findViewById(R.id.at_afcat_r_m_c_sort);

        // list association
        entryList.setAdapter(entryAdapter=new FileTypeListAdapter(entryList,catalog,entryTypeMenuHelper,entryTypeHelper));
        entryList.setItemsCanFocus(false);
        entryList.setOnItemClickListener(this);
        // Single choice on the entry list is what notifyBindFailed reads; multiple choice on the
        // grid is what getCheckedExtensions reads.
        entryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        extensionGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        // button callbacks
        addButton.setOnClickListener(this);
        mergeButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);
        sortButton.setOnClickListener(this);

        // swallow touches on the containers
        NoOpTouchListener noOp = new NoOpTouchListener(this);
        // Touches that no child of the header or detail container takes are consumed by the
        // container itself.
        headerContainer.setOnTouchListener(noOp);
        detailContainer.setOnTouchListener(noOp);

        // home icon customization and title removal
        actionBar = getActionBar();
        animateHomeButton();
        actionBar.setDisplayShowTitleEnabled(false);
        homeIcon = (ImageView)findViewById(android.R.id.home);
        // The home icon follows the layout flag computed above, not the device orientation.
        homeIcon.setImageResource(landscape ? R.drawable.at_afcat_ac_log_p : R.drawable.at_afcat_ac_log_l);

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // search button
        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.at_afcat_s_search_h));
        // The numeric ids given here, 1 to 4, are checked again, together with the item fields, in
        // onOptionsItemSelected.
        menuSearch = menu.add(Menu.NONE,1,Menu.NONE,R.string.at_afcat_s_search);
        menuSearch.setIcon(R.drawable.at_afcat_aa_search);
        menuSearch.setActionView(searchView);
        menuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // restore button
        menuRestore = menu.add(Menu.NONE,3,Menu.NONE,R.string.at_afcat_m_restore);
        menuRestore.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuRestore.setIcon(R.drawable.at_afcat_aa_restore);

        // refresh button
        menuFilter = menu.add(Menu.NONE,4,Menu.NONE,R.string.at_afcat_m_refresh);
        menuFilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuFilter.setIcon(R.drawable.at_afcat_aa_refresh);

        // save button
        menuReset = menu.add(Menu.NONE,2,Menu.NONE,R.string.at_afcat_o_save);
        menuReset.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuReset.setIcon(R.drawable.at_afcat_aa_apply);

        // keep on
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    // selection notifications
    public final void onItemClick(AdapterView parent,View view,int position,long id) {
        // Only clicks on the entry list change the displayed entry, and any checked keywords are
        // dropped.
        if (parent==entryList) {
            showEntry(entryAdapter.getEntry(position),null);
        }
    }

    @Override
    // item activated in option-menu
    public final boolean onOptionsItemSelected(MenuItem menuItem) {

        final DialogButtons buttons;
        String[]            types;
        StringBuilder       text;
        int                 origin;

        // The home item flips the layout flag of the current orientation and recreates. For
        // example, in portrait with portraitState false, the toggle makes it true, and onCreate
        // then loads at_afcat_r_main instead of at_afcat_r_main_p.
        if (menuItem.getItemId()==android.R.id.home) {
            if (landscape) {
                landscapeState = !landscapeState;
            } else {
                portraitState  = !portraitState;
            }
            recreate();
            return true;
        }

        // Restore asks first, and ResetClickListener swaps in a default catalog; refresh, below,
        // asks first, and RefreshClickListener reindexes the catalog.
        if (menuItem==menuRestore && menuItem.getItemId()==3) {

            // show the confirm dialog
            buttons = new DialogButtons();
            buttons.setNegativeButton(R.string.at_confirm_negative);
            buttons.setPositiveButton(R.string.at_confirm_positive,new ResetClickListener(this));
            MessageDialog.showDialog(this,R.string.at_afcat_m_restore,R.string.at_afcat_m_restore_q,R.drawable.at_afcat_ad_tree,buttons);

            // event consumed
            return true;

        }

        if (menuItem==menuFilter && menuItem.getItemId()==4) {

            // show the confirm dialog
            buttons = new DialogButtons();
            buttons.setNegativeButton(R.string.at_confirm_negative);
            buttons.setPositiveButton(R.string.at_confirm_positive,new RefreshClickListener(this));
            MessageDialog.showDialog(this,R.string.at_afcat_m_refresh,R.string.at_afcat_m_refresh_q,R.drawable.at_afcat_ad_tree,buttons);

            // event consumed
            return true;

        }

        // Save just finishes when the hash equals catalogHash. Otherwise every HotCategory must
        // still have a node in the tree, and missing ones are listed as "• name" lines joined by
        // newlines; two missing types, for example, give two lines. When anything is missing, the
        // list is shown instead of saving.
        if (menuItem==menuReset && menuItem.getItemId()==2) {

            // check for actual needed changes
            if ((origin=ResourceCache.contentHash(catalog))!=catalogHash && catalog!=null) {

                // ensure the hierarchy is up to date
                catalog.root.rebuildIndexes();

                // check for orphan types missing
                types=null;
                text=new StringBuilder();
                for (HotCategory hotType : HotCategory.values()) {
                    if (catalog.root.findByHot(hotType)==null) {
                        if (types==null) {
                            types = getResources().getStringArray(R.array.at_afcat_us_type);
                        }
                        if (text.length()>0) {
                            text.append('\n');
                        }
                        text.append("• ").append(types[hotType.ordinal()+1]);
                    }
                }

                // perform the required action
                if (text.length()==0) {
                    try {
                        // A catalog whose hash equals the default's is not written; the stored
                        // copy is deleted instead, and the toast icon tells the two cases apart.
                        // The activity finishes only when the call returns true; false leaves it
                        // open with no message.
                        if (origin==stateHash ? CategoryWriter.deleteStore(this) : CategoryWriter.save(this,catalog)) {
                            Toasts.showToast(this,R.string.at_confirm_saved_h,R.string.at_confirm_saved,origin==stateHash ? R.drawable.at_afcat_aa_default : R.drawable.at_afcat_aa_info);
                            finish();
                        }
                    } catch (Throwable error) {
                        Toasts.showToast(this,R.string.at_afcat_o_save,R.string.at_confirm_error,ThrowableMessages.describeMessage(error),R.drawable.at_afcat_ab_report);
                    }
                } else {

                    // show the error dialog
                    MessageDialog.showDialog(this,R.string.at_afcat_o_save,R.string.at_confirm_effect,text.toString());

                }

            } else {

                // nothing changed anyway
                finish();

            }

            // event consumed
            return true;

        }

        // event not used, keep on
        return super.onOptionsItemSelected(menuItem);

    }

    /**
     * A fresh start checks the first row so there is a current entry. The saved keyword checks, if
     * any, are then reapplied to the entry.
     */
    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // engage folder selection
        if (savedInstanceState==null && entryList.getCount()>0) {
            entryList.setItemChecked(0,true);
        }

        // restore previously checked items
        restoreChecked(savedInstanceState==null ? null : savedInstanceState.getStringArrayList("state_last"));

    }

    /**
     * Consumes each text change without filtering; searching happens only on submit.
     */
    @Override
    public final boolean onQueryTextChange(String newText) {
        return true;
    }

    /**
     * Normalizes the query, finds the entry holding that keyword, and shows it with the keyword
     * added to those already checked. Keywords from the previous entry stay checked only if the
     * new entry also has them, and the grid scrolls to the keyword. An empty query does nothing,
     * an unknown one shows a toast, and the field collapses either way.
     */
    @Override
    // extension searched
    public final boolean onQueryTextSubmit(String query) {

        final Category entry;
        ArrayList      checked;
        String         keyword;
        int            ePos;

        // look the keyword up
        if (catalog!=null && !(keyword=normalizeExtension(query)).isEmpty()) {

            // explore indexes
            if ((entry=catalog.root.findByKeyword(keyword))!=null) {
                if ((ePos=entryAdapter.positionOf(entry))!=-1) {

                    // add the specified keyword to the group of selected ones
                    if ((checked=getCheckedExtensions())==null) {
                        checked = new ArrayList();
                    }
                    checked.add(keyword);

                    // sync
                    showEntry(entry,checked);
                    entryList.setItemChecked(ePos,true);
                    entryList.setSelection(ePos);
                    if ((ePos=extensionAdapter.getPosition(keyword))!=-1) {
                        extensionGrid.setSelection(ePos);
                    }

                }
            } else {
                Toasts.showToast(this,R.string.at_afcat_s_search,R.string.at_afcat_s_search_n,'"'+keyword+'"',R.drawable.at_afcat_aa_info);
            }

        }

        // collapse the search field
        if (menuSearch!=null) {
            menuSearch.collapseActionView();
        }

        // don't replace standard behavior
        return false;

    }

    /**
     * Saves the default hash, both layout flags and the checked keywords. The keywords are skipped
     * when the grid or its adapter is null, which ResetClickListener arranges before recreate().
     */
    @Override
    protected final void onSaveInstanceState(Bundle outState) {

        final ArrayList checked;

        //  superclass
        super.onSaveInstanceState(outState);

        // application marker
        outState.putInt("state_hash",stateHash);

        // saved orientation
        outState.putBoolean("state_port",portraitState);
        outState.putBoolean("state_land",landscapeState);

        // current extensions
        if (extensionGrid!=null && extensionAdapter!=null && (checked=getCheckedExtensions())!=null) {
            outState.putStringArrayList("state_last",checked);
        }

    }

    /**
     * Clears the static catalog, its hash and instance only when finishing. The next launch then
     * takes the load branch of onCreate, while a recreate keeps the edits.
     */
    @Override
    protected final void onStop() {

        super.onStop();

        // complete release
        if (isFinishing()) {
            catalogHash = 0;
            catalog     = null;
            instance    = null;
        }

    }

}

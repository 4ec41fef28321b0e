/*
 * Keeps an expandable list's group visibility and expansion in step with a set of checkable menu
 * entries. The checked state lives in preferences as a string set of group indices under
 * "show_keys". loadCheckedState turns that set into a boolean array, and a missing set means every
 * group is shown. showPageHelp builds one checkable menu item per group from that array, and
 * onMenuItemClick routes clicks on those items to toggleGroup. toggleGroup flips one entry,
 * reapplies the adapter filter, restores expansion and writes the set back, while saveGroupState
 * and restoreGroupState carry per-group expansion through a Bundle.
 */
package it.medieval.castle.gui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import java.util.HashSet;
import java.util.Set;

import it.medieval.castle.R;

/**
 * The {@link CheckableGroupFragment} implements the common code of a
 * {@link BasePageFragment} that shows an expandable list whose groups
 * can be shown or hidden from a menu.
 */
public abstract class CheckableGroupFragment
extends BasePageFragment {
    /**
     * With no Bundle or no saved array, every group is expanded. Otherwise each group takes the
     * saved flag at its position, and groups past the saved array's length are left as they are.
     * Positions are those of the adapter's current filtered groups, matching what saveGroupState
     * stored.
     */
    protected final void restoreGroupState(final Bundle savedInstanceState) {
        final ExpandableListView expandableList = this.getExpandableList();
        final int groupItemCount = this.getGroupAdapter().getGroupCount();

        if (savedInstanceState == null || !savedInstanceState.containsKey("state_list_groups")) {
            for (int i = 0; i < groupItemCount; i += 1) {
                expandableList.expandGroup(i);
            }
        } else {
            final boolean[] expansionHack = savedInstanceState.getBooleanArray(
                "state_list_groups");

            for (int i = 0; i < groupItemCount; i += 1) {
                if (i < expansionHack.length) {
                    if (expansionHack[i]) {
                        expandableList.expandGroup(i);
                    } else {
                        expandableList.collapseGroup(i);
                    }
                }
            }
        }
    }

    /**
     * Appends one checkable item per group after the base menu, using the group index as the item
     * id so onMenuItemClick can hand getItemId() straight to toggleGroup. Labels go through the
     * format resource, and icons are set only when the adapter supplies them. Without preferences,
     * loadCheckedState returns null and every item is shown unchecked and disabled.
     */
    @Override
    public void showPageHelp(final Menu pageMenu, final MenuInflater inflater) {
        super.showPageHelp(pageMenu, inflater);

        final boolean[] onList = this.loadCheckedState();

        // Kept so onMenuItemClick can recognise its own items; onDismiss clears it.
        this.groupMenuItems = new MenuItem[this.getItemCount()];

        final int[] groupIcons = this.getGroupAdapter().getChildIndices();
        final String[] groupText = this.getGroupAdapter().getLabels();
        final String formatText = this.getResources().getString(R.string.ambient_group_format);

        for (int i = 0; i < this.getItemCount(); i += 1) {
            this.groupMenuItems[i] = pageMenu.add(0, i, 0, String.format(formatText, groupText[i]));
            if (groupIcons != null) {
                this.groupMenuItems[i].setIcon(groupIcons[i]);
            }
            this.groupMenuItems[i].setChecked(onList != null && onList[i]);
            this.groupMenuItems[i].setEnabled(onList != null);
            this.groupMenuItems[i].setCheckable(true);
        }
    }

    /**
     * Flips the visibility of group itemNumber, or sets it when targetCheckState is non-null.
     * Returns false when preferences are missing or the group is already in the requested state,
     * and true for an out-of-range index. Otherwise it returns the result of writing the new set
     * to preferences.
     */
    protected final boolean toggleGroup(final int itemNumber, final Boolean targetCheckState) {
        boolean result = false;
        final boolean[] onList = this.loadCheckedState();

        if (onList != null) {
            if (itemNumber >= 0 && itemNumber < onList.length) {
                final boolean[] oldState = new boolean[onList.length];
                final boolean itemChecked;
                final boolean wasSingleGroup;

                // Save previous state.
                for (int i = 0, j = 0; i < onList.length; i += 1) {
                    // The list holds only checked groups, so j counts visible positions. For
                    // example, with onList {true,false,true}, list group 1 is original index 2.
                    if (onList[i]) {
                        oldState[i] = this.getExpandableList().isGroupExpanded(j);
                        j += 1;
                    }
                }

                if (targetCheckState != null) {
                    if (targetCheckState.booleanValue() == onList[itemNumber]) {
                        // Already in the requested state.
                        return false;
                    } else {
                        // Tick OK.
                        itemChecked = targetCheckState.booleanValue();
                    }
                } else if (onList[itemNumber]) {
                    // Menu item was ON, we need to turn it OFF now.
                    itemChecked = false;
                } else {
                    // Menu item was OFF, we need to turn it ON now.
                    itemChecked = true;
                }

                // Activate/Deactivate an item in group inclusion list.
                onList[itemNumber] = itemChecked;
                // The toggled group takes its new check state as its expansion flag, so a newly
                // shown group opens expanded.
                oldState[itemNumber] = onList[itemNumber];
                // Filtering shifts the list's group positions, so expansion has to be reapplied
                // afterwards through the same visible-index mapping.
                this.getGroupAdapter().applyFilter(onList);

                // If was a single group in adapter, expand it.
                wasSingleGroup = (this.getGroupAdapter().getGroupCount() == 1);

                // Restore group(s) expansion state.
                for (int i = 0, j = 0; i < onList.length; i += 1) {
                    if (onList[i]) {
                        // A lone remaining group is always expanded, whatever its earlier state.
                        if (oldState[i] || wasSingleGroup) {
                            this.getExpandableList().expandGroup(j);
                        } else {
                            this.getExpandableList().collapseGroup(j);
                        }
                        j += 1;
                    }
                }

                // Stores the indices of checked groups as decimal strings, e.g. {"0","2"}, in the
                // form loadCheckedState reads back.
                if (this.preferences != null && onList != null) {
                    final HashSet<String> showKeys = new HashSet<String>();

                    for (int i = 0; i < this.getItemCount(); i += 1) {
                        if (i >= onList.length || !onList[i])
                            continue;
                        showKeys.add(Integer.toString(i));
                    }

                    result = this.preferences.putStringSet(
                        "show_keys", showKeys);
                }
                // Rebuilds the options menu so its check marks match the new state.
                this.getActivity().invalidateOptionsMenu();
            } else {
                // Index out of range.
                result = true;
            }
        }

        return result;
    }

    /**
     * Stores one expansion flag for each group the adapter currently shows, under the key
     * restoreGroupState reads.
     */
    protected final void saveGroupState(final Bundle savedInstanceState) {
        final int groupCount = this.getGroupAdapter().getGroupCount();
        final ExpandableListView expandableList = this.getExpandableList();
        final boolean[] expansionHack = new boolean[groupCount];

        for (int i = 0; i < groupCount; i += 1) {
            expansionHack[i] = expandableList.isGroupExpanded(i);
        }
        savedInstanceState.putBooleanArray("state_list_groups", expansionHack);
    }

    protected abstract int getItemCount();

    protected abstract ExpandableListView getExpandableList();

    protected abstract FilterableExpandableAdapter getGroupAdapter();

    /**
     * Returns null without preferences. Otherwise it returns getItemCount() flags: a missing
     * "show_keys" set checks every group, and a present set checks only the indices it contains,
     * so an empty set hides all.
     */
    protected final boolean[] loadCheckedState() {
        final boolean[] onList;

        if (this.preferences != null) {
            onList = new boolean[this.getItemCount()];

            final Set<String> showKeys = this.preferences.getStringSet(
                "show_keys", (Set<String>) null);

            for (int i = 0; i < this.getItemCount(); i += 1) {
                onList[i] = (showKeys == null ? true : showKeys.contains(Integer.toString(i)));
            }
        } else {
            onList = null;
        }

        return onList;
    }

    /**
     * Dropping the item references makes any later click fall through to the base handler.
     */
    @Override
    public void onDismiss(final PopupMenu pageMenu) {
        this.groupMenuItems = null;
        super.onDismiss(pageMenu);
    }

    /**
     * Matches by object identity against the items this fragment added, so a different item with
     * the same id still goes to the base class.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        boolean sameItem = false;

        if (menuItem != null && this.groupMenuItems != null) {
            for (final MenuItem comparedItem: this.groupMenuItems) {
                if (comparedItem == menuItem
                    && comparedItem.getItemId() == menuItem.getItemId()) {
                    sameItem = true;
                    break;
                }
            }
        }

        return sameItem ? this.toggleGroup(menuItem.getItemId(), null) : super.onMenuItemClick(menuItem);
    }

    private MenuItem[] groupMenuItems;
}

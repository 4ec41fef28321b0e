/*
 * Sort modes chosen in SortPanel's spinner by ordinal position; SM_BOTH is the fallback.
 */
package it.medieval.castle.gui.viewsettings;

public enum SortMode {
    SM_BOTH,
    SM_PATH,
    SM_FILE;
}

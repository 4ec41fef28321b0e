package it.medieval.castle.gui.widget;

/**
 * This interface is implemented by a {@link android.app.Fragment} that wants to receive events from menus.<br />
 * <br />
 * It's required to use the {@link MenuRequest#show} method to open the menu.
 */
public interface MenuCallback {

    /**
     * The fragment can add items to the {@link MenuRequest} before it's shown.
     * 
     * @param menu
     *            the menu to fill with the options to display.
     * @param first
     *            the first extra object.
     * @param second
     *            the second extra object.
     * @return {@code true} to show the menu, {@code false} to cancel the operation.
     */
    boolean onMenuRequested(MenuRequest menu, Object first, Object second);

    /**
     * This method is called after an item is selected.
     * 
     * @param tag
     *            the tag of the selected item.
     * @param first
     *            the first extra object.
     * @param second
     *            the second extra object.
     */
    void onItemSelected2(Object tag, Object first, Object second);
}

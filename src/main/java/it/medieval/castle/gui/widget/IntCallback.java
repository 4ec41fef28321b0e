package it.medieval.castle.gui.widget;

/**
 * This interface provides a callback when a new integral value is set.
 */
public interface IntCallback {

    /**
     * Called when the value changes.
     * 
     * @param value
     *            the new value that has been set.
     */
    void onValueChanged(int value);
}

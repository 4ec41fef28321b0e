/*
 * Declares an enabled state with a separate setter for the control's own state.
 */
package it.medieval.castle.gui.dialog;

public interface EnabledControl {
	boolean isEnabled();

	void setOwnEnabled(boolean enabled);

	void setEnabled(boolean enabled);

}

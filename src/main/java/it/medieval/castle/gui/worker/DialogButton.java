/*
 * Constants naming the positive, neutral and negative dialog buttons.
 */
package it.medieval.castle.gui.worker;

public enum DialogButton {

	BTN_POSITIVE,
	BTN_NEUTRAL,
	BTN_NEGATIVE;
}

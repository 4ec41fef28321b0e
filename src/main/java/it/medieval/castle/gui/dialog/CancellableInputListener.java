/*
 * Adds a callback for input dialogs that are closed without confirming a value.
 */
package it.medieval.castle.gui.dialog;

public interface CancellableInputListener extends InputResultListener {
	void onInputCancelled();
}

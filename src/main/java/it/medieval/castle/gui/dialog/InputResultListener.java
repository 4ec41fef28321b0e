/*
 * Receives the confirmed text, whether it matches the initial text, and the request code.
 */
package it.medieval.castle.gui.dialog;

public interface InputResultListener {
	void onInputResult(String plain, boolean unchanged, int requestCode);
}

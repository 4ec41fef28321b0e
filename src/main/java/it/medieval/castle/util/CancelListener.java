package it.medieval.castle.util;

/**
 * Allows the caller to get notification when an operation is cancelled
 */
public interface CancelListener {
	
	/**
	 * The (possibly) long operation has just been cancelled
	 */
	void onCancel();
}

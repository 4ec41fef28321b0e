package it.medieval.castle.gui;

import android.content.Intent;

import java.util.HashMap;
import java.util.Random;

/**
 * Base class for all result routers used to dispatch <tt>onActivityResult</tt> messages to 
 * specialized sub-classes in typesafe ways.<br/>
 */
public abstract class ActivityResultRouter {

	/**
	 * Random number generator for the callback identifiers.
	 */
	private final static Random random = new Random();
	
	/**
	 * Map holding each router with its random generated requestCode.
	 */
	private final static HashMap pendingCallbacks = new HashMap();
	
	/**
	 * Registers the result callback, and generates a random request code whose
	 * highest nibble is <tt>0x7</tt>.
	 * 
	 * @param callback
	 *    Callback.
	 * @return
	 *    Request code.
	 */
	public final static int register(ActivityResultRouter callback) {
		int requestCode;
		
		// Generation and insertion share the lock, so two callers cannot get the same code.
		synchronized (ActivityResultRouter.pendingCallbacks) {
			do {
				// The mask keeps the low 28 bits and the OR sets the top nibble to 0x7, so codes
				// fall in 0x70000000 to 0x7fffffff. For example, 0xffffffff becomes 0x7fffffff.
				// Codes are never negative, which startActivityForResult() requires for a result
				// to be delivered.
				requestCode = ((random.nextInt()) & 0x0fffffff) | 0x70000000;
			} while (pendingCallbacks.containsKey(requestCode));
			pendingCallbacks.put(requestCode, callback);
		}
		return(requestCode);
	}
	
	/**
	 * Looks-up the <tt>ActivityResultRouter</tt> identified by <tt>requestCode</tt>.
	 * 
	 * @param requestCode
	 *    Request code that was used when calling <tt>Activity.startActivityForResult()</tt>.
	 * @return
	 *   Callback, or <code>null</code> if none was assigned.
	 */
	public final static ActivityResultRouter find(int requestCode) {
		synchronized (pendingCallbacks) {
			// Lookup leaves the entry registered. Only unregister() removes it.
			return((ActivityResultRouter)pendingCallbacks.get(requestCode));
		}
	}

	/**
	 * Looks-up the <tt>ActivityResultRouter</tt> identified by <tt>requestCode</tt> and removes
	 * it from the lookup table.
	 * 
	 * @param requestCode
	 *    Request code that was used when calling <tt>Activity.startActivityForResult()</tt>.
	 * @return
	 *   Former callback, or <code>null</code> if none was assigned.
	 */
	public final static ActivityResultRouter unregister(int requestCode) {
		synchronized (pendingCallbacks) {
			return((ActivityResultRouter)pendingCallbacks.remove(requestCode));
		}
	}
	
	/**
	 * Called when the activity which was launched finishes.
	 * 
	 * @param activity
	 *    Object currently holding the fragment stack.
	 * @param resultCode
	 *    Result code.
	 * @param result
	 *    Computed result, or <code>null</code>.
	 */
	public abstract void onActivityResult(A_Ambient activity, int resultCode, Intent result);
}

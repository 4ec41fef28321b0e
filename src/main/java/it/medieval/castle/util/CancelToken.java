package it.medieval.castle.util;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link AtomicBoolean} which implements the "cancel" pattern in a thread-safe way,
 * notifying the registered {@link CancelListener}s when cancelled.
 */
public final class CancelToken extends AtomicBoolean {
	/**
	 * Vector locks on itself, so the synchronized block in addListener shares the lock used by
	 * toArray and remove.
	 */
	private final Vector<CancelListener> listeners = new Vector<>();

	/**
	 * @param token the token to examine, may be {@code null}
	 * @return {@code true} if the given token is non-{@code null} and is cancelled
	 */
	public static final boolean isCancelledSafely(CancelToken token) {
		// A null token reads as not cancelled.
		return (token != null && token.get());
	}
	
	/**
	 * @param token the token to get the given listener, may be {@code null}
	 * @param listener the listener to register over the given cancel 
	 * token
	 * @return {@code false} if the listener is not registered, also
	 * because the given token is {@code null}
	 */
	public static final boolean addListenerSafely(CancelToken token,
												  CancelListener listener) {
		return (token != null) ? token.addListener(listener) : false;
	}
	
	private boolean fireListeners() {
		// Only the caller that flips false to true runs the listeners, so concurrent cancel()
		// calls notify each listener once per cancellation.
		if (this.compareAndSet(false, true)) {
			// copy the listeners to an array before looping
			final CancelListener[] a = listeners.toArray(new CancelListener[0]);
			
			// intentionally loop backward
			for (int i = (a.length - 1); i >= 0; --i) {
				// An exception from one listener is swallowed so the remaining ones still run.
				try {
					a[i].onCancel();
				} catch (Throwable ex) {
					continue;
				}
			}
			
			// operation succeeded!
			return true;
		}
		
		// operation already cancelled by someone else!
		return false;
	}
	
	/**
	 * Sets back the inner state of the cancel token so that it can be reused.
	 * Note that the lists of listeners is left alone, so they need to either be
	 * removed or left in a valid state by the caller.
	 */
	public final void reset() {
		set(false);
	}
    
	/**
	 * Adds the given cancel listener to the list; if the token was already 
	 * cancelled prior to the cancel listener being added, its callback 
	 * function <b>will not</b> be executed. Thread-safe.
	 *  
	 * @param listener the listener to add
	 * @return {@code false} if the listener could not be added (also 
	 * because it was already registered)
	 */
	public final boolean addListener(CancelListener listener) {
		// contains and add run under one lock so two threads cannot both register the same
		// listener.
		synchronized (listeners) {
			return (listeners.contains(listener)) ? false : listeners.add(listener);
		}
	}
	
	/**
	 * @return {@code true} if the token was cancelled
	 */
	public final boolean isCancelled() {
		return get();
	}
	
	/**
	 * Removes the given cancel listener from the list of listeners. Thread-safe.
	 * 
	 * @param listener the listener to remove
	 * @return {@code false} if the listener could not be found on the list
	 */
	public final boolean removeListener(CancelListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * Cancels the token. 
	 * 
	 * @return {@code true} if the operation succeeded; {@code false} in 
	 * case the token was already cancelled.
	 */
	public final boolean cancel() {
	    return fireListeners();
	}
}

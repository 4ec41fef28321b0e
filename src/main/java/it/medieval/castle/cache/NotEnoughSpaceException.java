/*
 * IOException for insufficient space; its toString uses the simple class name instead of the
 * qualified one.
 */
package it.medieval.castle.cache;

import java.io.IOException;

public final class NotEnoughSpaceException extends IOException {
	public NotEnoughSpaceException(String message) {
		super(message);
	}
	
	@Override
	public final String toString() {
		final String msg = getLocalizedMessage();
		return ((msg != null) ? "NotEnoughSpaceException: " + msg : 
							     "NotEnoughSpaceException");
	}
}

package it.medieval.castle.util;

/**
 * Thrown when a wrong password is supplied
 */
public final class WrongPasswordException extends Exception {

	/**
	 * Creates a new instance with the given detailed message
	 * 
	 * @param message the message
	 */
	public WrongPasswordException(String message) {
		super(message);
	}
	
	/**
	 * Creates a new instance encapsulating the given throwable
	 * inside itself
	 * 
	 * @param detail the inner exception
	 */
	public WrongPasswordException(Throwable detail) {
		super(detail);
	}
	
	@Override
	public final String toString() {
		// With the Throwable constructor the message is the cause's toString(), or null for a null
		// cause, which leaves the bare name.
		final String msg = getLocalizedMessage();
		return (msg != null) ? "WrongPasswordException: " + msg : "WrongPasswordException";
	}
}

package it.medieval.castle.util;

/**
 * An {@link Exception} which is able of carrying an integer error code
 */
public final class CodedException extends Exception {
	/**
	 * The error code
	 */
	public final int code;
		
	/**
	 * Creates and initializes a new CodedException instance
	 * 
	 * @param err the error code
	 * @param msg the message which briefly describe the error
	 */
	public CodedException(int err, String msg) {
		super(msg);
		// The code is fixed at construction; callers read the public field rather than parse the
		// message.
		this.code = err;
	}
}

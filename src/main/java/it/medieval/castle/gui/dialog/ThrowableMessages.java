/*
 * Builds readable text for a throwable and its chain of causes, using either each full toString()
 * or only each message. Each level is joined to the next by a "Reason:" header, and a null value
 * prints as "(null)".
 */
package it.medieval.castle.gui.dialog;

public final class ThrowableMessages {

	private static final String nullToPlaceholder(String value) {
		return (value != null) ? value : "(null)";
	}

	public static final String describe(Throwable throwable) {
		if (throwable == null) {
			return "(null)";
		}
		// A cause that is the throwable itself is skipped, which stops the recursion. For example,
		// A("x") caused by B("y") gives "A: x", a blank line, "Reason:" and then "B: y".
		if (throwable.getCause() != null && throwable.getCause() != throwable) {
			return new StringBuilder(nullToPlaceholder(throwable.toString())).append("\n\nReason:\n").append(describe(throwable.getCause())).toString();
		}
		return nullToPlaceholder(throwable.toString());
	}

	public static final String describeMessage(Throwable throwable) {
		if (throwable == null) {
			return "(null)";
		}
		if (throwable.getCause() != null && throwable.getCause() != throwable) {
			return new StringBuilder(nullToPlaceholder(throwable.getMessage())).append("\n\nReason:\n").append(describeMessage(throwable.getCause())).toString();
		}
		return nullToPlaceholder(throwable.getMessage());
	}
}

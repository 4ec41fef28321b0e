package it.medieval.castle.bluetooth;

/**
 * Simple string manipulation functions
 */
public final class StringTemplates {

	public static final String substitutePlaceholder(String input, int placeholder) {
		return (input != null) ? input.replaceAll("%1", Integer.toString(placeholder)) : null;
	}
	
	public static final String substitutePlaceholders(String input, int placeholder1, int placeholder2) {
		final String s1 = Integer.toString(placeholder1);
		final String s2 = Integer.toString(placeholder2);
		// %1 is replaced before %2. The digits inserted for %1 never contain '%', so the second
		// pass leaves them alone.
		return (input != null) ? input.replaceAll("%1", s1).replaceAll("%2", s2) : null;
	}
	
	public static final String substituteText(String input, String replacement) {
		return (input != null) ? input.replace("%1", replacement) : null;
	}
	
	/**
	 * @param hex the string representing a valid HEX (base-16) string
	 * @return the binary representation (where every byte comes from two hex digits of the input string)
	 */
	public static final byte[] hexToBytes(String hex) {
		if (hex != null) {
			// every byte takes two characters (plus a single-character tail for odd lengths)
			final int ll = hex.length();
			// An odd length adds one byte from the last single digit: "A1F" gives {0xA1, 0x0F}.
			final byte[] bytes = new byte[(ll >> 1) + (ll & 0x01)];
			
			for (int i = 0; i < bytes.length; i++) {
				// every byte is composed of two elements (if it not an odd-mismatched byte)
				final int limit = (i << 1);
				final String sub = hex.substring(limit, ((limit + 2) <= ll) ? (limit + 2) : ll);
				// The cast keeps the low 8 bits, so "A1" becomes -95; a non-hex pair throws
				// NumberFormatException.
				bytes[i] = (byte) Integer.parseInt(sub, 16);
			}
			
			// return the conversed array
			return bytes;
		}
		
		// the string is non-existent
		return null;
	}
}

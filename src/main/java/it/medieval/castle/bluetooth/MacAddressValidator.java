package it.medieval.castle.bluetooth;

/**
 * Checks if a particular string is a correctly formatted MAC address.
 * Note that this class does not check for any real hardware MAC address in a
 * local scenario: only the format is checked
 */
public final class MacAddressValidator {
	
	/**
	 * Tests the format of the MAC address
	 * 
	 * @param macAddress the MAC address to check
	 * @return true if it is a MAC address
	 */
	public static final boolean isValidMacAddress(String macAddress) {
		// do we have bytes enough?
		if ((macAddress != null) && (macAddress.length() == 17)) {
			// Expected form is six two-digit hex pairs joined by colons, e.g. "00:1A:2B:3C:4D:5E".
			for (int i = 0; i < 17; i++) {
				final char c = macAddress.charAt(i);
				
				// Positions 2, 5, 8, 11 and 14 must be colons; all others are hex digits of either
				// case.
				switch (i % 3) {
				case 0:
				case 1:
					// MAC address nibble is legal being not equal to -1 
					if (Character.digit(c, 16) == -1) return false;
					break;
					
				case 2:
					// MAC address nibble separator is a ':' colon character
					if (c != ':') return false;
					break;
				}	
			}
			
			// we have a valid MAC string
			return true;
		} else {
			// apparently, the MAC string is not even composed of 17 characters
			return false;
		}
	}
}

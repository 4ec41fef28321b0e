package it.medieval.castle.bluetooth;

/**
 * Represents a Bluetooth Device class descriptor
 */
public final class DeviceClass {
	private final int raw;
	
	/**
	 * Creates and initializes a new class descriptor
	 * @param initial the raw representation of the class descriptor
	 */
	public DeviceClass(int initial) {
		this.raw = initial;
	}
	
	/**
	 * @return the raw class descriptor
	 */
	public final int getRaw() {
		return raw;
	}
	
	/**
	 * @return the major class descriptor
	 */
	public final int getMajorClass() {
		// Bits 8 to 12: raw 0x5A020C gives 2.
		return (raw & 0x1F00) >>> 8;
	}
	
	/**
	 * @return the minor class descriptor
	 */
	public final int getMinorClass() {
		// Bits 2 to 7: raw 0x5A020C gives 3.
		return (raw & 0xFC) >>> 2;
	}
}

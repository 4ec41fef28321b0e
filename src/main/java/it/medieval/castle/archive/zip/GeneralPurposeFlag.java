package it.medieval.castle.archive.zip;

/**
 * General Purpose Flag wrapper entry.
 */
final class GeneralPurposeFlag {
    /**
     * Kept as an int in the range 0..0xFFFF.
     */
    private int bits = 0;

    /**
     * Creates a new general purpose flag class.
     */
    public GeneralPurposeFlag() {
        // Default constructor.
    }

    /**
     * Creates a new general purpose flag class from the given flag value.
     * @param flags the raw flag value.
     */
    public GeneralPurposeFlag(final short flags) {
        // The mask stops sign extension: (short) 0x8800 becomes 0x8800, not 0xFFFF8800.
        bits = 0xffff & flags;
    }

    /**
     * Returns the underlying value of the general purpose flag.
     *
     * @return the value.
     */
    public final short getValue() {
        // Casting back restores the same 16-bit pattern that was read.
        return (short) this.bits;
    }

    /**
     * Sets the part file encrypted flag status (bit 0).
     * @param encrypted the desired flag value.
     */
    public final void setEncrypted(final boolean encrypted)
    {
        // Each setter clears its own bit and then ORs in the new value, leaving the other bits
        // unchanged.
        this.bits = (encrypted ? 1 : 0) | (this.bits & ~1);
    }

    /**
     * Sets local header data descriptor flag status (bit 3).
     * @param enableDataDescriptor the desired flag value.
     */
    public final void setDataDescriptor(final boolean enableDataDescriptor)
    {
        this.bits = (enableDataDescriptor ? 8 : 0) | (this.bits & ~8);
    }

    /**
     * Checks if part file is encrypted.
     * @return true if encrypted.
     */
    public final boolean isEncrypted()
    {
        return (this.bits & 1) != 0;
    }

    /**
     * Gets the selected compression level (bits 1 and 2).
     * @return the level.
     */
    public final int getCompressionLevel()
    {
        // Bits 1 and 2 are shifted down to 0..3; for example, bits 0x6 give 3.
        return (this.bits & 6) >>> 1;
    }

    /**
     * Sets the UTF-8 flag for file names and comments (bit 11).
     * @param utf8 true if UTF-8 should be used as file name codepage.
     */
    public final void setUtf8(final boolean utf8)
    {
        this.bits = (utf8 ? 0x800 : 0) | (this.bits & ~0x800);
    }

    /**
     * Clears the compression level bits.
     */
    public final void clearCompressionLevel()
    {
        this.bits = this.bits & ~6;
    }

    /**
     * Returns true if partfile has a data descriptor.
     * @return true if field is present.
     */
    public final boolean hasDataDescriptor()
    {
        return (this.bits & 8) != 0;
    }

    /**
     * Checks if partfile was strongly encrypted (bit 6).
     * @return true if strong encrypted.
     */
    public final boolean isStrongEncrypted()
    {
        return (this.bits & 0x40) != 0;
    }

    /**
     * Checks if UTF-8 string is used as file-name and comment codepage.
     * @return true if using UTF-8.
     */
    public final boolean isUtf8()
    {
        return (this.bits & 0x800) != 0;
    }

    /**
     * Returns true if masked local header (bit 13).
     * @return true if header is masked.
     */
    public final boolean isMaskedLocalHeader()
    {
        return (this.bits & 0x2000) != 0;
    }
}

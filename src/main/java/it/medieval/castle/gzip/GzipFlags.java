package it.medieval.castle.gzip;

//=========================================================================================================
// Wrapper class for the Gzip flags value.
//=========================================================================================================

final class GzipFlags
{
    /**
     * Raw gzip FLG byte: bit 0 text, bit 1 header CRC16, bit 2 extra field, bit 3 name, bit 4
     * comment. The no-argument constructor starts with every bit clear.
     */
    private byte flags;

    //--------------------------------------------------------------------------

    public GzipFlags()
    {
        super();
    }

    //--------------------------------------------------------------------------

    public GzipFlags(byte flags)
    {
        super();
        this.flags = flags;
    }

    //--------------------------------------------------------------------------
    // Internal flagbit access methods.
    //--------------------------------------------------------------------------

    private final void setBit(int bit, boolean value)
    {
        // The bit is cleared first and then set only when requested, so every other bit keeps its
        // value. For example, flags 0x08 with setBit(4, true) gives 0x18, and setBit(3, false)
        // then gives 0x10.
        final int bitValue = 1 << bit;
        flags = (byte)((flags & ~bitValue) | (value ? bitValue : 0));
    }

    //--------------------------------------------------------------------------

    private final boolean getBit(int bit)
    {
        // The byte is sign-extended when widened to int, but this only changes bits 8 and up. The
        // low bits tested here are unaffected.
        return ((1 << bit) & flags) != 0;
    }

    //--------------------------------------------------------------------------
    // Get the byte with all the bit flags.
    //--------------------------------------------------------------------------

    public final byte getFlags()
    {
        return flags;
    }

    //--------------------------------------------------------------------------
    // Method used to set/reset the "filename follows" flag.
    //--------------------------------------------------------------------------

    public final void setHasName(boolean value)
    {
        // Bit 3 tells the reader that a zero-terminated name follows the fixed header.
        setBit(3, value);
    }

    //--------------------------------------------------------------------------
    // Method used to set/reset the "file comment follows" flag.
    //--------------------------------------------------------------------------

    public final void setHasComment(boolean value)
    {
        // Bit 4 tells the reader that a zero-terminated comment follows the name, if there is one.
        setBit(4, value);
    }

    //--------------------------------------------------------------------------
    // Method used to know if the data is ASCII text or binary.
    //--------------------------------------------------------------------------

    public final boolean isText()
    {
        // Only reports the flag found in the header. The data itself is not inspected.
        return getBit(0);
    }

    //--------------------------------------------------------------------------
    // Method used to know if the header has a Header CRC16
    //--------------------------------------------------------------------------

    public final boolean hasHeaderCrc()
    {
        return getBit(1);
    }

    //--------------------------------------------------------------------------
    // Method used to know if the header has a extra fixed fields.
    //--------------------------------------------------------------------------

    public final boolean hasExtra()
    {
        return getBit(2);
    }

    //--------------------------------------------------------------------------
    // Method used to know if the header has a the filename field.
    //--------------------------------------------------------------------------

    public final boolean hasName()
    {
        return getBit(3);
    }

    //--------------------------------------------------------------------------
    // Method used to know if the header has a the comment field.
    //--------------------------------------------------------------------------

    public final boolean hasComment()
    {
        return getBit(4);
    }
}

//---------------------------------------------------------------------------------------------------------
// EOF
//---------------------------------------------------------------------------------------------------------

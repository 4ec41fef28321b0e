package it.medieval.castle.gzip;

//=========================================================================================================
// Final class used to store the GZip header data.
//=========================================================================================================

final class GzipEntry
{
    protected GzipFlags flags;        // GZip entry flags.
    /**
     * Raw header byte; the converter masks it to 0-255.
     */
    protected byte compressionLevel;  // Compression level.
    protected byte operatingSystem;   // Operating system ID.
    protected String fullName;        // Full file name.
    protected String comment;         // Comment string.
    /**
     * The header stores this as unsigned Unix seconds; the reader multiplies by 1000, so a header
     * value of 2 becomes 2000 here.
     */
    protected long datetime;          // Entry datetime in milliseconds. Note: original Unix datetime is in seconds.
    protected long compressedSize;    // Compressed size in bytes.
    protected long uncompressedSize;  // Original file size in bytes.
    /**
     * Kept as a raw signed int; the converter widens it to an unsigned long.
     */
    protected int crc32;              // Original file CRC32 value.
}

//---------------------------------------------------------------------------------------------------------
// EOF
//---------------------------------------------------------------------------------------------------------

/*
 * Copies a parsed GZIP header into a FileProperties map under fixed string keys, widening signed
 * values to unsigned ones. GzipReader calls it once parsing is done, and entry.flags must be set
 * beforehand or the flag lookups throw.
 */
package it.medieval.castle.gzip;

import it.medieval.castle.archive.FileProperties;

//=========================================================================================================
// Used to convert a GzipEntry object into a FileProperties object.
//=========================================================================================================

final class GzipEntryConverter
{
    //---------------------------------------------------------------------------------------------------------
    // Convert a GzipEntry entity into a FileProperties instance.
    //---------------------------------------------------------------------------------------------------------

    static final FileProperties toMap(GzipEntry entry)
    {
        final FileProperties map = new FileProperties();
        map.put("is_file",           Boolean.TRUE);   // Gzip archive supports files only...
        map.put("is_path",           Boolean.FALSE);  // ...not directories.
        map.put("fullname",          entry.fullName);
        // True when the header carried no name, so that GzipReader took the name from the source
        // path instead.
        map.put("obtained",          !entry.flags.hasName()); // Some GZIP files hasn't the original filename.
        map.put("comment",           entry.comment);
        map.put("datetime",          entry.datetime);
        // Masking widens the signed int to its unsigned value: a stored -1 becomes 4294967295.
        map.put("crc32",             entry.crc32 & 0xFFFFFFFFL);
        map.put("compressed",        entry.compressedSize);
        map.put("uncompressed",      entry.uncompressedSize);
        // The byte is masked to 0..255 so values above 127 don't turn negative; byte -1 becomes
        // 255.
        map.put("compression_level", (int)(entry.compressionLevel & 0xFF));
        map.put("operating_system",  (int)(entry.operatingSystem & 0xFF));
        map.put("is_ascii",          entry.flags.isText());
        return map;
    }
}

//---------------------------------------------------------------------------------------------------------
// EOF
//---------------------------------------------------------------------------------------------------------

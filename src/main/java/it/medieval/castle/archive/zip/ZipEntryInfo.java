/*
 * Builds a FileProperties map describing one archive entry from its header. The 32-bit CRC and
 * size fields are widened to longs as unsigned values. The encryption level is 0 for none, 1 for
 * plain encryption, 3 when that encrypted entry uses AES, and 2 whenever the strong-encryption
 * flag is set. Without a header, only the name is recorded and the entry is reported as a path.
 */
package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.FileProperties;

final class ZipEntryInfo
{
    static final FileProperties describeEntry(final String entryName, final boolean isDirectory, final FileHeader header)
    {
        final FileProperties props;

        props = new FileProperties();

        if (header != null)
        {
            // Starts at 1, so an entry that is encrypted but not AES keeps level 1.
            int level=1;
            
            props.put("is_file", (isDirectory == false));
            props.put("is_path", isDirectory);

                 // The last branch catches every case with the strong flag set, whatever the plain
                 // encrypted flag says.
                 if (header.flags.isEncrypted() == false && header.flags.isStrongEncrypted() == false) level = 0;
            else if (header.flags.isEncrypted() == true  && header.flags.isStrongEncrypted() == false) {if (header.isAesEncrypted()) level = 3;}
            else                                                                                              level = 2;
            
            props.put("fullname"          , header.fileName                                                      );
            props.put("comment"           , header.fileComment                                                   );
            props.put("require_password"  , header.flags.isEncrypted()                                    );
            // Becomes 0 when both DOS fields are zero.
            props.put("datetime"          , DosDateTime.toJavaTime(header.lastModDate, header.lastModTime)       );
            // Unsigned widening: a CRC stored as int -1 becomes 4294967295.
            props.put("crc32"             , (long) (header.crc & 0xFFFFFFFFL)                                    );
            props.put("compressed"        , (long) (header.compressedSize & 0xFFFFFFFFL)                         );
            props.put("uncompressed"      , (long) (header.uncompressedSize & 0xFFFFFFFFL)                       );
            props.put("version_needed"    , header.versionNeeded                                                 );
            props.put("encryption_level"  , level                                                                );
            props.put("compression_level" , header.flags.getCompressionLevel()                                   );
            props.put("compression_method", header.compressionMethod                                             );
            // aesExtra is read only for level-3 entries; every other entry gets 0.
            props.put("aes_version"       , ((level == 3) ? header.aesExtra.version : 0)                         );
        }
        else
        {
            // With no header, the entry is a path regardless of the isDirectory argument.
            props.put("is_file"  , Boolean.FALSE);
            props.put("is_path"  , Boolean.TRUE );
            props.put("fullname" , entryName    );
        }

        return props;
    }
}

/*
 * Converts a parsed tar header into a FileProperties key/value map. Without a header it yields a
 * bare directory entry that carries only the given name.
 */
package it.medieval.castle.tar;

import it.medieval.castle.archive.FileProperties;

final class EntryMapper {
 // Mapping TarHeader class to a FileProperties class
 static final FileProperties toEntryMap(String entryName, TarHeader header, boolean isPath) {
  FileProperties props = new FileProperties();

  if (header != null) {
   props.put("is_path", isPath);
   props.put("is_file", !isPath);
   props.put("fullname", header.name);
   props.put("datetime", header.mtime);
   // compressed gets the size rounded up to 512-byte blocks, and uncompressed gets the real size,
   // which differs from the stored size for sparse entries.
   props.put("compressed", header.paddedSize);
   props.put("uncompressed", header.realSize);
   props.put("file_mode", header.mode);
   props.put("uid_int", header.uid);
   props.put("gid_int", header.gid);
   props.put("uid_str", header.userName);
   props.put("gid_str", header.groupName);
  } else {
   props.put("is_file",   Boolean.FALSE);
   props.put("is_path",   Boolean.TRUE);
   props.put("fullname",  entryName); 
  }

  return(props);
 }
}

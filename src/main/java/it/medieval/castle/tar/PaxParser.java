/*
 * Reads and writes POSIX pax extended-header records ("length key=value\n") and GNU sparse maps
 * for tar entries. parse turns a pax block into a TarHeader holding only the keys it found. merge
 * then overlays that header's non-default fields onto another header. processSparseVersion1 reads
 * a newline-separated sparse map from the stream and moves its bytes from the data sizes into
 * headerSize. buildPaxHeader produces the path/size/mtime records that TarHeader.writeTo emits
 * ahead of an entry whose name ustar cannot hold.
 */
package it.medieval.castle.tar;

import it.medieval.castle.archive.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class PaxParser {
 // Writes a PaxHeader record from an integer value
 private static final int writePaxRecord(ByteArrayOutputStream buffer, String name, long value) throws IOException {
  return writePaxRecord(buffer, name, Long.toString(value));
 }

 // Writes a PaxHeader record
 private static final int writePaxRecord(ByteArrayOutputStream buffer, String name, String value) throws IOException {
  // A null name or value writes nothing and reports length 0.
  if (name == null || value == null)
   return(0);

  byte[] nameData = name.getBytes("UTF-8");
  byte[] valueData = value.getBytes("UTF-8");
  int    totalLen;
  int    curLen;

  // The 3 covers the space, '=' and newline. For "size"/"1024": 4+4+3=11, 11 plus its 2 digits
  // gives 13, which has 2 digits, so curLen is 13 and the record is "13 size=1024\n". At 98 the
  // sum reaches 100, which has 3 digits, so curLen becomes 101.
  totalLen = (nameData.length + valueData.length + 3);
  // The record length also counts the digits of the length field itself
  curLen = totalLen + Integer.toString(Integer.toString(totalLen).length() + totalLen).length();
 
  // Write the data 
  buffer.write(Integer.toString(curLen).getBytes("UTF-8"));
  buffer.write((int)' ');
  buffer.write(nameData);
  buffer.write((int)'=');
  buffer.write(valueData);
  buffer.write((int)'\n');
  
  return(curLen);
 } 

 // Processes sparse blocks - version 1.0
 public static final long processSparseVersion1(InputStream in, TarHeader header) throws IOException {
  Vector sparseBlocks = header.sparseBlocks;
  long count, temp2, temp3, blockBytes, paddingBytes;

  // Reset the counter
  header.readCount = 0;
  // An existing vector is reused, so these blocks are appended after any the header already holds.
  if (sparseBlocks == null) {
   sparseBlocks = new Vector();
   header.sparseBlocks = sparseBlocks;
  }

  // Read sparse blocks
  for(count = readNumber(in, header); (--count) >= 0; ) {
   // Each map entry is an offset line followed by a size line. A pair with either value negative
   // is dropped.
   temp2 = readNumber(in, header);
   temp3 = readNumber(in, header);
   
   if (temp2 < 0 || temp3 < 0)
    continue;

   sparseBlocks.addElement(new SparseBlock(temp2, temp3));
  }
  
  // Skip unused bytes if needed
  blockBytes = TarBlocks.roundUpToBlock(header.readCount);
  paddingBytes = blockBytes - header.readCount;   
  if (paddingBytes > 0) {
   if (!StreamUtils.skipFully(null, in, paddingBytes, new byte[512]))
    throw new IOException("PaxParser->processSparseVersion1) Can't skip unused data of the PAX 'sparse' header, version 1.0.");
  }

  // Modify header sizes
  header.paddedSize -= blockBytes;
  // The map's blocks are taken out of the stored sizes and added to headerSize, so those sizes
  // then cover only the chunk data after the map.
  header.archivedSize -= blockBytes;
  header.headerSize += blockBytes;
  
  header.readCount = 0;
  // Returns how many stream bytes the map occupied.
  return(blockBytes);
 } 

 // Parses PAX extended header data
 public static final TarHeader parse(InputStream in, long paxLength, long totalRealSize) throws IOException {
  TarHeader header     = new TarHeader();

  // The records are buffered in one byte array, so the length must fit in an int.
  if (paxLength < 0 || paxLength > Integer.MAX_VALUE)
   throw new IOException("PaxParser->parse) Invalid PAX extended header length.");

  int       paxLength1 = (int)paxLength;
  byte[]    data;
  Vector    sparseBlocks = new Vector();
  String    key, value;
  int       sp, eq, i, end;
  long      len, sparseSizeBytes, sparseOffsetBytes;
  int       sparseMask;

  // Read pax data
  data = readBytes(in, paxLength1);
  // readBytes stops early at end of stream, so a short result means the header was truncated.
  if (data.length != paxLength)
   throw new IOException("PaxParser->parse) Can't read PAX extended header data.");

  // Skip unused data
  sparseSizeBytes = totalRealSize - paxLength;
  // Any bytes past the records, up to totalRealSize, are skipped so the stream sits after the
  // whole block.
  if (sparseSizeBytes > 0 && !StreamUtils.skipFully(null, in, sparseSizeBytes, new byte[512]))
   throw new IOException("PaxParser->parse) Can't skip unused data of the PAX extended header.");

  sp = 0;
  sparseMask = 0;
  // -1 marks an offset or numbytes value not yet seen. sparseSizeBytes is reused here after the
  // skip above.
  sparseOffsetBytes = sparseSizeBytes = -1;
  // Each pass parses one record starting at sp, first scanning for the space that ends the decimal
  // length.
  while(true) {
   for(i=sp; ; i++) {
    if (data[i] == ' ')
     break;

    if (i+1 >= paxLength1)
     throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'length' number.");
   }

   len = Long.parseLong(new String(data, sp, i-sp, "UTF-8"));

   for(eq=(i+1); ; eq++) {
    if (data[eq] == '=')
     break;

    if (eq+1 >= paxLength1)
     throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'key' string.");
   }

   // The key lies between the space and the first '='. The value runs up to the newline, so a
   // value may itself contain '='.
   key = new String(data, i+1, eq-(i+1), "UTF-8").trim();

   for(end=(eq+1); ; end++) {
    if (data[end] == '\n')
     break;

    if (end+1 >= paxLength1)
     throw new IOException("PaxParser->parse) Invalid PAX extended header data: can't parse 'value' string.");
   }
  
   // Get value
   value = new String(data, eq+1, end-(eq+1), "UTF-8").trim();
  
   end++;
   // The declared length must equal the bytes from sp through the newline. For example, "13
   // size=1024\n" spans exactly 13 bytes.
   if ((end-sp) != (int)len)
    throw new IOException("PaxParser->parse) Parsed PAX entry could be corrupted.");

   // Parse the key/value pair
   if ("mtime".equals(key))
    header.mtime = (long)(Double.parseDouble(value) * 1000); // Seconds, with an optional fraction.
   // Keys are tested independently, so a key that repeats later overwrites the earlier value.
   if ("uname".equals(key))
    header.userName = value;
   if ("gname".equals(key))
    header.groupName = value;
   if ("uid".equals(key))
    header.uid = Long.parseLong(value);
   if ("gid".equals(key))
    header.gid = Long.parseLong(value);
   if ("path".equals(key))
    header.name = value;
   if ("size".equals(key))
    header.archivedSize = Long.parseLong(value);
   if ("GNU.sparse.name".equals(key))
    header.name = value;
   // Both GNU.sparse.size and GNU.sparse.realsize set the expanded size, and the later one wins.
   if ("GNU.sparse.size".equals(key))
    header.realSize = Long.parseLong(value);
   if ("GNU.sparse.realsize".equals(key))
    header.realSize = Long.parseLong(value);
   if ("GNU.sparse.map".equals(key))
    parseSparseMap(sparseBlocks, value);
   // The major and minor keys each set one bit. Only both together (mask 3) mark the header as
   // sparse, and only when no inline map produced blocks.
   if ("GNU.sparse.major".equals(key))
    sparseMask |= 0x02;
   if ("GNU.sparse.minor".equals(key))
    sparseMask |= 0x01;
   // Offset and numbytes pair up in either order. Example: offset=0 then numbytes=512 adds block
   // (0,512), and both values reset to -1 for the next pair.
   if ("GNU.sparse.offset".equals(key) || "GNU.sparse.numbytes".equals(key)) {
    if ("GNU.sparse.offset".equals(key))
     sparseOffsetBytes = Long.parseLong(value);
    else sparseSizeBytes = Long.parseLong(value);

    if (sparseOffsetBytes != -1 && sparseSizeBytes != -1) {
     sparseBlocks.addElement(new SparseBlock(sparseOffsetBytes, sparseSizeBytes));
     sparseOffsetBytes = sparseSizeBytes = -1;
    }
   }

   // Once the last record is consumed, collected blocks take priority over the sparse flag.
   if (end >= data.length) {
    if (!sparseBlocks.isEmpty())
     header.sparseBlocks = sparseBlocks;
    else if (sparseMask == 0x03)
     header.sparse = true;

    return(header);
   }

   sp = end;
  }
 }

 // Merges non-null entries
 public static final void merge(TarHeader mergeInto, TarHeader src) {
  // Zero, null and false count as unset in src, so they never overwrite mergeInto. A real uid of
  // 0, for example, is not copied.
  if (src.mtime != 0)
   mergeInto.mtime = src.mtime;
  
  if (src.userName != null)
   mergeInto.userName = src.userName;
  
  if (src.groupName != null)
   mergeInto.groupName = src.groupName;
  
  if (src.uid != 0)
   mergeInto.uid = src.uid;
  
  if (src.gid != 0)
   mergeInto.gid = src.gid;
  
  if (src.name != null)
   mergeInto.name = src.name;

  if (src.archivedSize != 0)
   mergeInto.archivedSize = src.archivedSize;
  
  if (src.realSize != 0)
   mergeInto.realSize = src.realSize;

  if (src.sparseBlocks != null)
   mergeInto.sparseBlocks = src.sparseBlocks;

  if (src.sparse)
   mergeInto.sparse = true;
 }
 
 // Parses a GNU sparse map
 private static final void parseSparseMap(Vector sparseBlocks, String sparseMap) {
  // The map alternates offset,size separated by commas. "0,512,1024,100" yields (0,512) and
  // (1024,100): the final size has no trailing comma and runs to the end of the string.
  int offset = 0;
  int i;
  long off, size;
 
  while(true) {
   // Read offset
   i = sparseMap.indexOf(',', offset);
   // The loop ends when no comma follows the current position, so a lone trailing number is
   // ignored.
   if (i == -1)
    break;
    
   // Read offset and record size
   off = Long.parseLong(sparseMap.substring(offset, i).trim());
   offset = i+1;

   // Check if we can read the size
   i = sparseMap.indexOf(',', offset);
   if (i == -1 && off >= 0)
    i = sparseMap.length();

   size = Long.parseLong(sparseMap.substring(offset, i).trim());
   offset = i+1;
   
   // Pairs with a negative offset or size are parsed but not stored.
   if (off >= 0 && size >= 0)
    sparseBlocks.addElement(new SparseBlock(off, size));
  }
 }

 // Builds a PAX header record 
 public static final byte[] buildPaxHeader(String varValue, long size, long lastMod) throws IOException {
  // A null path adds no record. mtime is written in whole seconds, so milliseconds are dropped.
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  writePaxRecord(buffer, "path", varValue); 
  writePaxRecord(buffer, "size", size);
  writePaxRecord(buffer, "mtime", lastMod / 1000);

  return(buffer.toByteArray());
 }

 // Reads up to length bytes from the stream, growing the buffer as data arrives
 private static final byte[] readBytes(InputStream in, int length) throws IOException {
  // Initial capacity is capped at 8192, so a large declared length only costs memory as bytes
  // actually arrive. Fewer bytes are returned if the stream ends.
  ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
  byte[] chunk = new byte[8192];
  int n;

  while(out.size() < length) {
   n = in.read(chunk, 0, Math.min(chunk.length, length - out.size()));
   if (n < 0)
    break;

   out.write(chunk, 0, n);
  }

  return(out.toByteArray());
 }

 // Reads a number from the stream
 private static final long readNumber(InputStream in, TarHeader headerBlock) throws IOException {
  StringBuilder val = new StringBuilder();
  int b;

  while(true) {
   // The count is incremented before each read, so the newline or NUL terminator is included in
   // readCount and the sparse map's padding is computed from the exact bytes consumed.
   headerBlock.readCount += 1;
   b = in.read();

   if (b == '\n' || b == 0)
    break;
    
   if (b == -1)
    throw new IOException("PaxParser->numberSparseVersion1) Unexpected end of stream reached.");

   // Each byte becomes one char. Empty or non-numeric text makes parseLong throw
   // NumberFormatException.
   val.append((char)b);
  }
  
  return(Long.parseLong(val.toString().trim()));
 }
}

package it.medieval.castle.tar;

import it.medieval.castle.archive.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

final class TarHeader {
 protected String name, userName, groupName;
 protected char   typeFlag;
 protected long   archivedSize, paddedSize, mode, uid, gid, mtime, realSize, readCount;
 protected int    headerSize;
 protected boolean sparse;
 protected Vector sparseBlocks;

 // Static functions
 private static final long parseOctal(byte[] buffer, int offset, int length) throws UnsupportedEncodingException {
  return parseOctal(buffer, offset, length, 0);
 };

 private static final long parseOctal(byte[] buffer, int offset, int length, long defaultValue) throws UnsupportedEncodingException {
  byte[] data = copyBytes(buffer, offset, length);
  int s = 0, e = length-1;

  // GNU base-256 binary encoding
  if ((data[0] & 0x80) != 0) {
   long v = (long)((byte)(data[0] << 1) >> 1);
   for(int i=1; i<length; i++)
    v = (v << 8) | (long)(data[i] & 0xFF);
   return(v);
  }

  // Find the start and end offsets
  while(s < length) {
   if (data[s] != 0 && data[s] != '0' && data[s] != ' ')
    break;

   s++;
  }

  while(e >= s) {
   if (data[e] != 0 && data[e] != ' ')
    break;

   e--;
  }

  if (e >= s)
   defaultValue = Long.parseLong(new String(data, s, (e-s)+1, "ISO-8859-1"), 8);

  return(defaultValue);
 }

 // Loads tar header from the input stream
 public static final TarHeader read(InputStream in) throws IOException {
  byte[] buffer = new byte[512];
  long size, sum2, sum;
  boolean isEmpty;

  // Read the header block data
  size = StreamUtils.readBlock(null, in, buffer, buffer.length);
  if (size <= 0)
   return(null);

  if (size != 512)
   throw new IOException("FileHeader->load) Not enough bytes available to load a new FileHeader record.");

  // Both an unsigned and a signed checksum are computed, either one is accepted
  sum2 = sum = 0;
  isEmpty = true;

  for(int i=0; i<512; i++) {
   isEmpty = (buffer[i] != 0) ? false : isEmpty;

   if (i >= 148 && i < 156) {
    sum2 += (long)0x20; 
    sum  += (long)0x20;
   } else {
    sum2 += (long)(buffer[i] & 0xFF);
    sum  += (long)(buffer[i]);
   }
  }
 
  // When we found an header block filled with nulls, we are at 
  // end of archive
  if (isEmpty)
   return(null);

  // Does the checksum match ?
  if ( (long)parseOctal(buffer, 148, 8) != sum2 && (long)parseOctal(buffer, 148, 8) != sum )
   throw new IOException("FileHeader->load) Invalid checksum for the readen FileHeader data!");
  
  // Parse header data
  String name = readString(buffer, 0, 100);
  long   mode = parseOctal(buffer, 100, 8);
  long   uid  = parseOctal(buffer, 108, 8);
  long   gid  = parseOctal(buffer, 116, 8);
  long   size2 = parseOctal(buffer, 124, 12);
  long   mtime = parseOctal(buffer, 136, 12);
  char   typeFlag = (char)(buffer[156] & 0xFF);
  String magic = readString(buffer, 257, 6);
  String userName = null;
  String groupName = null;
  long   realSize = 0;
  Vector sparseBlocks = new Vector();
  int    headerSize = 512;

  // Extract extra data for USTAR formatted archives
  if (magic != null && magic.equals("ustar")) {
   userName  = readString(buffer, 265, 32);
   groupName = readString(buffer, 297, 32);
   
   // Now lets check extended name
   String prefix = readString(buffer, 345, 155);
   boolean canUsePrefix = false;

   if (prefix != null) {
    canUsePrefix = true;
    for(int i=345+prefix.length(); i<512; i++) {
     if (buffer[i] != 0) {
      canUsePrefix = false;
      break;
     }
    }

    if (canUsePrefix) {
     name = prefix + '/' + (name == null ? "" : name);
    }
   }
  
   if (!canUsePrefix) {
    // GNU extension: real size and sparse records
    realSize = parseOctal(buffer, 483, 12);

    // Read the sparse information
    readSparseBlocks(sparseBlocks, buffer, 386, 4);
  
    // Now check if there are other GNU Sparse headers blocks to be read
    if (buffer[482] == 1) {
     while(true) {
      if (StreamUtils.readBlock(null, in, buffer, buffer.length) != 512)
       throw new IOException("FileHeader->load) Not enough bytes available to load a new FileHeader record, containing GNU 'sparse' records.");

      headerSize += 512;
      readSparseBlocks(sparseBlocks, buffer, 0, 21);
      if (buffer[504] != 1)
       break;
     }
    }
   }
  }  

  if (typeFlag == 0)
   typeFlag = '0';
 
  // Create a new file header and store the readen data in it
  TarHeader header = new TarHeader();

  header.typeFlag     = typeFlag;
  header.headerSize   = headerSize;
  header.name         = name;
  header.mode         = mode;
  header.archivedSize = size2;
  header.paddedSize   = TarBlocks.roundUpToBlock(size2);
  header.realSize     = (realSize > 0) ? realSize : size2;
  header.mtime        = mtime*1000;
  header.uid          = uid;
  header.gid          = gid;
  header.userName     = userName;
  header.groupName    = groupName;
  if (!sparseBlocks.isEmpty())
   header.sparseBlocks = sparseBlocks;

  return(header);
 }


 // Builds a tar header
 private static final void writeOctal(long value, byte[] data, int offset, int length) throws UnsupportedEncodingException {
  String res = Long.toString(value, 8);
  int zeros = (length-1) - res.length();

  // Prepend any needed zeros
  for(int i=0; i<zeros; i++)
   res = '0' + res;
  
  writeString(res, data, offset, length-1);
 }

 
 private static final void writeString(String value, byte[] data, int offset, int length) throws UnsupportedEncodingException {
  if (value != null) {
   byte[] temp = value.getBytes("ISO-8859-1");

   System.arraycopy(temp, 0, data, offset, Math.min(length, temp.length));
  }
 } 

 private static final void readSparseBlocks(Vector sparseBlocks, byte[] buffer, int offset, int count) throws UnsupportedEncodingException {
  long a, b;

  while(--count >= 0) {
   a = parseOctal(buffer, offset, 12, -1);
   b = parseOctal(buffer, offset+12, 12, -1);
   offset += 24;

   if (a == -1 && b == -1)
    break;

   if (a == -1)
    a = 0;

   if (b == -1)
    b = 0;

   sparseBlocks.addElement(new SparseBlock(a, b));
  }
 }
  
 // Builds a tar file header with native tar format
 private static final byte[] buildHeader(TarHeader header, String prefix, String name) throws UnsupportedEncodingException {
  byte[] buffer = new byte[512];
  long   sum    = 0;

  writeString(name, buffer, 0, 100);
  writeOctal(header.mode, buffer, 100, 8);
  writeOctal(header.uid, buffer, 108, 8);
  writeOctal(header.gid, buffer, 116, 8);
  if (header.archivedSize > 077777777777L) {
   // GNU base-256 binary encoding for sizes not fitting in 11 octal digits
   for(int i=0; i<8; i++)
    buffer[135-i] = (byte)(header.archivedSize >>> (8*i));
   buffer[124] = (byte)0x80;
  } else writeOctal(header.archivedSize, buffer, 124, 12);
  writeOctal(header.mtime / 1000, buffer, 136, 12);
  buffer[156] = (byte)(header.typeFlag);
  writeString("ustar", buffer, 257, 6);
  buffer[263] = (byte)('0');
  buffer[264] = (byte)('0');
  writeString(header.userName, buffer, 265, 32);
  writeString(header.groupName, buffer, 297, 32);
  writeOctal(0, buffer, 329, 8);
  writeOctal(0, buffer, 337, 8);
  writeString(prefix, buffer, 345, 155);

  for(int i=0; i<512; i++) {
   if (i >= 148 && i < 156)
    sum += (long)0x20; 
   else sum += (long)(buffer[i] & 0xFF);
  }

  writeOctal(sum, buffer, 148, 7);
  buffer[155] = (byte)(0x20);

  return(buffer);
 }

 private static final String readString(byte[] data, int offset, int length) throws UnsupportedEncodingException {
  data = copyBytes(data, offset, length);
  String result;
  int i = 0;

  while(data[i] != 0) {
   i++;
   if (i >= length)
    break;
  }

  result = (i > 0) ? (new String(data, 0, i, "ISO-8859-1").trim()) : null;
  return((result != null) ? result : null);
 }

 // Copy data bytes
 private static final byte[] copyBytes(byte[] data, int offset, int length) {
  byte[] data2 = new byte[length];

  System.arraycopy(data, offset, data2, 0, length);
  return(data2);
 }

 // Writes information for the current entry
 public final void writeTo(OutputStream out, int count) throws IOException {
  String prefix = null;
  String name   = null;
  byte[] data;
  String paxName;
  char   oldTypeFlag;
  long   oldArchivedSize;
  boolean usePaxFormat = false;

  // Check if we are able to represent the name in ISO-8859-1
  if (!(this.name == null || this.name.equals(new String(this.name.getBytes("ISO-8859-1"), "ISO-8859-1"))) || this.name.length() > 255)
   usePaxFormat = true;
  
  // If the name is too long, try splitting it into the UStar prefix
  if (!usePaxFormat) {
   if (this.name.length() > 100) {
    int idx = this.name.lastIndexOf('/', 155);

    if (idx != -1) {
     name = this.name.substring(idx+1);
     if (name.length() <= 100)
      prefix = this.name.substring(0, idx);
     else {
      name = null;
      usePaxFormat = true;
     }
    } else usePaxFormat = true;
   } else name = this.name;
  }

  // Try using PaxHeader
  if (usePaxFormat) {
   data = PaxParser.buildPaxHeader(this.name, this.archivedSize, this.mtime); 
   name = "placeholder_" + Integer.toString(Math.abs(new Random().nextInt()));
   paxName = "./PaxHeaders." + Integer.toString(count) + "/" + name;

   // Now try to write the PaxHeader name, we must use a name less than 100 chars
   oldTypeFlag = this.typeFlag;
   oldArchivedSize = this.archivedSize;
   this.typeFlag = 'x';
   this.archivedSize = data.length;
   out.write(buildHeader(this, null, paxName));
   out.write(data);

   // Add a block padding, if needed
   if ((data.length & 0x1FF) != 0) {
    int padding = 512 - (data.length & 0x1FF);
    if (padding > 0 && padding < 512)
     out.write(new byte[padding]);
   }
   
   // Restore info
   this.typeFlag = oldTypeFlag;
   this.archivedSize = oldArchivedSize;
  }

  // Write the final data
  out.write(buildHeader(this, prefix, name));
 }
}

/*
 * Reads a ZIP archive. extractEntry loads the end-of-central-directory record and the central
 * directory, which the listing and lookup methods then query by name or path prefix. openEntry
 * returns to an entry's local header in the right part, strips and checks the AES or traditional
 * encryption header, and chains decryption and then a size limiter or raw inflater over the data.
 * endRecord and directory are the only state; until extractEntry succeeds, or after invalidate,
 * openEntry, the listings and getFileProperties return null or an empty list.
 */
package it.medieval.castle.archive.zip;

import it.medieval.castle.util.CancelToken;
import it.medieval.castle.util.MediaUtils;
import it.medieval.castle.util.WrongPasswordException;
import it.medieval.castle.archive.ArchiveEntry;
import it.medieval.castle.archive.ArchiveHandler;
import it.medieval.castle.archive.FileProperties;
import it.medieval.castle.archive.RawInflaterStream;
import it.medieval.castle.archive.StreamUtils;
import it.medieval.castle.stream.DelegatingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;
import java.util.zip.DataFormatException;

public final class ZipReader implements ArchiveHandler
{
	private EndOfCentralDirectory endRecord;
	private CentralDirectory      directory;
	
	/**
	 * Returns null for a missing header or name; a name ending in '/' is described as a directory.
	 */
	private static final FileProperties toEntry(FileHeader fileHeader)
	{
		FileProperties entry = null;
		
		if (fileHeader != null)
		{
			String fileName = fileHeader.fileName;
			if (fileName != null)
				entry = ZipEntryInfo.describeEntry(fileName, fileName.endsWith("/"), fileHeader);
		}
		
		return entry;
	}
	
	@Override
	public final int getEntryIndex(String pattern)
	{
		// Counts distinct names under the stripped prefix. With a wildcard every longer path
		// counts; otherwise only the first path segment after the prefix counts. Example: the
		// prefix "docs/" with "docs/a.txt", "docs/sub/b.txt" and "docs/sub/c.txt" gives "a.txt"
		// and "sub", so 2.
		boolean isList = StreamUtils.isWildcard(pattern);
		String entryName = StreamUtils.stripWildcard(pattern);
		
		int nameLen = entryName.length();
		
		Enumeration entries = directory.entries.elements();
		FileHeader entry;
		
		HashSet entryNames = new HashSet();
		String entryPath;
		
		int pos, len;
		
		while (entries.hasMoreElements())
		{
			entry = (FileHeader) entries.nextElement();
			if (!((entryPath = entry.fileName) == null) && entryPath.startsWith(entryName))
			{
				len = entryPath.length();
				// Without a wildcard, the second half of the condition runs only when a '/'
				// follows the prefix, and it cuts len down to that slash, so a nested path is
				// reduced to its first segment.
				if (isList)
				{
					if (len > nameLen)
						entryNames.add(entryPath.substring(nameLen));
				}
				else if ((nameLen < len) && (((pos = entryPath.indexOf('/', nameLen)) == -1) || ((len = pos) != -1)))
					entryNames.add(entryPath.substring(nameLen, len));
			}
		}
		
		return entryNames.size();
	}
	
	@Override
	public final InputStream openEntry(ArchiveEntry archiveEntry, String entryPath, String password) throws WrongPasswordException, IOException, DataFormatException
	{
		InputStream inputStream = null;
		
		if (directory == null)
			return null;
		
		// Get the entry details from the directory
		FileHeader fileHeader = (FileHeader) directory.entriesByName.get(entryPath);
		
		if (fileHeader == null)
			throw new DataFormatException("ZipReader->openInputStream) Given item name not found in the archive!");
		
		// Entries without any data give no stream
		if (fileHeader.flags.hasDataDescriptor() || (fileHeader.compressedSize > 0) || (fileHeader.uncompressedSize > 0))
		{
			// This implementation supports only STORE and DEFLATE
			if ((fileHeader.compressionMethod == 0) || (fileHeader.compressionMethod == 8))
			{
				// ZIP10 and ZIP20
				if (fileHeader.isAesEncrypted() || ((fileHeader.versionNeeded & 0xff) <= 20))
				{
					// Strong encryption is not supported
					if (fileHeader.flags.isStrongEncrypted() || fileHeader.flags.isMaskedLocalHeader())
						throw new DataFormatException("ZipReader->openInputStream) Strong encryption is currently not supported by this ZIP implementation (file \"" + fileHeader.fileName + "\").");
					
					// Disk numbers only matter for split archives: there, an entry may not start
					// past the central directory's disk or the last disk.
					if ((endRecord.diskNumber > 0) && ((fileHeader.diskNumberStart > endRecord.centralDirDisk) || (fileHeader.diskNumberStart > endRecord.diskNumber)))
						throw new DataFormatException("ZipReader->openInputStream) Wrong disk number start specified in the FileHeader (file \"" + fileHeader.fileName + "\").");
					
					// Move to the start of the file (header) and read back the header
					InputStream input = archiveEntry.openPart(fileHeader.diskNumberStart);
					LocalFileHeader localFileHeader;
					try
					{
						// A header offset of 0 needs no skip. Otherwise a short skip means the
						// offset lies past the available data, which the else branch reports as an
						// IOException.
						if ((fileHeader.headerOffset <= 0) || (input.skip(fileHeader.headerOffset) >= fileHeader.headerOffset))
						{
							// The reads that follow assume the stream now stands at the entry's
							// stored data.
							localFileHeader = LocalFileHeader.read(input, fileHeader);	
							
							// Preparing input stream (chain decipher to the original input stream)
							if (fileHeader.flags.isEncrypted())
							{
								// Encrypted file and user specified an invalid or empty password
								if ((password == null) || (password.length() == 0))
									throw new DataFormatException("ZipReader->openInputStream) File \"" + fileHeader.fileName + "\" is encrypted, therefore, require a password.");
								
								if (fileHeader.isAesEncrypted())
								{
									// The archive entry's flags value is used as the decrypted
									// stream's buffer size.
									int level                 = archiveEntry.getFlags();
									int saltLenght            = fileHeader.aesExtra.saltSize;
									               
									if (saltLenght <= 0)
										throw new DataFormatException("ZipReader->initAESDecryption) Invalid salt value size (" + Integer.toString(saltLenght) + ").");
									
									int verifierLen           = AesDecoder.VERIFIER_SIZE;
									int headerLen             = saltLenght + verifierLen;               // We need to remove the salt and verifier field
									int authCodeLen           = AesDecoder.ENTRY_DIGEST_AUTHLEN;        // We need to remove the authentication code (at the tail)
									// Example: AES-256 has a 16-byte salt, so 16 + 2 + 10 = 28
									// bytes are not ciphertext; a compressed size of 1000 leaves
									// 972 bytes to decrypt.
									int totalHeaderLen        = headerLen + authCodeLen;
									
									int compressedSize;
									
									// Both branches end with the central directory's size, since
									// the local value is taken only when it equals that size.
									if ((localFileHeader.compressedSize > 0) && (localFileHeader.compressedSize == fileHeader.compressedSize))
										compressedSize = localFileHeader.compressedSize;
									else
										compressedSize = fileHeader.compressedSize;
									
									if (compressedSize < totalHeaderLen)
										throw new IOException("ZipReader->initAESDecryption) Compressed data of the encrypted file is too small.");
									
									byte[] salt = new byte[saltLenght];
									byte[] verifier = new byte[verifierLen];
									
									StreamUtils.readBlock(null, input, salt, salt.length);
									StreamUtils.readBlock(null, input, verifier, verifier.length);
									
									// The key size comes from the local header's AES field, while
									// the salt size above came from the central directory's.
									AesDecoder decoder = new AesDecoder(localFileHeader.aesExtra.keySize);
									// Throws WrongPasswordException when the derived verifier
									// differs; the catch below then closes the part stream.
									decoder.initDecryption(password, salt, verifier);
									
									input = new AesInputStream(
												input,                     // Original input stream
												decoder,                   // AES file decoder
												compressedSize - totalHeaderLen,
												level                      // Buffer size
												);
								}
								else
								{	
									int compressedSize;
									
									if ((localFileHeader.compressedSize > 0) && (localFileHeader.compressedSize == fileHeader.compressedSize))
										compressedSize = localFileHeader.compressedSize;
									else
										compressedSize = fileHeader.compressedSize;
									
									// The traditional scheme puts 12 encryption header bytes in
									// front of the data, so smaller data cannot hold a valid
									// entry.
									if (compressedSize < 12)
										throw new IOException("ZipReader->initSimpleDecryption) Compressed data of the encrypted file is too small.");
									
									byte[] encHeader = new byte[12];
									StreamUtils.readBlock(null, input, encHeader, encHeader.length);
									
									// Password bytes use Windows-1252, the same encoding the
									// writer uses for its cipher.
									ZipCipher encoder = new ZipCipher(password.getBytes("Windows-1252"), encHeader);
									
									byte checkByte = encHeader[11];
									
									/* Checking password: with a data descriptor the check byte is the high order byte
									of the DOS time field, otherwise it is the high order byte of the CRC. */
									boolean passwordFlag = false;
									if (localFileHeader.flags.hasDataDescriptor())
										passwordFlag = (((byte) (localFileHeader.lastModTime >>> 8)) == checkByte);
									else
										passwordFlag = (((byte) (localFileHeader.crc >>> 24)) == checkByte);
									
									if (!passwordFlag)
										throw new WrongPasswordException("ZipReader->initSimpleDecryption) Given password is not valid!");
									
									input = new DecryptingInputStream(
												input,
												encoder
												);
								}
							}
						}
						else
							throw new IOException("ZipReader->openInputStream) Can't move to requested ZIP file entry.");
					}
					catch (WrongPasswordException exception2)
					{
						// On these three exception types the part stream is closed before
						// rethrowing, since no stream reaches the caller.
						MediaUtils.closeStream(input);
						throw exception2;
					}
					catch (DataFormatException exception2)
					{
						MediaUtils.closeStream(input);
						throw exception2;
					}
					catch (IOException exception2)
					{
						MediaUtils.closeStream(input);
						throw exception2;
					}
					
					// Preparing input stream (chain decompressor to the input stream)
					switch (fileHeader.compressionMethod)
					{
					// No compression
					case 0:
						// The length comes from the central size when it and the local size are
						// both positive and equal. Otherwise it is the local size when positive
						// and no data descriptor follows, else a positive central size, else -1.
						// Example: central 500 and local 0 with a data descriptor gives 500.
						inputStream = new LimitedInputStream(input,
							(	(fileHeader.uncompressedSize > 0) &&
								(localFileHeader.uncompressedSize > 0) &&
								(fileHeader.uncompressedSize == localFileHeader.uncompressedSize)) ? fileHeader.uncompressedSize : (
									(localFileHeader.uncompressedSize > 0) && !localFileHeader.flags.hasDataDescriptor()) ? localFileHeader.uncompressedSize : (
											fileHeader.uncompressedSize > 0) ? fileHeader.uncompressedSize : -1);
						break;
					// Deflate (raw data, no zlib wrapper)
					case 8:
						// Raw deflate with no zlib wrapper, matching the writer's output.
						inputStream = new DelegatingInputStream(new RawInflaterStream(input));
						break;
					// Unsupported compression
					default:
						// Closes the part stream because no stream is returned for it.
						MediaUtils.closeStream(input);
						inputStream = null;
						break;
					}
				}
				else
					throw new DataFormatException("ZipReader->openInputStream) File \"" + fileHeader.fileName + "\" needs an higher ZIP decoder version (" + Integer.toString((fileHeader.versionNeeded & 0xff) / 10) + "." + Integer.toString((fileHeader.versionNeeded & 0xff) % 10) + ").");
			}
			else
				throw new DataFormatException("ZipReader->openInputStream) Compression method " + Integer.toString(fileHeader.compressionMethod) + " is currently not supported by this ZIP implementation (file \"" + fileHeader.fileName + "\").");
		}
		
		// Stays null for entries with no data descriptor and zero sizes.
		return inputStream;
	}
	
	@Override
	public final ArrayList listEntries(CancelToken cancelToken)
	{
		ArrayList out = new ArrayList();
		
		FileProperties entry;
		
		if (directory != null)
		{
			// A cancel request returns the entries gathered so far rather than an empty list.
			for (FileHeader fileHeader : (Vector<FileHeader>) directory.entries)
			{
				// Cancelled by the user?
				if (CancelToken.isCancelledSafely(cancelToken))
					return out;
				
				entry = toEntry(fileHeader);
				if (entry != null)
					out.add(entry);
			}
		}
		
		return out;
	}
	
	@Override
	public final ArrayList listDirectory(String dirPath, CancelToken cancelToken)
	{
		ArrayList out = new ArrayList();
		
		if (directory != null)
		{
			FileHeader fileHeader;
			
			String entryName, curPath;
			
			int s;
			
			// Get parameters: see EntryExplorer if you change this!
			boolean listMode = StreamUtils.isWildcard(dirPath);
			dirPath = StreamUtils.stripWildcard(dirPath);
			int dirPathLen = dirPath.length();
			
			// Holds the first path segment of every subdirectory already added, so each one
			// appears once, whether it has its own entry or is only implied by deeper paths.
			HashSet entries = new HashSet();
			
			Enumeration e = directory.entries.elements();
			while (e.hasMoreElements() && !CancelToken.isCancelledSafely(cancelToken))
			{
				fileHeader = (FileHeader) e.nextElement();
				
				if (!((entryName = fileHeader.fileName) == null) && entryName.startsWith(dirPath))
				{
					// Example with dirPath "a/": "a/x.txt" has no later '/' and is listed as a
					// file. "a/b/" has its only later '/' as its last character and is listed as
					// directory "b". "a/b/c.txt" reaches the last branch and adds "a/b/" by name.
					// "a/" itself matches no branch.
					if (listMode)
					{
						if ((entryName.length() > dirPathLen))
							out.add(ZipEntryInfo.describeEntry(entryName, entryName.endsWith("/"), fileHeader));
					}
					else if (((s = entryName.indexOf('/', dirPathLen)) == -1) && (entryName.length() > dirPathLen)) // It's a file and not a directory
						out.add(ZipEntryInfo.describeEntry(entryName, false, fileHeader));
					else if ((s == entryName.lastIndexOf('/')) && entryName.endsWith("/"))      // Ends with "/" therefore it's a directory
					{
						curPath = entryName.substring(dirPathLen, s);
						
						if (!entries.contains(curPath))
						{
							out.add(ZipEntryInfo.describeEntry(entryName, true, fileHeader));
							entries.add(curPath);
						}
					}
					else if (s != -1)
					{
						curPath = entryName.substring(dirPathLen, s);
						
						if (!entries.contains(curPath))
						{
							String dirEntry = entryName.substring(0, s + 1);
							
							// An implied directory may have no header of its own, in which case
							// this lookup gives null.
							out.add(ZipEntryInfo.describeEntry(dirEntry, true, (FileHeader) directory.entriesByName.get(dirEntry)));
							entries.add(curPath);
						}
					}
				}
			}
		}
		
		return out;
	}
	
	@Override
	public final void invalidate()
	{
		if (directory != null)
		{
			// Clearing the collections before dropping them also empties them for anything else
			// holding the same directory object.
			directory.entries.clear();
			directory.entriesByName.clear();
			directory = null;
		}
		endRecord = null;
	}
	
	@Override
	public final void extractEntry(ArchiveEntry source, CancelToken cancelToken)
	{
		try
		{
			// Extract ZIP informations
			endRecord = EndOfCentralDirectory.load(source, source.getCompressedSize(), cancelToken);
			if (endRecord == null)
				throw new IOException("ZipReader->openArchive) Can't open this ZIP file, probably it could be corrupted.");
			if (endRecord.centralDirDisk > endRecord.diskNumber)
				throw new IOException("ZipReader->openArchive) Incongruent informations about the spanned/splitted files.");
			// For split archives, the value the source reports through getCompressionMethod must
			// equal the disk count, diskNumber + 1.
			if ((endRecord.diskNumber > 0) && (source.getCompressionMethod() != (endRecord.diskNumber + 1)))
				throw new IOException("ZipReader->openArchive) Current file chain is made of " + Integer.toString(source.getCompressionMethod()) + " files while the archive is requesting " + Integer.toString(endRecord.diskNumber + 1) + " files.");
			directory = CentralDirectory.load(source, endRecord.centralDirDisk, endRecord.centralDirOffset, endRecord.totalEntries, cancelToken);
		}
		catch (Throwable exception)
		{
			// Checked exceptions escape unchanged even though the interface method declares none;
			// the return type only lets this line read as a throw.
			throw sneakyThrow(exception);
		}
	}
	
	@Override
	public final FileProperties getFileProperties(String entryName)
	{
		FileProperties retVal = null;
		
		if ((directory != null) && (entryName != null))
		{
			FileHeader header = (FileHeader) directory.entriesByName.get(entryName);
			
			// A key mapped to null still yields a description from the name alone, as a directory
			// when it ends in '/'.
			if (header != null)
				retVal = toEntry(header);
			else if (directory.entriesByName.containsKey(entryName))
				retVal = ZipEntryInfo.describeEntry(entryName, entryName.endsWith("/"), null);
		}
		
		return retVal;
	}
	
	@Override
	public final boolean isOpen()
	{
		return (endRecord != null) && (directory != null);
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}

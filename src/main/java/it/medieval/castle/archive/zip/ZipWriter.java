/*
 * Writes a ZIP file in one pass. openVolume opens the file, createEntry writes each local header
 * and returns a stream for that entry's data, and finish writes the central directory and end
 * record before closing. The central directory gathers one FileHeader per created entry. Offsets
 * come from file.length() after a flush, so output must be flushed before each measurement.
 */
package it.medieval.castle.archive.zip;

import it.medieval.castle.archive.ArchiveWriter;
import it.medieval.castle.archive.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public final class ZipWriter implements ArchiveWriter
{
	private final File              file;
	private OutputStream            output;
	
	private final CentralDirectory directory;
	
	public ZipWriter(File path)
	{
		file = path;
		directory = new CentralDirectory();
	}
	
	@Override
	public final OutputStream createEntry(String entryPath, String password, long size, long lastModTime, int encType, int compressionLevel) throws IOException
	{
		entryPath = StreamUtils.stripLeadingSlashes(entryPath);
		
		// A directory needs a trailing '/' and no size; it gets no password, the stored method, no
		// data descriptor and a null stream.
		boolean isDirectory = entryPath.endsWith("/") && (size <= 0);
		if (isDirectory)
			password = null;
		
		// Flush pending data before writing the entry.
		output.flush();
		
		Date lastModDate = new Date(lastModTime);
		
		// Checking if we need to enable the UTF-8 file names
		boolean isUTF8 = !ZipNames.isAscii(entryPath);
		
		int compressionMethod;
		if (!isDirectory && (compressionLevel > 0))
			compressionMethod = 8;
		else
			compressionMethod = 0;
		
		// AES types 1 to 3 survive only with a password of at least five characters; encType 0
		// with such a password still gives traditional ZIP encryption.
		if ((encType == 0) || (!ZipUtil.isValidPassword(password) || ((encType <= 0) || (encType > 3))))
			encType = 0;
		
		LocalFileHeader localHeader = new LocalFileHeader();
		localHeader.versionNeeded   = ZipUtil.versionNeeded(compressionMethod);
		localHeader.flags.setDataDescriptor(!isDirectory);
		localHeader.flags.setEncrypted(ZipUtil.isValidPassword(password));
		localHeader.flags.clearCompressionLevel();
		localHeader.flags.setUtf8(isUTF8);
		// AES entries record method 99 here and keep the real method inside the AES extra field.
		localHeader.compressionMethod = (encType != 0) ? AesExtraField.COMP_AES : (short) compressionMethod;
		localHeader.lastModTime       = DosDateTime.toDosTime(lastModDate);
		localHeader.lastModDate       = DosDateTime.toDosDate(lastModDate);
		localHeader.fileName = entryPath;

		// Prepare central directory file header
		FileHeader fileHeader     = new FileHeader();
		fileHeader.versionMadeBy  = (2 * 10);
		fileHeader.versionNeeded  = ZipUtil.versionNeeded(compressionMethod);
		fileHeader.flags.setDataDescriptor(!isDirectory);
		fileHeader.flags.setEncrypted(ZipUtil.isValidPassword(password));
		fileHeader.flags.clearCompressionLevel();
		fileHeader.flags.setUtf8(isUTF8);
		
		fileHeader.compressionMethod = (encType != 0) ? AesExtraField.COMP_AES : (short) compressionMethod;
		fileHeader.lastModTime       = DosDateTime.toDosTime(lastModDate);
		fileHeader.lastModDate       = DosDateTime.toDosDate(lastModDate);
		fileHeader.fileName = entryPath;
		// The flush at the top makes file.length() equal the bytes written so far, which is this
		// entry's local header offset; the cast limits offsets to the int range.
		fileHeader.headerOffset = (int) file.length();
		
		// Adding entry
		directory.entries.addElement(fileHeader);
	
		if (encType != 0)
		{
			int aesVersion;
			
			// Entries of 1024 bytes or more get AE-1, smaller ones AE-2.
			if (size >= 1024)
				aesVersion = AesExtraField.AES_VERSION_AE1;
			else
				aesVersion = AesExtraField.AES_VERSION_AE2;
			
			localHeader.aesExtra = new AesExtraField(aesVersion,
						compressionMethod,
						encType);
			
			fileHeader.aesExtra = new AesExtraField(aesVersion,
						compressionMethod,
						encType);
		}

		// Write local header
		localHeader.write(output);
		
		// Wrap output stream to encryption/compression output streams if needed.
		int authCodeLength;
		OutputStream wrapStream;
		if (ZipUtil.isValidPassword(password))
		{
			if (encType != 0)
			{
				// These are the bytes the data stream will not see: the salt, the 2-byte verifier
				// and the 10-byte auth code, for example 16 + 2 + 10 = 28 for AES-256.
				authCodeLength = fileHeader.aesExtra.saltSize + 2 + 10;
				
				AesExtraField aesData = fileHeader.aesExtra;
				OutputStream output = this.output;
				
				// AES
				AesEncoder encoder = new AesEncoder(aesData.keySize);
				encoder.initEncryption(password);
				
				// The salt and verifier go straight to the file, unencrypted, ahead of the
				// encrypted data that AesOutputStream writes.
				output.write(encoder.getSalt());
				output.write(encoder.getPasswordVerifier());
				
				wrapStream = new AesOutputStream(
					output,
					encoder);
			}
			else
			{
				authCodeLength = 12;
				
				// Every non-directory entry has a data descriptor, so the reader checks the last
				// encryption header byte against the high byte of this time; the scheme's header
				// is the 12 bytes counted above.
				short modTime = fileHeader.lastModTime;
				OutputStream output = this.output;
				
				// Zip 2.0
				ZipCipher encoder = new ZipCipher(password.getBytes("Windows-1252"), modTime);
				output.write(encoder.getHeader());
				
				wrapStream = new EncryptingOutputStream(
					output,
					encoder);
			}
		}
		else
		{
			authCodeLength = 0;
			wrapStream = output;
		}

		// Output stream
		OutputStream out = null;
		if (!isDirectory)
		{
			switch (compressionMethod)
			{
			case 0:
				out = new CountingOutputStream(wrapStream, output, authCodeLength, fileHeader);
				break;
			case 8:
				out = new DeflatingOutputStream(wrapStream, output, authCodeLength, fileHeader, compressionLevel);
				break;
			default:
				throw new IOException("Unsupported compression method.");
			}
		}
		
		// Done!
		return out;
	}
	
	@Override
	public final void finish() throws IOException
	{
		output.flush();
		
		// With output flushed, file.length() is the central directory's start; the second
		// measurement minus this gives its size.
		long cdStart = file.length();
		directory.write(output);
		
		output.flush();
		
		long cdLen = file.length();

		// Write ending directory
		EndOfCentralDirectory ending = new EndOfCentralDirectory();
		// Entry counts are cast to short, and offsets and sizes to int, the widths these ZIP
		// records store.
		ending.totalEntries   = ending.entriesOnDisk = (short) directory.entries.size();
		ending.centralDirSize = (int) (cdLen - cdStart);
		ending.centralDirOffset = (int) cdStart;
		ending.comment = "Sample Vendor\nhttp://www.vendor.example";
		ending.write(output);
		
		// Close the output
		output.flush();
		output.close();
	}
	
	@Override
	public final void openVolume(int volume) throws FileNotFoundException
	{
		// The volume number is ignored and the file is truncated, so each call starts a fresh
		// archive.
		output = new FileOutputStream(file, false);
	}
	
	@Override
	public final void close() throws IOException
	{
		output.close();
	}
}
